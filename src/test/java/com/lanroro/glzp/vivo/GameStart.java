/*
 * Drives a full startup under Robolectric: find the app's launcher activity, build it through
 * resume, then run the SDK init and a login call, and drain the main looper.
 */
package com.lanroro.glzp.vivo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.vivo.VivoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the game: launches the manifest's launcher activity under Robolectric, then does what the
 * game's Lua scripts do first (App.initSdk(), then a vivo login). The Lua bridge stand-in prints
 * each call that reaches the scripts. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first matching activity; if the app's package has no launcher activity, get(0)
        // throws IndexOutOfBoundsException.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0);
        System.out.println("launching " + launcher.activityInfo.name);
        Class<? extends Activity> activityClass =
                (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        // setup() takes the activity through create, start, post-create, resume and visible.
        Robolectric.buildActivity(activityClass, launch).setup();

        App.initSdk();
        System.out.println("scripts: VivoUtils.login(\"{}\", 1)");
        VivoUtils.login("{}", 1);
        // Runs tasks the login posted to the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
