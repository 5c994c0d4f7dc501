// Stand-in for the vivo union SDK (sign-in and billing); the vivo service is not here.
package com.vivo.unionsdk.open;

public interface VivoPayCallback {
    void onVivoPayResult(int code, OrderResultInfo orderResultInfo);
}
