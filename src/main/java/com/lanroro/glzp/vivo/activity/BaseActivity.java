/*
 * Records the newest created instance in a static field, then runs the subclass's doInit, so
 * showTip toasts against that latest instance.
 */
package com.lanroro.glzp.vivo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public abstract class BaseActivity extends Activity {
    public static BaseActivity instance;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BaseActivity.instance = this;

        doInit();
    }

    protected abstract void doInit();

    protected static void showTip(String text) {
        Toast.makeText(instance, text, Toast.LENGTH_SHORT).show();
    }
}
