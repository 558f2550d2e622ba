/*
 * Copies one URL's body to a fixed file in external storage on a new thread, lets other threads
 * poll its progress, then hands that file to the package installer. Only the worker thread writes
 * the three volatile fields. GetInstallIntent returns null until the copy has finished, and
 * delTmpInstall removes the file.
 */
package com.zalmelia.box;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

//downloads an apk in the background into one fixed temporary file on the sd card, for the package installer
public class DownloadInstall {
	private static final String LOG_TAG = "com.zalmelia.box";
	private final File tmpfile = new File(Environment.getExternalStorageDirectory(), "zalmelia_install.apk");
	private volatile int totalsize = 0;
	private volatile int downsize = 0;
	private volatile boolean downloaded = false;

	public void getFile(final String url) {
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					// getContentLength gives -1 when the response has no Content-Length or the
					// length does not fit in an int.
					totalsize = conn.getContentLength();
					try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmpfile)) {
						byte[] buf = new byte[8192];
						int n;
						while ((n = in.read(buf)) != -1) {
							out.write(buf, 0, n);
							downsize += n;
						}
					}
					// Set only after both streams are closed, so a reader that sees true finds the
					// whole file; any exception leaves it false.
					downloaded = true;
				} catch (Exception e) {
					Log.e(LOG_TAG, "download failed: " + url, e);
				}
			}
		}).start();
	}

	public boolean IsDownloaded() {
		return downloaded;
	}

	public int GetTotalSize() {
		return totalsize;
	}

	public int GetDownSize() {
		return downsize;
	}

	public Intent GetInstallIntent() {
		if (!downloaded) return null;
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(tmpfile), "application/vnd.android.package-archive");
		return i;
	}

	public void delTmpInstall() {
		tmpfile.delete();
	}
}
