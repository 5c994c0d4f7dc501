/*
 * Gives each shell test a freshly built Glzp activity. Before every test it nulls static singleton
 * fields by reflection, resets the pay result to -1, then builds and sets up the activity through
 * Robolectric. Subclasses get unused Lua function ids from newFunc. They read what the bridge
 * received for an id through lua, which first runs pending main-looper work.
 */
package com.lanroro.glzp.vivo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lkgame.utils.NetWorkStateReceiver;
import com.lkgame.utils.ToolUtils;
import com.vivo.VideoAdvertUtils;
import com.vivo.VivoUtils;
import com.vivo.util.VivoUnionHelper;

import java.lang.reflect.Field;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts each test from a new game: the singletons that outlive a Robolectric test are cleared. */
public abstract class ShellTestBase {
    /**
     * Static and never reset, so ids keep growing across every test in one JVM run and an earlier
     * test's results cannot land under a new id.
     */
    private static int nextFuncId = 1000;

    protected ActivityController<Glzp> controller;
    protected Glzp glzp;

    @Before
    public void startGame() throws Exception {
        // Clearing runs before buildActivity so the activity's startup creates these singletons
        // anew instead of reusing an earlier test's.
        for (Class<?> type : new Class<?>[] {App.class, VivoUtils.class, VideoAdvertUtils.class, ToolUtils.class}) {
            clear(type, "instance");
        }
        clear(VivoUnionHelper.class, "openId");
        clear(NetWorkStateReceiver.class, "receiver");
        VivoUnionHelper.setPayResult(-1);
        controller = Robolectric.buildActivity(Glzp.class).setup();
        glzp = controller.get();
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The null target works only for static fields; getDeclaredField throws if the name is
        // absent, which fails the setup.
        field.set(null, null);
    }

    /** A Lua function id not used before in this run. */
    protected static int newFunc() {
        return nextFuncId++;
    }

    /** Lets posted work run, then returns what reached the Lua function. */
    protected static List<String> lua(int funcId) {
        // idle runs everything already queued on the main looper, so callbacks posted there reach
        // the bridge before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return Cocos2dxLuaJavaBridge.received(funcId);
    }
}
