package com.pelleren.launcher.network.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

	/**
	 * Returns the body of a GET request; an error status throws, as getInputStream does.
	 */
	public static String get(String url) throws IOException {
		ByteArrayOutputStream byteout = new ByteArrayOutputStream();
		download(url, byteout);
		return byteout.toString("UTF-8");
	}

	/**
	 * Copies the body of a GET request to out, which stays open; an error status throws.
	 */
	public static void download(String url, OutputStream out) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		InputStream in = c.getInputStream();
		byte[] buffer = new byte[1024];

		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
	}
}
