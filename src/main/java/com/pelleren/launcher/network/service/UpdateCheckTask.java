/*
 * Checks in the background for a newer build: it downloads a text file that holds one version
 * number, compares it with the installed versionCode and starts ApkDownloadTask if they differ.
 * The result is always null and there is no onPostExecute, so the caller gets no direct answer;
 * errors are only logged.
 */
package com.pelleren.launcher.network.service;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateCheckTask extends AsyncTask<String, Void, String> {

	private Activity activity;

	@Override
	protected String doInBackground(String... params) {
		return checkForUpdate(params);
	}

	public UpdateCheckTask(Activity activity) {
		this.activity = activity;
	}

	protected String checkForUpdate(String... param) {
		try {
			URL url = new URL("http://updates.example/launcher.current");
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("GET");
			c.setDoInput(true);
			c.connect();
			Log.i("Downloading file", "http://updates.example/launcher.current");

			ByteArrayOutputStream byteout = new ByteArrayOutputStream();
			InputStream in = c.getInputStream();
			byte[] buffer = new byte[1024];

			int len = 0;
			while ((len = in.read(buffer)) != -1) {
				byteout.write(buffer, 0, len);
			}
			byteout.close();
			in.close();

			// After trimming, the body must be a bare integer, so 42 followed by a newline gives
			// 42; any other text throws and ends the check.
			int currVersion = Integer.parseInt(byteout.toString().trim());
			Log.i("Current Version:", Integer.toString(currVersion));
			int installedVersion = this.getInstalledVersion();
			Log.i("Installed Version:", Integer.toString(installedVersion));

			// Any difference starts a download, including a server number lower than the installed
			// one.
			if (currVersion != installedVersion) {
				ApkDownloadTask downloadTask = new ApkDownloadTask(activity);
				downloadTask.execute("http://updates.example/launcher.apk");
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("UpdateAPP", "Update error! " + e.getMessage());
		}
		return null;
	}

	public int getInstalledVersion() {
		// Stays 0 if the package lookup fails, so any nonzero server number then counts as
		// different.
		int version = 0;
		PackageManager manager = activity.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(
					activity.getPackageName(), 0);
			version = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
}
