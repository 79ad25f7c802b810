/*
 * Runs the download on a background thread, writing the URL passed as the first execute argument
 * to launcher.apk in the public Downloads directory. Back on the main thread, it opens that file
 * as a package archive. Any exception is logged and turns into a null result, so no installer
 * screen is started.
 */
package com.pelleren.launcher.network.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Downloads the APK to the public downloads folder, then hands it to the package installer.
 */
public class ApkDownloadTask extends AsyncTask<String, Void, File> {

	private Activity activity;

	public ApkDownloadTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected File doInBackground(String... params) {
		try {
			Log.i("Downloading file", params[0]);

			File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			directory.mkdirs();
			// The name is fixed, so each run truncates and overwrites the file left by the
			// previous download.
			File file = new File(directory, "launcher.apk");
			FileOutputStream out = new FileOutputStream(file);
			HttpUtil.download(params[0], out);
			out.close();
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("UpdateAPP", "Update error! " + e.getMessage());
		}
		return null;
	}

	@Override
	protected void onPostExecute(File file) {
		if (file != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			// The flag lets the view intent start in its own task, outside the hosting activity's
			// stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		}
	}
}
