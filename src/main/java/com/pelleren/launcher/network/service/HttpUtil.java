package com.pelleren.launcher.network.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

	/**
	 * Returns the body of a GET request; an error status throws, as getInputStream does.
	 */
	public static String get(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		ByteArrayOutputStream byteout = new ByteArrayOutputStream();
		InputStream in = c.getInputStream();
		byte[] buffer = new byte[1024];

		int len;
		while ((len = in.read(buffer)) != -1) {
			byteout.write(buffer, 0, len);
		}
		in.close();
		return byteout.toString("UTF-8");
	}
}
