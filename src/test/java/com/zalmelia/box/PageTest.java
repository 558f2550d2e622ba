/*
 * Builds and sets up MainActivity before each test and destroys it after. The checks cover the
 * WebView's first page and its script, the HTMLDBG log and the answers of chkserver, chkfirstsetup
 * and chksdcard. Because Start.start runs again for each test, each test begins with external
 * storage mounted.
 */
package com.zalmelia.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The page and the commands that MainActivity answers itself, without the simu server. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
	private ActivityController<MainActivity> app;

	@Before
	public void start() {
		app = Start.start(false);
	}

	@After
	public void close() {
		app.pause().stop().destroy();
	}

	private String call(String cid, String param) throws Exception {
		return Start.call(app.get(), cid, param, "");
	}

	@Test
	public void startShowsThePageWhoseBridgeReachesNativePlugin() throws Exception {
		assertEquals("file:///android_asset/www/index.html", shadowOf(app.get().appView).getLastLoadedUrl());
		try (InputStream page = app.get().getAssets().open("www/index.html")) {
			assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("cordova.exec("));
		}
		// Opening and closing proves the asset exists; a missing asset throws and fails the test.
		app.get().getAssets().open("www/cordova.js").close();

		assertEquals("{\"status\":\"OK\",\"message\":\"ok\"}", call("HTMLDBG", "hello"));
		// The param reaches the log unchanged, under a tag made from the package and the command.
		assertEquals("hello", ShadowLog.getLogsForTag("com.zalmelia.box:HTMLDBG").get(0).msg);
	}

	@Test
	public void checks() throws Exception {
		// With no server bound, chkserver answers ERROR.
		assertEquals("{\"status\":\"ERROR\",\"message\":\"\"}", call("chkserver", ""));

		for (String part : new String[] {"download", "simuboxupate", "simuserverupdate"}) {
			// Each part must answer first on its first check and ERROR on the next check.
			assertEquals(part, "{\"status\":\"OK\",\"message\":\"first\"}", call("chkfirstsetup", part));
			assertEquals(part, "{\"status\":\"ERROR\",\"message\":\"\"}", call("chkfirstsetup", part));
		}

		assertEquals("{\"status\":\"OK\",\"message\":\"exist\"}", call("chksdcard", ""));
		// Marking external storage as removed turns chksdcard into ERROR.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals("{\"status\":\"ERROR\",\"message\":\"\"}", call("chksdcard", ""));
	}
}
