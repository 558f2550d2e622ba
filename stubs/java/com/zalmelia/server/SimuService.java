/*
 * Stand-in for the separate "simu server" app (package com.zalmelia.server), which is not to be had: the Service
 * that Server binds with the action com.zalmelia.server. It keeps download tasks and downloads them over HTTP, one
 * at a time, into its own storage, and answers native_aidl in the shapes that DownPolicy and DownElem read.
 * It is not part of the app and not in its manifest; the start and the tests bind it as Android would.
 */
package com.zalmelia.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zalmelia.Iserver.native_aidl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimuService extends Service {
	private final Tasks tasks = new Tasks();

	@Override
	public IBinder onBind(Intent intent) {
		return tasks;
	}

	static class Task {
		final int key;
		final JSONObject game;
		String stat = "wait";
		int size = 0;
		int done = 0;
		boolean reported = false;
		Thread thread = null;

		Task(int key, JSONObject game) {
			this.key = key;
			this.game = game;
		}
	}

	class Tasks extends native_aidl.Stub {
		private final Map<Integer, Task> all = new TreeMap<Integer, Task>();
		private JSONArray errors = new JSONArray();
		private int lastkey = 0;
		private Task running = null;

		public synchronized String newdown(String param) {
			JSONObject game;
			try {
				game = new JSONObject(param);
			} catch (JSONException e) {
				game = new JSONObject();
			}
			String url = game.optString("url");
			if (!url.startsWith("http://") && !url.startsWith("https://")) return answer(0, "badurl");
			for (Task t : all.values()) {
				if (t.game.optString("url").equals(url)) return answer(0, "repeat");
			}
			Task t = new Task(++lastkey, game);
			all.put(t.key, t);
			return answer(t.key, start(t));
		}

		public synchronized String downstart(String param) {
			Task t = all.get(Integer.valueOf(param));
			return t == null ? answer(Integer.parseInt(param), "noTask") : answer(t.key, start(t));
		}

		public synchronized String downstop(String param) {
			Task t = all.get(Integer.valueOf(param));
			if (t == null) return answer(Integer.parseInt(param), "noTask");
			if (t == running) running = null;
			t.thread = null;
			if (!t.stat.equals("finish")) t.stat = "stop";
			return answer(t.key, t.stat);
		}

		public synchronized String downstat(String param) {
			Task t = all.get(Integer.valueOf(param));
			return t == null ? answer(Integer.parseInt(param), "noTask") : new JSONArray().put(record(t)).toString();
		}

		public synchronized String downerrinfo(String param) {
			String reports = errors.toString();
			errors = new JSONArray();
			return reports;
		}

		public synchronized String downUnfinished(String param) {
			JSONArray list = new JSONArray();
			for (Task t : all.values()) {
				if (t.reported) continue;
				list.put(record(t));
				t.reported = t.stat.equals("finish");
			}
			return list.toString();
		}

		public synchronized String callAPP(String param) {
			Task t = all.get(Integer.valueOf(param));
			return t != null && t.stat.equals("finish") ? "ok" : "";
		}

		public synchronized String getCount(String param) {
			return "" + all.size();
		}

		private String answer(int key, String stat) {
			return "[{" + (key > 0 ? "\"downkey\":" + key + "," : "") + "\"stat\":\"" + stat + "\"}]";
		}

		private JSONObject record(Task t) {
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			r.put("downkey", t.key);
			for (String name : new String[] {"cn_name", "size", "pic", "platfrom", "gametype"}) {
				r.put(name, t.game.optString(name));
			}
			r.put("downstat", t.stat);
			r.put("rate", t.size > 0 ? (int) (t.done * 100L / t.size) : 0);
			return new JSONObject(r);
		}

		private String start(final Task t) {
			if (t == running || t.stat.equals("finish")) return t.stat;
			if (running != null) return t.stat = "wait";
			running = t;
			t.stat = "run";
			t.done = 0;
			t.thread = new Thread(new Runnable() {
				public void run() {
					download(t);
				}
			});
			t.thread.start();
			return t.stat;
		}

		private void download(Task t) {
			Thread me = Thread.currentThread();
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(t.game.optString("url")).openConnection();
				if (c.getResponseCode() >= 400) {
					fail(t, me, "badurl");
					return;
				}
				int size = c.getContentLength();
				try (InputStream in = c.getInputStream();
						OutputStream out = new FileOutputStream(new File(getFilesDir(), t.key + ".apk"))) {
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) != -1; ) {
						synchronized (this) {
							if (t.thread != me) return;
							out.write(buf, 0, n);
							t.size = size;
							t.done += n;
						}
					}
				}
				synchronized (this) {
					if (t.thread != me) return;
					t.size = t.done;
					t.stat = "finish";
					running = null;
				}
			} catch (Exception e) {
				fail(t, me, "neterr");
			}
		}

		//an HTTP error drops the task; a failed connection or read leaves it stopped, to be resumed
		private synchronized void fail(Task t, Thread me, String errinfo) {
			if (t.thread != me) return;
			Map<String, Object> report = new LinkedHashMap<String, Object>();
			report.put("downkey", t.key);
			report.put("errinfo", errinfo);
			errors.put(new JSONObject(report));
			running = null;
			t.thread = null;
			if (errinfo.equals("badurl")) all.remove(t.key);
			else t.stat = "stop";
		}
	}
}
