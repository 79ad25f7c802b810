/*
 * Robolectric tests of service-level helpers, with the stub server rule applied to every test.
 * They cover the expiring file cache behind ImageStreamCache, the weather icon mapping, the MAC
 * pair kept in shared preferences, and how WeatherTask reports a response it cannot parse.
 */
package com.pelleren.launcher.network.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelleren.launcher.R;
import com.pelleren.launcher.view.ImageStreamCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import host.StubServerRule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Fetches the preference's URI through ImageStreamCache and reads the whole stream.
     * Try-with-resources closes the stream even when reading throws.
     */
    private byte[] open(String preference) throws Exception {
        URI uri = ConfigStorage.buildPreferencesUri(preference);
        try (InputStream in = ImageStreamCache.openCachedStream(uri.toString(), uri.toURL().toString(), "02:00:00:00:00:00")) {
            return in.readAllBytes();
        }
    }

    @Test
    public void imageStreamCacheReusesFreshFilesAndFetchesExpiredOrUnwritableOnes() throws Exception {
        File cacheDir = RuntimeEnvironment.getApplication().getCacheDir();
        ConfigStorage.setDirectory(cacheDir);
        byte[] served = Files.readAllBytes(new File(stub.data, "preferences/CV_LAUNCHER.png").toPath());
        // This is the file the cache keeps for this preference, as the write-back check below
        // confirms. It is seeded with a marker so that a cache hit can be told apart from a
        // download.
        File cached = new File(cacheDir, "config.example9020servicesapipreferencesfilespreference=CV_LAUNCHER");
        Files.write(cached.toPath(), "cached".getBytes());

        // A fresh file is returned without a request to the server.
        assertEquals("cached", new String(open("CV_LAUNCHER")));

        // A file seven hours old (7*3600*1000 ms) counts as expired. The next open therefore
        // downloads again and rewrites the cache file with the served bytes.
        cached.setLastModified(System.currentTimeMillis() - 7 * 3600 * 1000L);
        assertArrayEquals(served, open("CV_LAUNCHER"));
        assertArrayEquals(served, Files.readAllBytes(cached.toPath()));

        // The cache directory does not exist, so no copy can be written there, yet the open still
        // returns the served bytes.
        ConfigStorage.setDirectory(new File(cacheDir, "missing"));
        assertArrayEquals(served, open("CV_LAUNCHER"));

        // A download that breaks off leaves no file to be taken for a fresh copy.
        ConfigStorage.setDirectory(cacheDir);
        // Expires the file again so the next open must download.
        cached.setLastModified(System.currentTimeMillis() - 7 * 3600 * 1000L);
        stub.server.http().removeContext("/services/api/preferences/files");
        // The handler sends 200 with length 0, which HttpServer treats as chunked. It writes half
        // the image and then throws, so the client sees a stream that breaks off.
        stub.server.http().createContext("/services/api/preferences/files", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(served, 0, served.length / 2);
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        // The broken body must surface as an IOException from open; reaching fail() means the
        // error was swallowed.
        try {
            open("CV_LAUNCHER");
            fail();
        } catch (IOException expected) {
        }
        // Nothing is left under the cache name, neither the old expired copy nor the half body.
        assertFalse(cached.exists());
    }

    @Test
    public void weatherIconCodesMapToTheirDrawables() {
        WeatherData.WeatherCondition condition = new WeatherData.WeatherCondition();
        // Code "10n" maps to R.drawable.fn, and an unknown code gives 0 instead of throwing.
        condition.setIcon("10n");
        assertEquals(R.drawable.fn, condition.getIconRes());
        condition.setIcon("99x");
        assertEquals(0, condition.getIconRes());
    }

    @Test
    public void macPreferencesRoundTrip() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("macAddress", Context.MODE_PRIVATE);
        // With nothing saved, loadMacs returns the flag "true" followed by a default MAC.
        assertEquals(Arrays.asList("true", "02:00:00:00:00:00"), Arrays.asList(MacPreferences.loadMacs(prefs)));
        // Saving false and one MAC reads back as the flag string and then the MAC, in that order.
        MacPreferences.saveMacs(prefs, false, Collections.singletonList("AA:BB:CC:DD:EE:FF"));
        assertEquals(Arrays.asList("false", "AA:BB:CC:DD:EE:FF"), Arrays.asList(MacPreferences.loadMacs(prefs)));
    }

    @Test
    public void weatherTaskDeliversNullForMalformedJson() throws Exception {
        // The JSON stops in the middle of an object, so parsing it fails.
        stub.write("weather/broken.json", "{\"coord\": {\"lon\": 1");
        AtomicReference<String> delivered = new AtomicReference<String>();
        WeatherTask task = new WeatherTask();
        // String.valueOf turns a null result into "null", which waitFor can detect as a non-null
        // value.
        task.setCallback(data -> delivered.set(String.valueOf(data)));
        task.execute("Broken");
        StubServerRule.waitFor(() -> delivered.get() != null);
        assertEquals("null", delivered.get());
    }
}
