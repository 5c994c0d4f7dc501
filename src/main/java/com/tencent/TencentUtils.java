/*
 * One shared listener turns QQ login callbacks into a JSON string for the registered Lua function.
 * All three callbacks go through sendResult, which does nothing until registerLoginFunc has stored
 * a handle. The function is kept after each call, so later logins reach it too.
 */
package com.tencent;

import com.lkgame.utils.ToolUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for QQ sign-in results and passes them to the scripts: {"result":1,"response":...} on
 * success, {"result":0,"errorCode":n} on error and {"result":2} when cancelled.
 */
public class TencentUtils implements IUiListener {
    private static TencentUtils instance;
    private static int loginFuncId = -1;

    public static TencentUtils getInstance() {
        if (instance == null) {
            instance = new TencentUtils();
        }
        return instance;
    }

    public static void setIsPermissionGranted() {
        // Always passes true; nothing here sets the flag back to false.
        Tencent.setIsPermissionGranted(true);
    }

    public static void registerLoginFunc(int funcId) {
        loginFuncId = funcId;
    }

    /**
     * A null key writes only the result field, as a cancel needs.
     */
    private void sendResult(int result, String key, Object value) {
        if (loginFuncId == -1) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("result", result);
            if (key != null) {
                jsonObject.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ToolUtils.getInstance().runLuaFuncNoRemove(loginFuncId, jsonObject.toString());
    }

    @Override
    public void onComplete(Object response) {
        // The response is stored in its string form, so the scripts get it as a JSON string value,
        // not a nested object; a null response becomes "null".
        sendResult(1, "response", String.valueOf(response));
    }

    @Override
    public void onError(UiError error) {
        sendResult(0, "errorCode", error.errorCode);
    }

    @Override
    public void onCancel() {
        sendResult(2, null, null);
    }
}
