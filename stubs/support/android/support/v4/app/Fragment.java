package android.support.v4.app;

import android.os.Bundle;

/**
 * Stand-in for the support library's fragment: a framework Fragment whose b(Bundle) sets the
 * arguments.
 */
public class Fragment extends android.app.Fragment {

    public void b(Bundle arguments) {
        setArguments(arguments);
    }
}
