/*
 * Robolectric tests of the speed tile and the traffic classes behind it. The stats helper writes a
 * fake per-uid counter file and points UidTrafficParser.statsPath at it, so the parser reads
 * numbers the test controls. The first speed test holds the stub server's download open while it
 * steps the clock and the sampling looper by hand. The parser and monitor tests create private
 * instances by reflection instead of sharing state with other tests.
 */
package com.solmevan.monitor;

import android.os.Looper;
import android.os.Process;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelleren.launcher.R;
import com.pelleren.launcher.view.activity.LauncherActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import host.StubServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpeedMeasureTest {

    @Rule
    public StubServerRule stub = new StubServerRule();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Rows are written for this process's uid so that the parser counts them.
     */
    private final int uid = Process.myUid();
    private static final String HEADER = "idx iface acct_tag_hex uid_tag_int cnt_set rx_bytes rx_packets tx_bytes tx_packets\n";

    private static int gauge(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Rewrites the whole file on each call, header first, because the parser skips the first line.
     */
    private File stats(String rows) throws IOException {
        File file = new File(folder.getRoot(), "stats");
        Files.write(file.toPath(), (HEADER + rows).getBytes());
        UidTrafficParser.statsPath = file.getPath();
        return file;
    }

    @Test
    public void speedTileShowsTheMbpsOfTheBytesReceivedEachSecond() throws Exception {
        // requested signals that the download has begun, and finish holds the response back until
        // sampling is done.
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch finish = new CountDownLatch(1);
        byte[] file = Files.readAllBytes(new File(stub.data, "speed-test.png").toPath());
        stub.server.http().createContext("/speed-test.png", exchange -> {
            requested.countDown();
            try {
                finish.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, file.length);
            exchange.getResponseBody().write(file);
            exchange.close();
        });
        long received = 1000;
        stats("2 wlan0 0x0 " + uid + " 0 " + received + " 1 0 0\n");
        // Primes the singleton's previous reading at 1000, so the next sample is a difference.
        UidTrafficParser.getInstance().parseBytesForUid(uid);
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        TextView speed = activity.findViewById(R.id.tx_speed);

        activity.findViewById(R.id.imagen_velocidad).performClick();
        // While the test runs, the text shows "...".
        assertEquals("...", speed.getText().toString());
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        Looper sampler = null;
        // Finds the looper of the thread named ParseThread so its queued work can be run by hand.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("ParseThread")) {
                sampler = looper;
            }
        }
        shadowOf(sampler).idle();
        // Each simulated second adds 500000 bytes, which is 500000*8 = 4,000,000 bits per second,
        // or the 4.00 Mbps asserted below.
        for (int second = 0; second < 3; second++) {
            received += 500000;
            stats("2 wlan0 0x0 " + uid + " 0 " + received + " 1 0 0\n");
            // Moves main-looper time on by one second, then runs whatever ParseThread has queued.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            shadowOf(sampler).idle();
        }
        // Releasing the response ends the download, after which the tile shows its figure.
        finish.countDown();

        StubServerRule.waitFor(() -> !speed.getText().toString().equals("..."));
        assertEquals("4.00", speed.getText().toString());
        assertEquals(R.drawable.reloj2, gauge(activity.findViewById(R.id.imagen_velocidad)));
    }

    @Test
    public void speedTileEndsInAFigureWhenNoTrafficCanBeRead() {
        // With the stats file missing, every parse returns -1, yet the tile must still end with a
        // figure and one of the three gauges.
        UidTrafficParser.statsPath = new File(folder.getRoot(), "missing").getPath();
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        TextView speed = activity.findViewById(R.id.tx_speed);

        // Clicking the text, not only the image, also starts a measurement.
        speed.performClick();
        StubServerRule.waitFor(() -> !speed.getText().toString().equals("..."));
        assertTrue(speed.getText().toString().matches("\\d+\\.\\d\\d"));
        assertTrue(Arrays.asList(R.drawable.reloj1, R.drawable.reloj2, R.drawable.reloj3)
                .contains(gauge(activity.findViewById(R.id.imagen_velocidad))));
    }

    @Test
    public void parserSumsTheUidsUntaggedRowsSinceThePreviousCall() throws Exception {
        // A fresh instance avoids the singleton's previous reading left by other tests.
        Constructor<UidTrafficParser> constructor = UidTrafficParser.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        UidTrafficParser parser = constructor.newInstance();
        UidTrafficParser.statsPath = new File(folder.getRoot(), "missing").getPath();
        // An unreadable file gives -1.
        assertEquals(-1, parser.parseBytesForUid(uid));

        // 600 characters exceed the 512-byte line buffer, so row 5 fills the buffer and the rest
        // of that row must be skipped instead of parsed as a new row.
        char[] padding = new char[600];
        Arrays.fill(padding, '7');
        String longRowTail = " 1 0 0 " + new String(padding) + "\n";
        stats("2 wlan0 0x0 " + uid + " 0 1000 1 0 0\n"
                + "3 wlan0 0x3e8 " + uid + " 0 5000 1 0 0\n"
                + "4 wlan0 0x0 " + (uid + 1) + " 0 7000 1 0 0\n"
                + "5 eth0 0x0 " + uid + " 1 0" + longRowTail
                + "6 wlan0 0x0 " + uid + " 1 200 1 0 0");
        // The first readable call only stores the sum 1000 + 0 + 200 = 1200 and returns -1. The
        // row tagged 0x3e8 and the other uid's row are excluded.
        assertEquals(-1, parser.parseBytesForUid(uid));

        stats("2 wlan0 0x0 " + uid + " 0 1500 1 0 0\n"
                + "3 wlan0 0x3e8 " + uid + " 0 9000 1 0 0\n"
                + "4 wlan0 0x0 " + (uid + 1) + " 0 9000 1 0 0\n"
                + "5 eth0 0x0 " + uid + " 1 50" + longRowTail
                + "6 wlan0 0x0 " + uid + " 1 300 1 0 0");
        // The new sum is 1500 + 50 + 300 = 1850, and 1850 - 1200 = 650. Growth in the tagged row
        // and the other uid's row is ignored.
        assertEquals(650, parser.parseBytesForUid(uid));
    }

    @Test
    public void monitorIgnoresEmptySamplesAndTellsItsListenersOfAQualityOnceItHeld() throws Exception {
        Constructor<NetworkQualityMonitor> constructor = NetworkQualityMonitor.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        NetworkQualityMonitor monitor = constructor.newInstance();
        List<NetworkQuality> told = new ArrayList<NetworkQuality>();
        monitor.register(told::add);

        // Neither the zero-duration sample nor the 1-byte sample is averaged, so getKbps stays at
        // -1.
        monitor.addSample(1000, 0);
        monitor.addSample(1, 1000);
        assertEquals(-1, monitor.getKbps(), 0);

        // 500000 bytes in 1000 ms is 4000 kbps, and no listener is told anything during the first
        // five such samples.
        for (int sample = 0; sample < 5; sample++) {
            monitor.addSample(500000, 1000);
            assertEquals(Collections.emptyList(), told);
        }
        // On the sixth sample, EXCELLENT is reported exactly once.
        monitor.addSample(500000, 1000);
        assertEquals(Collections.singletonList(NetworkQuality.EXCELLENT), told);
        assertEquals(4000, monitor.getKbps(), 0.001);
    }
}
