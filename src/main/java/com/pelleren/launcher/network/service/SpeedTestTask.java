/*
 * Measures download speed by fetching a URL on a background thread while SpeedSampler records this
 * process's traffic, then passes the monitor's smoothed kbps to a callback on the UI thread.
 * doInBackground hands off to measureSpeed, and onPostExecute to notifyResult. acquire must come
 * before the download and release after it, on both the success and the exception path, so that
 * sampling starts and stops in matched pairs.
 */
package com.pelleren.launcher.network.service;

import android.os.AsyncTask;
import android.util.Log;

import com.solmevan.monitor.NetworkQualityMonitor;
import com.solmevan.monitor.SpeedSampler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SpeedTestTask extends AsyncTask<String, Void, Double> {


    private SpeedCallback callback;

    @Override
    protected Double doInBackground(String... params) {
        return measureSpeed(params);
    }

    @Override
    protected void onPostExecute(Double speed) {
        notifyResult(speed);
    }

    public SpeedTestTask(SpeedCallback callbackReceiver) {
        this.callback = callbackReceiver;
    }

    protected Double measureSpeed(String... params) {
        try {
            // Starts once-a-second sampling only if no other caller already holds the sampler.
            SpeedSampler.getInstance().acquire();
            long now = System.currentTimeMillis();
            URL url = new URL(params[0]);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setDoInput(true);
            c.connect();
            Log.i("Init TestSpeed", params[0]);

            ByteArrayOutputStream byteout = new ByteArrayOutputStream();
            InputStream in = c.getInputStream();
            byte[] buffer = new byte[1024];

            int len = 0;
            // The body is read to the end so that the whole transfer passes through the traffic
            // counter.
            while ((len = in.read(buffer)) != -1) {
                byteout.write(buffer, 0, len);
            }
            byteout.close();
            in.close();

            SpeedSampler.getInstance().release();
            Log.i("End TestSpeed", "Time ms:" + (System.currentTimeMillis() - now));

            Log.i("End TestSpeed", "KBitsPerSecond: " + NetworkQualityMonitor.getInstance().getKbps());

            // The value is the monitor's running average over all samples so far, not this
            // download's size divided by its time.
            return NetworkQualityMonitor.getInstance().getKbps();
        } catch (Exception e) {
            SpeedSampler.getInstance().release();
            e.printStackTrace();
            Log.e("UpdateAPP", "Update error! " + e.getMessage());
        }
        // Any failure, such as a bad URL or an I/O error, yields 0.0.
        return 0.0;

    }


    protected void notifyResult(Double speed) {
        callback.onSpeedMeasured(speed);
    }

    // Callback interface
    public interface SpeedCallback {
        void onSpeedMeasured(double speed);
    }
}
