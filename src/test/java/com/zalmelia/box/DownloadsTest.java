/*
 * Sends downcmd subcommands and the pass-through commands chkserver, getCount and callAPP through
 * the page bridge, with the simu server bound. Each test gets a fresh GameFiles server and, except
 * one, a fresh activity. The helpers poll userdownlist or userdownnoti and call Start.work between
 * polls, so the app's threads and the main looper move on. One test builds a DownPolicy directly
 * around an inline Remotedown, so it can script every server answer.
 */
package com.zalmelia.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Game downloads (downcmd) through DownPolicy and the simu server, its stand-in bound as the start binds it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
	private HttpServer files;
	private ActivityController<MainActivity> app;

	@Before
	public void serve() throws Exception {
		files = GameFiles.serve();
	}

	@After
	public void close() {
		// app stays null in the test that builds DownPolicy itself, so only the file server needs
		// stopping there.
		if (app != null) app.pause().stop().destroy();
		files.stop(0);
	}

	private void start(boolean withServer) throws Exception {
		app = Start.start(withServer);
		// Waits a second so that a heartbeat has run before the first downcmd.
		Start.work(1); //DownPolicy's heartbeat
	}

	private String call(String cid, String param, String tips) throws Exception {
		// Only the message is kept, so an OK and an ERROR reply with the same message look alike
		// here.
		return new JSONObject(Start.call(app.get(), cid, param, tips)).getString("message");
	}

	private String newdown(String name, String path) throws Exception {
		// The JSON is built by concatenation, so a name must not contain quotes; the fields are
		// the ones the server copies into each userdownlist record.
		return call("downcmd", "usernewdown", "{\"cn_name\":\"" + name + "\",\"size\":\"200K\",\"pic\":\"" + name
				+ ".png\",\"platfrom\":\"fc\",\"gametype\":\"action\",\"url\":\"" + GameFiles.url(files, path) + "\"}");
	}

	/** That game's record in userdownlist, or null. */
	private JSONObject record(int key) throws Exception {
		// A finished game appears in one listing and is then dropped, so record can return null
		// for a key it found earlier.
		JSONArray list = new JSONArray(call("downcmd", "userdownlist", ""));
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getInt("downkey") == key) return list.getJSONObject(i);
		}
		return null;
	}

	private JSONObject until(int key, String downstat) throws Exception {
		// 100 polls with 0.1 s of work each, so a bit over ten seconds before giving up.
		for (int i = 0; i < 100; i++) {
			JSONObject game = record(key);
			if (game != null && game.getString("downstat").equals(downstat)) return game;
			Start.work(0.1);
		}
		throw new AssertionError("game " + key + " never " + downstat);
	}

	private String untilNoti() throws Exception {
		for (int i = 0; i < 100; i++) {
			String noti = call("downcmd", "userdownnoti", "");
			// [{"notiinfo":""}] is the answer when nothing is pending; any other answer ends the
			// wait.
			if (!noti.equals("[{\"notiinfo\":\"\"}]")) return noti;
			Start.work(0.1);
		}
		throw new AssertionError("no notification");
	}

	@Test
	public void downloadsAGameAndPassesOtherCommandsToTheServer() throws Exception {
		start(true);
		assertEquals("exist", call("chkserver", "", ""));
		// With nothing queued, the first game gets key 1 and starts running at once.
		assertEquals("[{\"downkey\":1,\"stat\":\"run\"}]", newdown("Tetris", "/tetris.apk"));

		List<Integer> rates = new ArrayList<Integer>();
		JSONObject tetris;
		// Polls every 0.1 s until the record reads finish, collecting each rate; this relies on
		// the game staying listed until that listing.
		do {
			Start.work(0.1);
			tetris = record(1);
			rates.add(tetris.getInt("rate"));
		} while (!tetris.getString("downstat").equals("finish"));
		assertEquals("Tetris", tetris.getString("cn_name"));
		// The APK arrives in 20 pieces over about two seconds, so some poll should see a rate
		// strictly between 0 and 100.
		assertTrue(rates.toString(), rates.stream().anyMatch(r -> r > 0 && r < 100));
		// The rates must never go down: sorting them must leave the list unchanged.
		assertEquals(rates.toString(), rates.stream().sorted().toList(), rates);
		assertEquals(100, tetris.getInt("rate"));
		// The finished game was reported by the poll above, so the list is now empty and the one
		// pending notification is downfinish.
		assertEquals("[]", call("downcmd", "userdownlist", ""));
		assertEquals("[{\"notiinfo\":\"downfinish\"}]", call("downcmd", "userdownnoti", ""));

		// getCount counts the server's tasks, and a finished task still counts, so the answer is
		// 1.
		assertEquals("1", call("getCount", "", ""));
		assertEquals("ok", call("callAPP", "1", ""));
	}

	@Test
	public void aSecondGameWaitsForTheFirst() throws Exception {
		start(true);
		newdown("Tetris", "/tetris.apk");
		// Game 2 has to wait because game 1 is still running.
		assertEquals("[{\"downkey\":2,\"stat\":\"wait\"}]", newdown("Mario", "/mario.apk"));
		until(2, "wait");
		// callAPP answers ok only once game 2 has finished; the loop waits up to about ten seconds
		// for that.
		for (int i = 0; i < 100 && !call("callAPP", "2", "").equals("ok"); i++) Start.work(0.1);
		// An extra second lets the app pick up game 2's finish before the listing.
		Start.work(1);
		JSONArray done = new JSONArray(call("downcmd", "userdownlist", ""));
		// Both finished games come in one listing, in key order, with Mario second; the next
		// listing is empty.
		assertEquals(2, done.length());
		assertEquals("Mario finish", done.getJSONObject(1).getString("cn_name") + " " + done.getJSONObject(1).getString("downstat"));
		assertEquals("finish", done.getJSONObject(0).getString("downstat"));
		assertEquals("[]", call("downcmd", "userdownlist", ""));
	}

	@Test
	public void stopsAndResumes() throws Exception {
		start(true);
		newdown("Tetris", "/tetris.apk");
		newdown("Mario", "/mario.apk");
		// Game 2 is stopped while it is still waiting, and then game 1 is stopped; nothing may
		// start game 2 afterwards.
		assertEquals("[{\"downkey\":2,\"stat\":\"stop\"}]", call("downcmd", "userstop", "2"));
		assertEquals("[{\"downkey\":1,\"stat\":\"stop\"}]", call("downcmd", "userstop", "1"));
		// Gives the app time to bring both stops into its list before the checks.
		Start.work(2.5);
		until(1, "stop");
		assertEquals("stop", record(2).getString("downstat"));
		// Resuming game 1 answers run; the download starts again from zero and must reach finish.
		assertEquals("[{\"downkey\":1,\"stat\":\"run\"}]", call("downcmd", "userresume", "1"));
		until(1, "finish");
	}

	/** A server that queues each game, answers a bad URL when the first is started and reports no space for the second. */
	@Test
	public void aWaitingGameThatTheServerDropsIsNotStartedAgain() throws Exception {
		// Counts downstart calls per key, so that repeated starts can be detected.
		Map<Integer, Integer> starts = new ConcurrentHashMap<Integer, Integer>();
		// The next downerrinfo answer; getAndSet puts [] back, so a report is delivered once only.
		AtomicReference<String> errors = new AtomicReference<String>("[]");
		DownPolicy policy = new DownPolicy(new Remotedown() {
			// Counts newdown calls; serverheart answers this count, so the heartbeat is never
			// empty.
			int keys = 0;
			public String newdown(String game) { return "[{\"downkey\":" + ++keys + ",\"stat\":\"wait\"}]"; }
			public String downstart(int key) {
				starts.merge(key, 1, Integer::sum);
				// Key 1 answers the stat bad; every other key stays waiting.
				return "[{\"downkey\":" + key + ",\"stat\":\"" + (key == 1 ? "bad" : "wait") + "\"}]";
			}
			public String downstop(int key) { return ""; }
			public String downstat(int key) { return ""; }
			public String downerrinfo() { return errors.getAndSet("[]"); }
			public String downUnfinished() { return "[]"; }
			public String serverheart() { return "" + keys; }
		});
		policy.start();
		// Gives the policy's thread a second to start before the first game is queued.
		Thread.sleep(1000);
		policy.usernewdown("{\"cn_name\":\"Lost\"}");
		policy.usernewdown("{\"cn_name\":\"Tetris\"}");
		// The nospace report for key 2 is queued after both games exist, so the next error poll
		// delivers it.
		errors.set("[{\"downkey\":2,\"errinfo\":\"nospace\"}]");
		Thread.sleep(1000);
		// A snapshot of the start counts once both games should have been dropped; the next 1.5 s
		// must add no starts.
		Map<Integer, Integer> dropped = new HashMap<Integer, Integer>(starts);
		Thread.sleep(1500);
		policy.stop();
		assertEquals("[]", policy.userdownlist());
		assertEquals(dropped, starts);
	}

	@Test
	public void errorsReachTheUser() throws Exception {
		start(true);
		// lost.zip is an http URL, so it is accepted, but GameFiles answers 404; the download then
		// fails as badurl and the task is dropped.
		newdown("Lost", "/lost.zip");
		assertEquals("[{\"notiinfo\":\"badurl\"}]", untilNoti());
		assertEquals("[]", call("downcmd", "userdownlist", ""));

		newdown("Tetris", "/tetris.apk");
		// The server matches new URLs against every task it keeps, so the second request for the
		// same URL is reported as repeat.
		newdown("Tetris", "/tetris.apk");
		assertEquals("[{\"notiinfo\":\"repeat\"}]", untilNoti());
	}

	@Test
	public void withoutTheServerNothingIsReady() throws Exception {
		start(false);
		// With no server bound, usernewdown answers notready with no downkey, and the same word
		// reaches the notifications.
		assertEquals("[{\"stat\":\"notready\"}]", newdown("Tetris", "/tetris.apk"));
		assertEquals("[{\"notiinfo\":\"notready\"}]", call("downcmd", "userdownnoti", ""));
	}
}
