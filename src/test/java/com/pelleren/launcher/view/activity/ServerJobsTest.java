/*
 * Robolectric tests of LauncherActivity's work against the stub server. They check the device's
 * MAC against the served macs.txt and the branded images loaded when it is listed, along with the
 * flag-and-MAC string kept in shared preferences. They also cover the city weather dialog and the
 * update check that downloads a newer APK and hands it to the installer. Each test writes the stub
 * files it needs, then either polls with waitFor or idles for a fixed time before asserting.
 */
package com.pelleren.launcher.view.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelleren.launcher.R;
import com.pelleren.launcher.network.service.MacValidator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import host.StubServerRule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Describes a bitmap drawable as WIDTHxHEIGHT so tests can tell images apart by size. A
     * drawable that is not a BitmapDrawable throws ClassCastException.
     */
    private static String size(Drawable drawable) {
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    /**
     * Returns the raw "mac" preference, or null until the activity stores one. The asserts below
     * expect a flag and a MAC, each followed by ';'.
     */
    private String storedMac() {
        return application.getSharedPreferences("macAddress", Context.MODE_PRIVATE).getString("mac", null);
    }

    @Test
    public void registeredMacGetsTheBrandedImages() throws Exception {
        // Reads the machine's real eth0 address, so the served list matches this device.
        String eth = MacValidator.getMacAddress("eth0");
        // The second entry is the default MAC, so whichever address the activity checks is
        // accepted.
        stub.write("macs.txt", eth + "\n02:00:00:00:00:00\n");
        // Uses the drawer test's helper to register these packages with launcher activities.
        TilesAndDrawerTest.install("com.pelleren.iptv", "IPTV");
        TilesAndDrawerTest.install("com.pelleren.zvod", "ZVOD");
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        ImageView movies = activity.findViewById(R.id.imagen_peliculas);
        // Branded images arrive asynchronously. The movies tile must end up with the 150x220
        // download, not the bundled 120x180 cover.
        StubServerRule.waitFor(() -> activity.findViewById(R.id.launcher_layout).getBackground() instanceof BitmapDrawable
                && movies.getDrawable() instanceof BitmapDrawable && size(movies.getDrawable()).equals("150x220"));
        StubServerRule.waitFor(() -> storedMac() != null);
        assertEquals("200x120", size(((ImageView) activity.findViewById(R.id.imagen_ztv)).getDrawable()));
        assertEquals("180x110", size(((ImageView) activity.findViewById(R.id.imagen_zvod)).getDrawable()));
        assertEquals("320x180", size(activity.findViewById(R.id.launcher_layout).getBackground()));
        // With the branded background in place, logo_full is expected to be INVISIBLE.
        assertEquals(android.view.View.INVISIBLE, activity.findViewById(R.id.logo_full).getVisibility());
        // Either listed address may be the one stored, after the flag false.
        assertTrue(storedMac().equals("false;" + eth + ";") || storedMac().equals("false;02:00:00:00:00:00;"));
    }

    @Test
    public void rejectedStoredMacLoadsNothingAndResetsTheState() throws Exception {
        String eth = MacValidator.getMacAddress("eth0");
        // An empty list rejects every MAC, including the one stored before the activity starts.
        stub.write("macs.txt", "");
        application.getSharedPreferences("macAddress", Context.MODE_PRIVATE).edit().putString("mac", "false;" + eth + ";").commit();
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        // Rejection resets the preference to the same default flag and MAC that loadMacs reports
        // in ServiceRulesTest.
        StubServerRule.waitFor(() -> "true;02:00:00:00:00:00;".equals(storedMac()));
        // Idling another 500 ms gives any late image load time to appear before the asserts check
        // that none did.
        StubServerRule.idleFor(500);
        assertFalse(activity.findViewById(R.id.launcher_layout).getBackground() instanceof BitmapDrawable);
        assertFalse(((ImageView) activity.findViewById(R.id.imagen_ztv)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void storedMacOfAnotherDeviceGivesWayToThisDevicesRegisteredOne() throws Exception {
        String eth = MacValidator.getMacAddress("eth0");
        // Only this device's eth0 is listed, so the stored MAC, which differs from it, must be
        // replaced.
        stub.write("macs.txt", eth + "\n");
        TilesAndDrawerTest.install("com.pelleren.iptv", "IPTV");
        application.getSharedPreferences("macAddress", Context.MODE_PRIVATE).edit().putString("mac", "false;0A:0B:0C:0D:0E:0F;").commit();
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();

        // A rejection of the other interface, before or after, leaves the validated MAC in place.
        StubServerRule.waitFor(() -> ("false;" + eth + ";").equals(storedMac()));
        StubServerRule.idleFor(500);
        assertEquals("false;" + eth + ";", storedMac());
        // After a pause and resume, the imagen_ztv tile still receives its downloaded image.
        controller.pause().resume();
        StubServerRule.waitFor(() -> ((ImageView) controller.get().findViewById(R.id.imagen_ztv)).getDrawable() instanceof BitmapDrawable);
    }

    /**
     * Opens the city dialog by clicking the weather tile, puts the city into the dialog's view
     * (taken to be an EditText) and presses the positive button.
     */
    private void enterCity(LauncherActivity activity, String city) {
        activity.findViewById(R.id.imagen_clima).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(city);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void cityDialogShowsThatCitysWeather() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        TextView temp = activity.findViewById(R.id.tx_temp);
        TextView city = activity.findViewById(R.id.tx_city);

        enterCity(activity, "lisbon, pt");
        // The tile shows 14°C and the name "Lisbon", not the typed "lisbon, pt".
        StubServerRule.waitFor(() -> temp.getText().toString().equals("14°C"));
        assertEquals("Lisbon", city.getText().toString());
        assertEquals(R.drawable.fd, HomeScreenTest.resourceOf(activity.findViewById(R.id.img_weather)));

        enterCity(activity, "Atlantis");
        // For an unknown city, 3 s of idling lets the request finish; the previous weather must
        // stay on screen.
        StubServerRule.idleFor(3000);
        assertEquals("14°C", temp.getText().toString());
        assertEquals("Lisbon", city.getText().toString());
    }

    /**
     * Starts the activity and checks that it asked for read and write storage permission. It then
     * drops the queued permission dialog activity and grants both permissions under request code
     * 1.
     */
    private LauncherActivity answerStoragePermission() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(permissions, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(application).getNextStartedActivity(); // the permission dialog
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        return activity;
    }

    @Test
    public void newerServedVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        answerStoragePermission();
        // With the default stub files the served version is newer, so the test waits for the
        // installer intent to be queued.
        StubServerRule.waitFor(() -> shadowOf(application).peekNextStartedActivity() != null);
        Intent install = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file handed to the installer must match the stub's launcher.apk byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(stub.data, "launcher.apk").toPath()),
                Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }

    @Test
    public void sameServedVersionStartsNothing() throws Exception {
        // Serves a current version equal to the app's, so no download follows.
        stub.write("launcher.current", "1\n");
        answerStoragePermission();
        // Two seconds of idling give any download time to start before checking that nothing was
        // started.
        StubServerRule.idleFor(2000);
        assertNull(shadowOf(application).getNextStartedActivity());
    }
}
