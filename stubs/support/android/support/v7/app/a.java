package android.support.v7.app;

import android.app.ActionBar;

/**
 * Stand-in for the support library's action bar under its short name: b() hides the framework's
 * action bar.
 */
public class a {

    private final ActionBar actionBar;

    a(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void b() {
        actionBar.hide();
    }
}
