/*
 * Supplies image input streams from a file cache in ConfigStorage's directory, downloading with
 * the device MAC as a request header when the file is missing or more than six hours old. A
 * download is copied to the cache file, or kept in memory when the file can't be created, and a
 * new stream over the saved bytes is returned. A static flag records whether the last download
 * could not be written. While it is set, an in-memory map of recent streams is checked before the
 * disk.
 */
package com.pelleren.launcher.view;

import android.util.Log;

import com.pelleren.launcher.network.service.ConfigStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class ImageStreamCache {

    private static long expiryMs = 21600000; // 6 hours
    private static long shortExpiryMs = 3600000; // 1 hour
    private static HashMap<String, InputStream> streamCache = new HashMap();
    private static HashMap<String, Long> streamTimes = new HashMap();
    private static HashMap<String, InputStream> recentStreams = new HashMap();
    private static HashMap<String, Long> recentTimes = new HashMap();
    private static boolean cacheWriteFailed = false;

    public static InputStream openCachedStream(String filepath, String url, String mac) throws IOException {
        filepath = filepath.substring(6).replaceAll("/", "").replaceAll("\\?", "").replaceAll("\\:", "");


        //check recent stream cache
        if(cacheWriteFailed){
            if (recentTimes.containsKey(filepath)) {
                if (!isExpired(recentTimes.get(filepath))) {
                    recentTimes.put(filepath, System.currentTimeMillis());
                    return recentStreams.get(filepath);
                } else {
                    recentTimes.remove(filepath);
                    recentStreams.remove(filepath);
                }

            }
        }

        InputStream inputStream;

        // Use the cached file unless it is missing or expired
        File file = new File(ConfigStorage.getDirectory(), filepath);
        // exists is checked first, so an absent file is downloaded rather than judged by its
        // modification time.
        if (!file.exists() || isExpired(file.lastModified())) {
            inputStream = downloadStream(filepath, url, mac);
        } else {
            Log.d("Image","CacheHit "+filepath);
            inputStream = new FileInputStream(file);
        }
        return inputStream;
    }

    private static InputStream downloadStream(String filepath, String url, String mac) throws IOException {
        URL imageURL = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) imageURL.openConnection();
        // Every download sends the MAC in a header; getResponseCode makes the connection send the
        // request before the body is read.
        connection.setRequestProperty("MAC",mac);
        connection.setDoInput(true);
        Log.d("ETag", "Response code: " + connection.getResponseCode());
        InputStream inputStream = connection.getInputStream();
        OutputStream outputStream;
        File file = new File(ConfigStorage.getDirectory(), filepath);
        // Check if the file can be created
        boolean outputAvailable;
        IOException failException = null;
        try {
            // Any old copy is deleted first, so createNewFile can succeed. A failed delete or
            // create makes the code fall back to memory.
            if (file.exists() && !file.delete()) {
                outputAvailable = false;
            }
            else {
                outputAvailable = file.createNewFile();
            }
        }
        catch (IOException ex) {
            outputAvailable = false;
            failException = ex;
        }
        // If it can be created write
        if (!outputAvailable) {
            Log.e("FileCache", "File can't be written:"+file.getAbsolutePath(), failException);
            // Keep the data in memory instead
            outputStream = new ByteArrayOutputStream();
            // The flag is static, so only the most recent download decides whether the
            // recent-stream maps are checked.
            cacheWriteFailed = true;
        }
        else{
            Log.i("FileCache", "File written:"+file.getAbsolutePath());
            outputStream = new FileOutputStream(file);
            cacheWriteFailed = false;
        }
        byte buffer[] = new byte[4096];
        int bytesRead;
        //Keep reading bytes and storing them til there are no more.
        // A download that fails partway leaves no cache file behind.
        try {
            // read returns -1 at the end of the stream, which ends the loop.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } catch (IOException ex) {
            // Removing the partial file stops a truncated image from being served later as a cache
            // hit; the exception is still passed on to the caller.
            file.delete();
            throw ex;
        } finally {
            outputStream.close();
            inputStream.close();
            connection.disconnect();
        }

        InputStream returnStream;
        //Files need to be retrieved with the FileStream
        if (!outputAvailable){
            returnStream = new ByteArrayInputStream(((ByteArrayOutputStream) outputStream).toByteArray());
        }
        else {
            returnStream = new FileInputStream(file);
        }
        return returnStream;
    }

    /**
     * True once the time is more than six hours in the past. For example, a file modified seven
     * hours ago gives 25200000 > 21600000, so it is expired.
     */
    private static boolean isExpired(long time) {
        return System.currentTimeMillis() - time > expiryMs;
    }
}
