package com.zalmelia.box;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;

import com.zalmelia.server.SimuService;

import org.apache.cordova.DroidGap;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does Android's part (Robolectric) and runs MainActivity, then sends the page's commands
 * from the file that -Dcommands names, one "cid|param|tips" a line, or "sleep SECONDS" to let the app work.
 * The simu server app is installed (its stand-in, SimuService) unless -Dnoserver is given.
 * mvn test -Dtest=Start -Dcommands=FILE [-Dnoserver]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		ActivityController<MainActivity> app = start(System.getProperty("noserver") == null);
		for (String line : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
			if (line.startsWith("sleep ")) {
				// The 6 skips "sleep ".
				work(Double.parseDouble(line.substring(6)));
			} else if (!line.isEmpty()) {
				// The limit of 3 lets tips contain "|". Fields that are missing become empty
				// strings below.
				String[] f = line.split("\\|", 3);
				System.out.println(line + " -> " + call(app.get(), f[0], f.length > 1 ? f[1] : "", f.length > 2 ? f[2] : ""));
			}
			// This drains every activity that was started, such as the installer intent, after
			// each line.
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
				System.out.println("started activity: " + i);
		}
		app.pause().stop().destroy();
	}

	static ActivityController<MainActivity> start(boolean withServer) {
		// Each start begins with storage mounted, whatever an earlier test set.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (withServer) {
			Application android = RuntimeEnvironment.getApplication();
			PackageInfo server = new PackageInfo();
			server.packageName = "com.zalmelia.server";
			// The package must be installed for the app to find the server.
			shadowOf(android.getPackageManager()).installPackage(server);
			ShadowApplication binder = shadowOf(android);
			// A bind intent with this action and package gets SimuService's binder.
			binder.setComponentNameAndServiceForBindServiceForIntent(new Intent("com.zalmelia.server").setPackage("com.zalmelia.server"),
					new ComponentName("com.zalmelia.server", SimuService.class.getName()), Robolectric.setupService(SimuService.class).onBind(null));
			// onServiceConnected runs inside bindService rather than later on the looper.
			binder.setBindServiceCallsOnServiceConnectedDirectly(true);
		}
		// setup runs create, start and resume, which loads the page.
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** The page's cordova.exec(success, fail, "NativePlugin", "nativeAction", [cid, param, tips]), through the bridge. */
	static String call(DroidGap page, String cid, String param, String tips) throws Exception {
		// DroidGap.loadUrl registers the activity itself under "cordovaNative".
		DroidGap bridge = (DroidGap) shadowOf(page.appView).getJavascriptInterface("cordovaNative");
		return bridge.exec("NativePlugin", "nativeAction", new JSONArray().put(cid).put(param).put(tips).toString());
	}

	/** Lets the app's threads work for that long while the main looper runs what they post. */
	static void work(double seconds) throws InterruptedException {
		// This is wall-clock time, so the app's threads keep running while the main looper is
		// idled every 50 ms.
		for (long end = System.currentTimeMillis() + (long) (seconds * 1000); System.currentTimeMillis() < end; Thread.sleep(50))
			shadowOf(Looper.getMainLooper()).idle();
	}
}
