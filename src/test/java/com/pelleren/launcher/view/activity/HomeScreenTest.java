/*
 * Robolectric tests of LauncherActivity's home screen. They cover the clock text, the wifi,
 * Bluetooth, USB and RJ45 status icons and how broadcasts change them, the focus tint on tiles,
 * the lifetime of the media receiver, the 12/24-hour time format and the wifi level mapping.
 * ServerJobsTest reuses the static resourceOf helper.
 */
package com.pelleren.launcher.view.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelleren.launcher.R;

import host.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Returns the resource id Robolectric recorded when the view's current drawable was created.
     */
    static int resourceOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void homeScreenOpensWithClockStatusIconsAndMoviesCover() throws Exception {
        // No registered MAC, so the bundled cover stays on the movies tile.
        stub.write("macs.txt", "");
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity activity = controller.get();
        // The cover is set asynchronously, so the checks below wait until the tile holds a
        // BitmapDrawable.
        StubServerRule.waitFor(() -> ((ImageView) activity.findViewById(R.id.imagen_peliculas)).getDrawable() instanceof BitmapDrawable);

        // The clock shows two-digit hours and minutes.
        assertTrue(((TextView) activity.findViewById(R.id.txt_hora)).getText().toString().matches("\\d\\d:\\d\\d"));
        // These are the icons before any broadcast; wifi1 is also the fallback the last test
        // checks for unknown levels.
        assertEquals(R.drawable.wifi1, resourceOf(activity.findViewById(R.id.status_wifi)));
        assertEquals(R.mipmap.ic_bluetooth, resourceOf(activity.findViewById(R.id.status_bluethoot)));
        assertEquals(R.mipmap.usb_s, resourceOf(activity.findViewById(R.id.status_usb)));
        assertEquals(R.mipmap.rj45a, resourceOf(activity.findViewById(R.id.status_rj45)));
        Bitmap cover = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imagen_peliculas)).getDrawable()).getBitmap();
        // The size identifies the bundled cover, since the branded one in ServerJobsTest is
        // 150x220.
        assertEquals(120, cover.getWidth());
        assertEquals(180, cover.getHeight());

        // Broadcasts refresh the icons.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The intent carries no state extra; the shadow adapter was enabled just before it is
        // sent.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/usb0")));
        // Broadcast delivery is queued on the main looper, so the looper must run before the icons
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.mipmap.ic_bluetooth_2, resourceOf(activity.findViewById(R.id.status_bluethoot)));
        assertEquals(R.mipmap.usb_c, resourceOf(activity.findViewById(R.id.status_usb)));

        // A focused tile is dimmed, and the filter goes when focus leaves.
        ImageView netflix = activity.findViewById(R.id.imagen_netflix);
        ImageView youtube = activity.findViewById(R.id.imagen_youtube);
        netflix.requestFocus();
        assertNotNull(netflix.getColorFilter());
        youtube.requestFocus();
        assertNull(netflix.getColorFilter());
        assertNotNull(youtube.getColorFilter());

        // However often the icons refresh, one media receiver listens, and it goes with the screen.
        assertEquals(1, mediaReceivers());
        controller.destroy();
        assertEquals(0, mediaReceivers());
    }

    /**
     * Counts the application's registered receivers whose filter includes ACTION_MEDIA_MOUNTED.
     */
    private static long mediaReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.getIntentFilter().hasAction(Intent.ACTION_MEDIA_MOUNTED)).count();
    }

    @Test
    public void formatTimeDropsTwelveHoursOnlyInTwelveHourMode() {
        // A zone where the hour is 15 now, so the two modes differ.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Maps the hour gap into -12..11. At 20 UTC, for example, floorMod(15-20+12, 24) - 12 = 7
        // - 12 = -5, and GMT-5 makes it 15 locally.
        int offset = Math.floorMod(15 - utcHour + 12, 24) - 12;
        // The %+d format always writes a sign, giving names such as GMT-5 or GMT+0.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
        try {
            LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            // In 12-hour mode, 15:xx is shown as 03:xx with no AM/PM suffix.
            Settings.System.putString(activity.getContentResolver(), Settings.System.TIME_12_24, "12");
            assertTrue(activity.formatTime().matches("03:\\d\\d"));
            Settings.System.putString(activity.getContentResolver(), Settings.System.TIME_12_24, "24");
            assertTrue(activity.formatTime().matches("15:\\d\\d"));
        } finally {
            // Passing null restores the JVM's default zone, so later tests are unaffected.
            TimeZone.setDefault(null);
        }
    }

    @Test
    public void wifiIconMapsLevelsAndFallsBackToTheDefault() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Level 0 gives wifi2 and level 3 gives wifi5, while -1 and 4 both fall back to wifi1.
        assertEquals(R.drawable.wifi1, (int) activity.wifiIcon(-1));
        assertEquals(R.drawable.wifi2, (int) activity.wifiIcon(0));
        assertEquals(R.drawable.wifi5, (int) activity.wifiIcon(3));
        assertEquals(R.drawable.wifi1, (int) activity.wifiIcon(4));
    }
}
