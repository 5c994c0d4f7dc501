// Stand-in for the Cocos2d-x engine's activity: the engine is not rebuilt here. The engine runs
// the game's Lua scripts on its GL thread; this stand-in has no GL view, so the main looper plays
// that thread.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity {
    private final Handler glThread = new Handler(Looper.getMainLooper());

    public void runOnGLThread(Runnable runnable) {
        glThread.post(runnable);
    }
}
