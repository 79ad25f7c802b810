/*
 * Robolectric tests of where the home screen tiles lead and of AplicacionActivity's app drawer.
 * They check label order, focus highlight, launching, and which shortcuts are kept and marked.
 * Packages are faked through the shadow package manager by install, which ServerJobsTest also
 * calls.
 */
package com.pelleren.launcher.view.activity;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelleren.launcher.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import host.StubServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TilesAndDrawerTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Application application = RuntimeEnvironment.getApplication();

    /** Installs a package with one launcher activity, pkg.Main, under the given label. */
    static void install(String pkg, String label) {
        // Registering the activity together with a MAIN/LAUNCHER filter makes it show up in
        // launcher queries; the label is set on the activity's info.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /**
     * Clicks the view and returns the component of the next queued started activity. If the click
     * started nothing, it throws NullPointerException.
     */
    private ComponentName clickAndGetStarted(View view) {
        view.performClick();
        return shadowOf(application).getNextStartedActivity().getComponent();
    }

    @Test
    public void eachTileStartsItsTarget() {
        install("com.pelleren.zvod", "ZVOD");
        install("com.netflix.mediaclient", "Netflix");
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        // The first two tiles start fixed components: one belongs to a package never installed
        // here, and the other is a Splash class the helper never registered.
        assertEquals(new ComponentName("org.xbmc.kodi", "org.xbmc.kodi.Splash"), clickAndGetStarted(activity.findViewById(R.id.imagen_ztv)));
        assertEquals(new ComponentName("com.pelleren.zvod", "com.pelleren.zvod.Splash"), clickAndGetStarted(activity.findViewById(R.id.imagen_zvod)));
        // Both the apps image and its text open the drawer.
        assertEquals(AplicacionActivity.class.getName(), clickAndGetStarted(activity.findViewById(R.id.imagen_aplicativos)).getClassName());
        assertEquals(AplicacionActivity.class.getName(), clickAndGetStarted(activity.findViewById(R.id.texto_aplicativos)).getClassName());
        assertEquals(new ComponentName("com.android.settings", "com.android.settings.Settings"), clickAndGetStarted(activity.findViewById(R.id.text_configuracion)));
        // Only the package of this tile's target is checked.
        assertEquals("com.netflix.mediaclient", clickAndGetStarted(activity.findViewById(R.id.imagen_netflix)).getPackageName());

        // The imagen_youtube tile's package is never installed, and clicking it only shows an
        // "Error" toast.
        activity.findViewById(R.id.imagen_youtube).performClick();
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Runs pending work, then takes the grid as the first child of content_fragment. It lays the
     * grid out at 1280x720 so its child views exist for the checks.
     */
    private static RecyclerView showDrawer(AplicacionActivity activity) {
        StubServerRule.idleFor(0);
        RecyclerView grid = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.content_fragment)).getChildAt(0);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1280, 720);
        return grid;
    }

    @Test
    public void drawerListsAppsSortedByLabelAndLaunchesTheChosenOne() {
        install("com.example.zeta", "Zeta");
        install("com.example.alpha", "Alpha");
        install("com.example.mid", "Mid");
        RecyclerView grid = showDrawer(Robolectric.buildActivity(AplicacionActivity.class).setup().get());

        assertEquals(7, grid.getNumColumns());
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            labels.add(((TextView) grid.getChildAt(i).findViewById(R.id.description_item_home)).getText().toString());
        }
        // The list is sorted by label; "Launcher" belongs to a package this test did not install.
        assertEquals(Arrays.asList("Alpha", "Launcher", "Mid", "Zeta"), labels);

        // Index 2 is Mid, by the order asserted above.
        View mid = grid.getChildAt(2);
        // The focus listener is called directly. backgroundXX must show on focus and hide again
        // when focus is lost.
        mid.getOnFocusChangeListener().onFocusChange(mid, true);
        assertEquals(View.VISIBLE, mid.findViewById(R.id.backgroundXX).getVisibility());
        mid.getOnFocusChangeListener().onFocusChange(mid, false);
        assertEquals(View.INVISIBLE, mid.findViewById(R.id.backgroundXX).getVisibility());

        assertEquals(new ComponentName("com.example.mid", "com.example.mid.Main"), clickAndGetStarted(mid));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void shortcutListDropsMissingPackagesAndMarksInstalledOnes() throws Exception {
        install("com.pelleren.iptv", "IPTV");
        install("com.example.other", "Other");
        AplicacionActivity activity = Robolectric.buildActivity(AplicacionActivity.class).setup().get();
        showDrawer(activity);

        // Reads private state by reflection, so renaming shortcutConfig or AppGridFragment.items
        // breaks this test.
        Field config = AplicacionActivity.class.getDeclaredField("shortcutConfig");
        config.setAccessible(true);
        String shortcuts = (String) config.get(activity);
        // The installed IPTV package is kept with its ';' terminator, and the uninstalled Kodi
        // package is dropped.
        assertTrue(shortcuts.contains("com.pelleren.iptv;"));
        assertFalse(shortcuts.contains("org.xbmc.kodi"));

        Field itemsField = Class.forName("com.pelleren.launcher.view.fragment.AppGridFragment").getDeclaredField("items");
        itemsField.setAccessible(true);
        for (Map<String, Object> item : (List<Map<String, Object>>) itemsField.get(activity.getFragmentManager().findFragmentById(R.id.content_fragment))) {
            // Only the IPTV item, which is in the shortcut list, gets item_img_sel; every other
            // item gets item_img_unsel.
            boolean iptv = item.get("item_name").equals("IPTV");
            assertEquals(iptv ? R.drawable.item_img_sel : R.drawable.item_img_unsel, item.get("item_sel"));
        }
    }
}
