/*
 * Follows one downinstall from command to installer and teardown. While the app works, it polls
 * for a started activity. It then checks the rate, the intent and the saved bytes. Finally it
 * checks that destroying the activity removes the file and ends the worker threads named in the
 * stack scan.
 */
package com.zalmelia.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** downinstall and downinstallrate: an APK served on 127.0.0.1 reaches the package installer; closing cleans up. */
@RunWith(RobolectricTestRunner.class)
public class DownInstallTest {

	@Test
	public void downloadsAndInstallsThenClosingCleansUp() throws Exception {
		HttpServer server = GameFiles.serve();
		String url = GameFiles.url(server, "/game.apk");
		ActivityController<MainActivity> app = Start.start(false);

		// An empty URL is refused, the first real URL accepted, and the same URL refused again
		// while that download is under way.
		assertEquals("{\"status\":\"ERROR\",\"message\":\"\"}", Start.call(app.get(), "downinstall", "simuserver", ""));
		assertEquals("{\"status\":\"OK\",\"message\":\"ok\"}", Start.call(app.get(), "downinstall", "simuserver", url));
		assertEquals("{\"status\":\"ERROR\",\"message\":\"\"}", Start.call(app.get(), "downinstall", "simuserver", url));

		Intent install = null;
		// Up to 100 rounds of 0.1 s, about ten seconds, which covers the two seconds GameFiles
		// takes to send an APK.
		for (int i = 0; i < 100 && install == null; i++) {
			Start.work(0.1);
			install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		// The server is stopped first, so the rate of 100 cannot come from a transfer still in
		// progress.
		server.stop(0);
		assertEquals("{\"status\":\"OK\",\"message\":\"100\"}", Start.call(app.get(), "downinstallrate", "", ""));
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File tmp = new File(install.getData().getPath());
		assertTrue(Arrays.equals(GameFiles.APK, Files.readAllBytes(tmp.toPath())));

		app.pause().stop().destroy();
		assertFalse(tmp.exists());
		// One second for the app's threads to end after destroy before their stacks are scanned.
		Thread.sleep(1000);
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				assertFalse(frame.getClassName().endsWith("DownPolicy$PolicyThread") || frame.getClassName().endsWith("MainActivity$myThread"));
	}
}
