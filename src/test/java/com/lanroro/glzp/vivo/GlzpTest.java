/*
 * Checks the activity's wiring to the game scripts: each test registers a script function handle
 * from newFunc(), triggers an Android event, and reads through lua() the values delivered to that
 * handle. Receivers are expected to follow the resume and pause cycle, and activity and permission
 * results to reach their registered handles.
 */
package com.lanroro.glzp.vivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.view.WindowManager;

import com.lkgame.utils.NetWorkUtils;
import com.lkgame.utils.ToolUtils;
import com.lkgame.utils.permission.PermissionUtilsV2;
import com.tencent.TencentUtils;
import com.tencent.tauth.Tencent;

import java.security.Security;

import org.fmod.FMOD;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlzpTest extends ShellTestBase {
    /**
     * Counts the registered receivers whose filter matches the action.
     */
    private static int receiversFor(String action) {
        return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(action)).size();
    }

    @Test
    public void startSetsUpTheGame() {
        assertSame(glzp, Glzp.instance);
        assertSame(glzp, App.getInstance().getContext());
        assertTrue((glzp.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Both DNS cache lifetimes are expected to be 0 seconds, so resolved addresses are not
        // cached.
        assertEquals("0", Security.getProperty("networkaddress.cache.ttl"));
        assertEquals("0", Security.getProperty("networkaddress.cache.negative.ttl"));
        // onCreate and onResume both start the battery watch: still one registration.
        assertEquals(1, receiversFor(Intent.ACTION_BATTERY_CHANGED));

        int battery = newFunc();
        ToolUtils.registerBatteryFunc(battery);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 50));
        assertEquals("[60]", lua(battery).toString());
    }

    @Test
    public void receiversFollowResumeAndPause() {
        int network = newFunc();
        NetWorkUtils.registerNetWorkFunc(network);
        assertEquals(1, receiversFor(ConnectivityManager.CONNECTIVITY_ACTION));
        controller.pause();
        assertEquals(0, receiversFor(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(0, receiversFor(Intent.ACTION_BATTERY_CHANGED));
        // Sent while paused, so with no receiver registered it must not reach the script.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(lua(network).isEmpty());

        controller.resume();
        assertEquals(1, receiversFor(ConnectivityManager.CONNECTIVITY_ACTION));
        // No broadcast follows the resume, so this one delivery comes from resuming itself.
        assertEquals(1, lua(network).size());
        controller.pause().resume();
        // A second pause and resume must still leave exactly one registration.
        assertEquals(1, receiversFor(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void relaunchLinkAndOrientationReachTheScripts() {
        // With no relaunch yet, the stored uri is empty, not null.
        assertEquals("", ToolUtils.getInstance().getUri());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("glzp://room/42")));
        assertEquals("glzp://room/42", ToolUtils.getInstance().getUri());

        int orientation = newFunc();
        ToolUtils.registerOrientationFunc(orientation);
        Configuration config = new Configuration(glzp.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        glzp.onConfigurationChanged(config);
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        glzp.onConfigurationChanged(config);
        // Both changes arrive in order, named by their constant names.
        assertEquals("[ORIENTATION_LANDSCAPE, ORIENTATION_PORTRAIT]", lua(orientation).toString());
    }

    @Test
    public void resultsReachTheirListeners() {
        int qq = newFunc();
        TencentUtils.registerLoginFunc(qq);
        glzp.onActivityResult(Tencent.REQUEST_LOGIN, Activity.RESULT_OK,
                new Intent().putExtra("response", "{\"openid\":\"q1\"}"));
        // A cancel with no data must still be reported, as result 2 without a response.
        glzp.onActivityResult(Tencent.REQUEST_LOGIN, Activity.RESULT_CANCELED, null);
        // An unknown request code must reach no handle, which is why the list below has only two
        // entries.
        glzp.onActivityResult(12345, Activity.RESULT_OK, null);
        assertEquals("[{\"result\":1,\"response\":\"{\\\"openid\\\":\\\"q1\\\"}\"}, {\"result\":2}]",
                lua(qq).toString());

        int permission = newFunc();
        PermissionUtilsV2.registerPermissionFunc(permission);
        glzp.onRequestPermissionsResult(7, new String[] {"android.permission.CAMERA"},
                new int[] {PackageManager.PERMISSION_DENIED});
        // Each permission maps to its granted state, next to the request code.
        assertEquals("[{\"requestCode\":7,\"android.permission.CAMERA\":false}]", lua(permission).toString());
    }

    @Test
    public void destroyClosesSound() {
        App.initSdk();
        assertTrue(FMOD.checkInit());
        // Only the full pause, stop, destroy sequence is expected to shut FMOD down.
        controller.pause().stop().destroy();
        assertFalse(FMOD.checkInit());
    }
}
