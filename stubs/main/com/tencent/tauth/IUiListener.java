// Stand-in for the QQ SDK (sign-in); the QQ service is not here.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
