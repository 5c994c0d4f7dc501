// Stand-in for the vivo union SDK (sign-in and billing); the vivo service is not here.
package com.vivo.unionsdk.open;

public interface VivoExitCallback {
    void onExitCancel();

    void onExitConfirm();
}
