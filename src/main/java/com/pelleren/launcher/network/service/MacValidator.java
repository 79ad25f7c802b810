/*
 * Asks a remote service which of the device's MAC addresses is accepted, stores the result in
 * shared preferences and passes an accepted MAC to the launcher activity for image loading. init
 * reads the wlan0 and eth0 addresses. sendValidation then uses the stored MAC state from
 * MacPreferences to choose which of them to send, enqueuing Retrofit calls with this object as the
 * callback. Each answer arrives in onResponse or onFailure, which update the shared counters. init
 * must run first, because it sets the activity, preferences and addresses that every other
 * instance method reads.
 */
package com.pelleren.launcher.network.service;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelleren.launcher.view.activity.LauncherActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.BufferedSink;
import okio.Okio;
import okio.Sink;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class MacValidator implements Callback<Boolean> {

    private Activity activity;
    /**
     * Shared by all instances, but each createRetrofit call builds and stores a new client instead
     * of reusing this one.
     */
    private static Retrofit retrofit = null;
    /**
     * Incremented when a single-address call is enqueued and again on every answer or failure, so
     * it is a running tally for the log, not a count of pending calls.
     */
    private int requestCount;
    /**
     * Number of true answers since init; while it is zero, a false answer may store the default
     * MAC.
     */
    private int validCount;
    private SharedPreferences preferences;
    private String ethAddress;
    private String wlanAddress;
    private static String defaultMac = "02:00:00:00:00:00";

    /**
     * Logs full request and response bodies and uses the scalars converter so the plain Boolean
     * reply and the String request body are encoded without JSON.
     */
    static Retrofit createRetrofit() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient httpClient = new OkHttpClient.Builder().addInterceptor(logging).build();
        retrofit = new Retrofit.Builder().baseUrl("http://cfg.service-host.example:9020/services/").addConverterFactory(ScalarsConverterFactory.create()).client(httpClient).build();
        return retrofit;
    }

    @Override
    public void onResponse(Call<Boolean> call,  Response<Boolean> response) {
        Log.d("Request", "Request sent " + call.request().body().toString());
        Log.d("Response", "Answer " + response.body());
        if (response.body() != null) {

            // The validated MAC is the body of the request that was sent
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            Sink sink = Okio.sink(stream);
            BufferedSink bufferedSink = Okio.buffer(sink);
            String mac;
            try {
                // Writes the request body into an in-memory stream to get back the MAC string that
                // was sent, since the Boolean reply does not carry it; flushing before closing
                // makes the buffered bytes reach the stream.
                call.request().body().writeTo(bufferedSink);
                bufferedSink.flush();
                sink.close();
                mac = stream.toString();
            } catch (IOException e) {
                e.printStackTrace();
                mac = null;
            }
            // A true answer is counted even if the MAC could not be read back, but the launcher is
            // only notified and the preference only saved when it was read.
            if (response.body()) {
                validCount++;
                if (mac != null) {
                    notifyLauncher(mac);
                    saveMacState(false, mac);
                }
            } else {
                String[] macPref = MacPreferences.loadMacs(preferences);
                // With two calls in flight, if the false answer arrives first the default is saved
                // with the flag true, and a later true answer overwrites it with the real MAC; if
                // true arrives first, validCount is 1 and the default is not saved.
                if (validCount == 0 && macPref != null && !Boolean.parseBoolean(macPref[0])) {
                    //save default MAC, unless another answer already validated a MAC
                    saveMacState(true,defaultMac);
                }
            }
        }
        // Counts every answer, whatever its body.
        requestCount++;
        logCount();
    }

    @Override
    public void onFailure(Call<Boolean> call, Throwable t) {
        Log.d("Request", "Request sent " + call.request().toString());
        Log.e("Response", "Error validating", t);
        requestCount++;
        logCount();
    }

    private void logCount() {
        Log.d("Answers", "HowMany: " + requestCount);
    }

    /**
     * Counters are reset here so that validCount only reflects answers to this round of requests.
     */
    public void init(Activity activity) {
        this.activity = activity;
        validCount = 0;
        requestCount = 0;

        preferences = activity.getSharedPreferences("macAddress", Context.MODE_PRIVATE);
        wlanAddress = getMacAddress("wlan0");
        ethAddress = getMacAddress("eth0");

        sendValidation();
    }

    /**
     * Sends nothing when no state is stored. For example, if the stored non-default MAC equals the
     * wlan0 address, only wlan0 is sent; if it matches neither address, or the stored state is
     * marked default, both addresses are sent.
     */
    private void sendValidation() {
        APIInterface apiService = createRetrofit().create(APIInterface.class);
        String[] macPref = MacPreferences.loadMacs(preferences);
        if (macPref !=null) {
            Boolean isDefault = Boolean.parseBoolean(macPref[0]);
            String storedMac = macPref[1];
            if (!isDefault) {
                if (wlanAddress.equals(storedMac)) {
                    Call<Boolean> call = apiService.validate(wlanAddress);
                    call.enqueue(this);
                    requestCount++;
                } else  if (ethAddress.equals(storedMac)) {
                    Call<Boolean> call = apiService.validate(ethAddress);
                    call.enqueue(this);
                    requestCount++;
                } else {
                    // The stored MAC is no longer this device's, so both current ones are asked for
                    Call<Boolean> call1 = apiService.validate(wlanAddress);
                    call1.enqueue(this);
                    Call<Boolean> call2 = apiService.validate(ethAddress);
                    call2.enqueue(this);
                }
            } else {
                Call<Boolean> call1 = apiService.validate(wlanAddress);
                call1.enqueue(this);
                Call<Boolean> call2 = apiService.validate(ethAddress);
                call2.enqueue(this);
            }
        }
    }

    /**
     * Returns the address as uppercase hex pairs joined by colons. Bytes 0x0A, 0x1B become
     * "0A:1B:" and then "0A:1B" after the trailing colon is removed. Returns defaultMac if no
     * interface has that name or if listing fails, and an empty string if the interface has no
     * hardware address.
     */
    public static String getMacAddress(String interfaceName) {
        String macAddress = defaultMac;
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.getName().equalsIgnoreCase(interfaceName)) {
                    byte[] mac = nif.getHardwareAddress();
                    if (mac == null) {
                        return "";
                    }
                    StringBuilder buf = new StringBuilder();
                    for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                    if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);

                    macAddress = buf.toString();

                    break;
                }
            }
        } catch (Exception ignored) {
        }
        return macAddress;
    }
    public void notifyLauncher(String mac) {
        Log.d("Response", "macvalida " + mac);
        // The activity given to init must be a LauncherActivity, or this cast throws.
        LauncherActivity myActivity = (LauncherActivity) this.activity;
        myActivity.loadImages(mac, true);
    }

    /**
     * Stores a one-element list together with the flag that marks it as the default.
     */
    public void saveMacState(Boolean isDefault, String mac) {
        List<String> macs = new ArrayList<String>();
        macs.add(mac);
        MacPreferences.saveMacs(preferences, isDefault, macs);

    }
}
