/*
 * Shows a full-screen grid of every installed launcher activity and marks the ones whose package
 * appears in a semicolon-separated shortcut list. The list comes from the first prefixed line of
 * the raw default_shortcut resource. onCreate hides the system bars, builds the item maps through
 * loadLauncherItems and hands them to an AppGridFragment. loadLauncherItems calls
 * readShortcutLine, which also writes the shortcutConfig field directly. It then copies the same
 * resource to a fixed file path, drops configured packages that are not installed and re-splits
 * the list before marking items.
 */
package com.pelleren.launcher.view.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.pelleren.launcher.R;
import com.pelleren.launcher.view.fragment.AppGridFragment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class AplicacionActivity extends BaseActivity {

    /**
     * readShortcutLine passes this to replaceAll as a regex, so it only works while it has no
     * regex metacharacters; for example "Home_Shortcut:com.a;com.b;" becomes "com.a;com.b;".
     */
    public static String shortcutPrefix = "Home_Shortcut:";
    private String[] selectedPackages;
    private String shortcutConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Hides the status and navigation bars
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

        //Full screen without the actionbar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        f().b();

        setContentView(R.layout.activity_aplicacion);

        // Items are built before the fragment is created so that setItems receives the complete
        // list.
        List<Map<String, Object>> items = loadLauncherItems();

        FragmentTransaction fragmentTransaction = e().a();
        AppGridFragment appGridFragment = new AppGridFragment();
        Bundle bundle = new Bundle();
        // The fragment receives these two arguments unchanged: "imagenGrande" set to false and
        // "numeroElementos" set to 7.
        bundle.putBoolean("imagenGrande", false);
        bundle.putInt("numeroElementos", 7);
        appGridFragment.b(bundle);
        appGridFragment.setItems(items);
        fragmentTransaction.a(R.id.content_fragment, appGridFragment);
        fragmentTransaction.a();
    }

    /**
     * The hide flags are applied again each time the window regains focus, so the bars are hidden
     * again after another window has covered this one.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    private List<Map<String, Object>> loadLauncherItems() {
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        final Map<String, Object> nodes = new HashMap<String, Object>();

        PackageManager pm = getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
        // Sorting by display label fixes the grid order, and the pruning loop's last-index check
        // depends on this same list.
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
        // Along with returning the value, this call assigns shortcutConfig itself, so the field
        // already holds the list here.
        shortcutConfig = readShortcutLine(R.raw.default_shortcut, shortcutPrefix);
        final String targetPath = "/data/data/com.droidlogic.mboxlauncher/shortcut.cfg";
        copyRawResourceToFile(R.raw.default_shortcut, targetPath);
        // String.split drops trailing empty strings, so "com.a;com.b;" gives exactly two entries.
        selectedPackages = shortcutConfig.split(";");
        // Drops configured packages that are not installed
        if (selectedPackages != null) {
            for (int i = 0; i < selectedPackages.length; i++) {
                final int appCount = apps.size();
                for (int j = 0; j < appCount; ++j) {
                    ResolveInfo app = apps.get(j);
                    if (app.activityInfo.applicationInfo.packageName.equals(selectedPackages[i])) {
                        break;
                    }
                    // This is reached only after every app has been checked without a match,
                    // because a match breaks out first. For example, "com.a;com.x;" with com.x not
                    // installed becomes "com.a;". With no apps at all the inner loop never runs,
                    // so nothing is removed.
                    if (j == (appCount - 1)) {
                        // Only the whole "package;" entry is removed, so its neighbours stay
                        // separated by the remaining semicolons.
                        shortcutConfig = shortcutConfig.replaceAll("(?<=^|;)" + Pattern.quote(selectedPackages[i]) + ";", "");
                    }
                }
            }
        }
        // The list is split again so the marking below sees only the entries that survived
        // pruning.
        selectedPackages = shortcutConfig.split(";");
        if (apps != null) {
            final int count = apps.size();

            for (int i = 0; i < count; i++) {
                LauncherItem item = new LauncherItem();
                ResolveInfo resolveInfo = apps.get(i);
                item.label = resolveInfo.loadLabel(pm);
                item.configure(new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name),
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                item.icon = resolveInfo.activityInfo.loadIcon(pm);

                Map<String, Object> map = new HashMap<String, Object>();

                Log.d("List", "Title: " + item.label.toString());

                // Each app becomes a map: its label text, launch intent, icon, selection drawable
                // id and component name.
                map.put("item_name", item.label.toString());
                map.put("file_path", item.intent);
                map.put("item_type", item.icon);
                // Every item starts unselected and is switched to the selected drawable only when
                // its package is in the list. Matching is by package, so all launcher activities
                // of one package are marked.
                map.put("item_sel", R.drawable.item_img_unsel);
                map.put("item_symbol", item.componentName);

                if (selectedPackages != null) {
                    for (int j = 0; j < selectedPackages.length; j++) {
                        if (item.componentName.getPackageName().equals(selectedPackages[j])) {

                            map.put("item_sel", R.drawable.item_img_sel);
                            break;
                        }
                    }
                }

                items.add(map);
            }
        }
        return items;
    }

    /**
     * Reads every line of the raw resource into memory, then overwrites the target file line by
     * line with the platform line separator. Any failure is only logged, and both streams are
     * closed in finally.
     */
    public void copyRawResourceToFile(int resId, String file) {
        BufferedReader br = null;
        BufferedWriter bw = null;
        File shortcutFile = new File(file);
        // If creating the file fails, the failure is logged and the copy is still attempted.
        if (!shortcutFile.exists()) {
            try {
                shortcutFile.createNewFile();
            } catch (Exception e){
                Log.e("CardView", e.getMessage().toString());
            }
        }
        try {
            br = new BufferedReader(new InputStreamReader(getResources().openRawResource(resId)));
            List<String> list = new ArrayList<String>();
            String line;
            while ((line = br.readLine()) != null) {
                list.add(line);
            }

            bw = new BufferedWriter(new FileWriter(shortcutFile));
            for (int i = 0; i < list.size(); i++) {
                bw.write(list.get(i));
                bw.newLine();
            }
            bw.flush();
            bw.close();

        } catch (Exception e) {
            Log.d("CardView", "   " + e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                }
            }
        }
    }

    // Returns the first line starting with the prefix, without the prefix, or null when there is none
    private String readShortcutLine(int resId, String prefix) {
        BufferedReader rawReader = null;
        String shortcutLine = null;
        try {
            rawReader = new BufferedReader(new InputStreamReader(getResources().openRawResource(resId)));
            String line;
            while ((line = rawReader.readLine()) != null) {
                if (line.startsWith(prefix)) {
                    // The match is stored in the field rather than a local, and every occurrence
                    // of the prefix is removed, not just the leading one.
                    shortcutConfig = line.replaceAll(prefix, "");
                    break;
                }
            }
            // A null line means the loop ran out of lines without finding the prefix, so the
            // method returns null.
            if (line == null) {
                return shortcutLine;
            }
        } catch (Exception e) {
            return shortcutLine;
        } finally {
            if (rawReader != null) {
                try {
                    rawReader.close();
                } catch (IOException e) {
                }
            }
        }
        // The field value set by the matching line becomes the return value.
        shortcutLine = shortcutConfig;
        return shortcutLine;
    }

}
