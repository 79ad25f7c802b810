package com.pelleren.launcher.view.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * Holds the label, icon and launch intent for one launchable component.
 */
class LauncherItem {

    Intent intent;
    CharSequence label;
    Drawable icon;

    ComponentName componentName;

    /**
     * Configures this item with the specified component name and launch flags.
     *
     * @param name The component to launch
     * @param launchFlags Launch flags to use when starting the application.
     */
    final void configure(ComponentName name, int launchFlags) {
        // ACTION_MAIN with CATEGORY_LAUNCHER matches how the home screen starts an app. setFlags
        // replaces any earlier flags.
        intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(name);
        intent.setFlags(launchFlags);
        componentName = name;
    }
}
