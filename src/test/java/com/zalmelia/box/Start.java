package com.zalmelia.box;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.cordova.DroidGap;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does Android's part (Robolectric) and runs MainActivity, then sends the page's commands
 * from the file that -Dcommands names, one "cid|param|tips" a line, or "sleep SECONDS" to let the app work.
 * mvn test -Dtest=Start -Dcommands=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		ActivityController<MainActivity> app = start();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
			if (line.startsWith("sleep ")) {
				work(Double.parseDouble(line.substring(6)));
			} else if (!line.isEmpty()) {
				String[] f = line.split("\\|", 3);
				System.out.println(line + " -> " + call(app.get(), f[0], f.length > 1 ? f[1] : "", f.length > 2 ? f[2] : ""));
			}
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
				System.out.println("started activity: " + i);
		}
		app.pause().stop().destroy();
	}

	static ActivityController<MainActivity> start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** The page's cordova.exec(success, fail, "NativePlugin", "nativeAction", [cid, param, tips]), through the bridge. */
	static String call(DroidGap page, String cid, String param, String tips) throws Exception {
		DroidGap bridge = (DroidGap) shadowOf(page.appView).getJavascriptInterface("cordovaNative");
		return bridge.exec("NativePlugin", "nativeAction", new JSONArray().put(cid).put(param).put(tips).toString());
	}

	/** Lets the app's threads work for that long while the main looper runs what they post. */
	static void work(double seconds) throws InterruptedException {
		for (long end = System.currentTimeMillis() + (long) (seconds * 1000); System.currentTimeMillis() < end; Thread.sleep(50))
			shadowOf(Looper.getMainLooper()).idle();
	}
}
