// Stand-in for the vivo ad SDK; the ad service is not here.
package com.vivo.mobilead.manager;

import android.app.Application;

import com.vivo.mobilead.model.VAdConfig;
import com.vivo.mobilead.unified.base.VivoAdError;

public class VivoAdManager {
    private static final VivoAdManager instance = new VivoAdManager();
    public static VivoAdManager getInstance() {
        return instance;
    }

    /** Starts only with an application and a media id. */
    public void init(Application application, VAdConfig config, VInitCallback callback) {
        boolean ok = application != null && config.getMediaId() != null && !config.getMediaId().isEmpty();
        if (ok) {
            callback.suceess();
        } else {
            callback.failed(new VivoAdError(402, "no application or media id"));
        }
    }
}
