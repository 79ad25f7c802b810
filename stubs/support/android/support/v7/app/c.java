package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.FragmentManager;

/**
 * Stand-in for the support library's activity base under its short name: a framework Activity
 * whose f() gives the action bar and e() the fragment manager.
 */
public class c extends Activity {

    public a f() {
        return new a(getActionBar());
    }

    public FragmentManager e() {
        return new FragmentManager(getFragmentManager());
    }
}
