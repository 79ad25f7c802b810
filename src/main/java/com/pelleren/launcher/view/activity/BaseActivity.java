/*
 * Base activity whose onCreate only forwards to the superclass, adding no behaviour of its own.
 */
package com.pelleren.launcher.view.activity;

import android.os.Bundle;
import android.support.v7.app.c;

public class BaseActivity extends c{

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
    }

}
