/*
 * Bridges the game's script side to the vivo union SDK for login, role and login reporting,
 * real-name lookup, payment, missed-order recovery and exit. Every static entry point works on one
 * shared instance whose gameContext comes from App, so init() or getInstance() must run before any
 * of them. Results return to the game as JSON strings through ToolUtils using integer handles.
 * login_funcId is used once by the login callback, while order_funcId, set by queryMissOrder(), is
 * reused for both successful payments and recovered orders. pay() refuses to start until
 * onVivoAccountLogin() has stored an openId.
 */
package com.vivo;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lanroro.glzp.vivo.App;
import com.lkgame.utils.ToolUtils;
import com.vivo.bean.OrderBean;
import com.vivo.bean.RoleInfoBean;
import com.vivo.unionsdk.open.MissOrderEventHandler;
import com.vivo.unionsdk.open.OrderResultInfo;
import com.vivo.unionsdk.open.VivoAccountCallback;
import com.vivo.unionsdk.open.VivoExitCallback;
import com.vivo.unionsdk.open.VivoPayCallback;
import com.vivo.unionsdk.open.VivoPayInfo;
import com.vivo.unionsdk.open.VivoRealNameInfoCallback;
import com.vivo.unionsdk.open.VivoRoleInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;
import com.vivo.util.VivoUnionHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class VivoUtils implements VivoAccountCallback {

    protected static final String TAG = "VivoUtils";
    private static VivoUtils instance;
    /**
     * Both values are written by getOrderBean() for the latest pay request; cpPayOrderNumber is
     * logged in the pay callback.
     */
    private static String cpPayOrderNumber;
    private static String cpOrderAmount;
    /**
     * -1 means no handle is pending for that channel.
     */
    private int login_funcId = -1;
    private int order_funcId = -1;
    private Cocos2dxActivity gameContext = null;
    /**
     * Stays empty until the first successful account login; login() and pay() treat an empty value
     * as not logged in, and mLoginResult caches the JSON sent for that login.
     */
    private String mOpenId = "";
    private String mLoginResult = "";


    public static VivoUtils getInstance() {
        init();
        return instance;
    }

    public static void init() {
        if (instance == null) {
            instance = new VivoUtils();
        }

        if (instance.gameContext == null) {
            instance.gameContext = App.getInstance().getContext();
        }
    }

    /**
     * Reads instance.gameContext directly, so init() must have run first.
     */
    public static void onPrivacyAgreed() {
        // 在用户同意隐私政策后调用
        VivoUnionSDK.onPrivacyAgreed(instance.gameContext);
    }

    /**
     * Registers this object, so onVivoAccountLogin and the other account callbacks below run on
     * the shared instance.
     */
    public void registerAccountCallback(){
        // 设置Vivo账户回调
        VivoUnionSDK.registerAccountCallback(instance.gameContext, this);
    }


    /* 补单SDK接口*/

    public static void queryMissOrder(String CpOrderNumber, int func) {
        // The handle is stored before the query so that both checkOrder() and the pay callback can
        // reach it; a later call replaces it.
        instance.order_funcId = func;

        VivoUnionHelper.queryMissOrderResult(CpOrderNumber);
    }

    /**
     * transNo should be one that checkOrder() reported to the game.
     */
    public static void reportOrderComplete(String transNo, boolean isSuccess) {
        //补单处理完成后上报结果
        VivoUnionHelper.reportOrderComplete(transNo, isSuccess);
    }

    /**
     * 负责注册补单的回调
     */
    public void registerMissOrderEventHandler() {
        // Hands mMissOrderEventHandler to the SDK, so missed orders reported by the SDK flow into
        // checkOrder().
        VivoUnionHelper.registerMissOrderEventHandler(instance.gameContext, mMissOrderEventHandler);
    }

    private MissOrderEventHandler mMissOrderEventHandler = new MissOrderEventHandler() {
        @Override
        public void process(List<OrderResultInfo> orderResultInfos) {
            Log.i(TAG, "registerOrderResultEventHandler: orderResultInfos = " + orderResultInfos);
            checkOrder(orderResultInfos);
        }

    };

    /**
     * Null or empty lists return at once. Orders are first keyed by cpOrderNumber, so duplicates
     * collapse: [{A,t1},{A,t2}] yields one callback for A with transNo t2, because the last entry
     * wins. Each remaining order goes to order_funcId as {cpOrderNumber, transNo, isReOrder:true}
     * in HashMap order, which is not list order, and nothing is sent while no handle is set.
     */
    public void checkOrder(List<OrderResultInfo> orderResultInfos){
        if(orderResultInfos == null || orderResultInfos.isEmpty()) {
            return;
        }
        Map<String, String> orderMaps = new HashMap<>();
        for (int i=0; i<orderResultInfos.size(); i++) {
            orderMaps.put(orderResultInfos.get(i).getCpOrderNumber(), orderResultInfos.get(i).getTransNo());
        }
        try {
            Iterator<String> iter = orderMaps.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                String val = orderMaps.get(key);

                if (instance.order_funcId != -1) {

                    JSONObject jsonObject = new JSONObject();

                    // A failed put is only logged, and the partly filled object is still sent.
                    try {
                        jsonObject.put("cpOrderNumber", key);
                        jsonObject.put("transNo", val);
                        jsonObject.put("isReOrder", true);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ToolUtils.getInstance().runLuaFuncNoRemove(instance.order_funcId, jsonObject.toString());
                }
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 负责注册支付的回调
     */
    private VivoPayCallback mVivoPayCallback = new VivoPayCallback() {
        // resultCode 0 is a success and goes to order_funcId with isReOrder false; -1, -100 and
        // every other code only show a toast, so the game receives nothing for them.
        @Override
        public void onVivoPayResult(int resultCode, OrderResultInfo orderResultInfo) {
            Log.i(TAG, "onVivoPayResult: " + orderResultInfo.getTransNo());
            Log.i(TAG, "CpOrderNumber: " + cpPayOrderNumber + " resultCode = " + resultCode);
            if (resultCode == 0) {
                Toast.makeText(instance.gameContext, "支付成功", Toast.LENGTH_SHORT).show();

                if (instance.order_funcId != -1) {

                    JSONObject jsonObject = new JSONObject();

                    try {
                        jsonObject.put("cpOrderNumber", orderResultInfo.getCpOrderNumber());
                        jsonObject.put("transNo", orderResultInfo.getTransNo());
                        jsonObject.put("isReOrder", false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    ToolUtils.getInstance().runLuaFuncNoRemove(instance.order_funcId, jsonObject.toString());
                }
                Log.i(TAG, "sendCompleteOrderNotification: " + orderResultInfo.getTransNo());
            } else if (resultCode == -1) {
                Toast.makeText(instance.gameContext, "取消支付", Toast.LENGTH_SHORT).show();
            } else if (resultCode == -100) {
                Toast.makeText(instance.gameContext, "未知状态，请查询订单", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(instance.gameContext, "支付失败", Toast.LENGTH_SHORT).show();
            }
        }
    };


    /*游戏接入SDK*/
    @Override
    public void onVivoAccountLogin(String userName, String openId, String authtoken) {
        // Storing openId on the shared instance enables pay() and the cached path of login().
        instance.mOpenId = openId;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("openID", openId);
            jsonObject.put("authtoken", authtoken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON {openID, authtoken} is cached so that a later login() without forceLogin can
        // answer without calling the SDK.
        instance.mLoginResult = jsonObject.toString();
        // The pending handle is used once and reset to -1; a login the SDK reports with no pending
        // request only updates the cache.
        if (instance.login_funcId != -1) {
            ToolUtils.getInstance().runLuaFunc(instance.login_funcId, jsonObject.toString());
            instance.login_funcId = -1;
        }
    }

    /**
     * Cancel and logout are ignored, so a pending login_funcId stays set and mOpenId is kept.
     */
    @Override
    public void onVivoAccountLoginCancel() {

    }

    @Override
    public void onVivoAccountLogout(int i) {

    }

    /**
     * forceLogin is read from the param JSON; if param cannot be parsed, forceLoginStr stays empty
     * and the call is treated as having no forceLogin.
     */
    public static void login(String param, int func) {
        String forceLoginStr = "";
        try {
            JSONObject jsonObject = new JSONObject(param);
            forceLoginStr = jsonObject.optString("forceLogin");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With no openId yet, the SDK login always runs. With an openId known, any non-empty
        // forceLogin other than "false", such as "true" or "1", logs in again. A missing value or
        // "false" sends the cached mLoginResult to func at once.
        if (TextUtils.isEmpty(instance.mOpenId) || (!TextUtils.isEmpty(forceLoginStr) && !"false".equals(forceLoginStr))) {
            instance.login_funcId = func;
            VivoUnionHelper.login(instance.gameContext);
        } else {
            ToolUtils.getInstance().runLuaFunc(func, instance.mLoginResult);
        }
    }

    /**
     * All five keys are read with getString, so a single missing key throws JSONException; the
     * exception is only logged and nothing is reported.
     */
    public static void reportRoleInfo(String param) {

        try {
            JSONObject jsonObject = new JSONObject(param);
            String userId = jsonObject.getString("userId");
            String level = jsonObject.getString("level");
            String nickName = jsonObject.getString("nickName");
            String serviceAreaID = jsonObject.getString("serviceAreaID");
            String serviceAreaName = jsonObject.getString("serviceAreaName");
            VivoUnionHelper.reportRoleInfo(new VivoRoleInfo(
                    userId,
                    level,
                    nickName,
                    serviceAreaID,
                    serviceAreaName
            ));
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Uses the same all-or-nothing parsing: code and reason must both be present, or the SDK is
     * not called.
     */
    public static void reportLoginResult(String param) {
        try {
            JSONObject jsonObject = new JSONObject(param);
            String code = jsonObject.getString("code");
            String reason = jsonObject.getString("reason");
            VivoUnionHelper.reportLoginResult(instance.gameContext, code, reason);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * func receives {result:1, isRealName, age} on success or {result:0} on failure; the handle is
     * captured by the callback and not stored on the instance.
     */
    public static void getRealNameInfo(final int func) {

        VivoUnionSDK.getRealNameInfo(instance.gameContext, new VivoRealNameInfoCallback() {
            @Override
            public void onGetRealNameInfoSucc(boolean realNameAuth, int age) {

                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("result", 1);
                    jsonObject.put("isRealName", realNameAuth);
                    jsonObject.put("age", age);
                    ToolUtils.getInstance().runLuaFunc(func, jsonObject.toString());
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }

            @Override
            public void onGetRealNameInfoFailed() {

                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("result", 0);
                    ToolUtils.getInstance().runLuaFunc(func, jsonObject.toString());
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    public static void pay(String ParamsJson, int func) {
        // Payment needs an earlier successful login; otherwise only a toast is shown.
        if (TextUtils.isEmpty(instance.mOpenId)) {
            Toast.makeText(instance.gameContext, "请先登录vivo帐号", Toast.LENGTH_SHORT).show();
            return;
        }
        int payType = 0;
        try {
            JSONObject jsonObject = new JSONObject(ParamsJson);
            // optInt yields 0 when payType is missing or not numeric, which selects payV2; any
            // nonzero value goes to payNowV2 along with that payType, so {"payType":2} calls
            // payNowV2 with 2.
            payType = jsonObject.optInt("payType");
            if (payType != 0) {
                //调用VivoUnionHelper.payNowV2接口，传入VivoPayCallback回调。
                VivoPayInfo payInfo = VivoSign.createPayInfo(instance.mOpenId, getOrderBean(ParamsJson));
                VivoUnionHelper.payNowV2(instance.gameContext, payInfo, instance.mVivoPayCallback, payType);
            } else {
                //调用VivoUnionHelper.payV2接口，传入VivoPayCallback回调
                VivoPayInfo payInfo = VivoSign.createPayInfo(instance.mOpenId, getOrderBean(ParamsJson));
                VivoUnionHelper.payV2(instance.gameContext, payInfo, instance.mVivoPayCallback);
            }


        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * optString returns "" for a missing key, so every field is filled even when absent; null is
     * returned only when param is not valid JSON.
     */
    private static OrderBean getOrderBean(String param) {

        try {
            JSONObject jsonObject = new JSONObject(param);

            String productName = jsonObject.optString("productName");
            String productDesc = jsonObject.optString("productDesc");
            String orderAmount = jsonObject.optString("orderAmount");
            String notifyUrl = jsonObject.optString("notifyUrl");
            String cpOrderNumber = jsonObject.optString("cpOrderNumber");
            String extInfo = jsonObject.optString("extInfo");
            String vivoSignature = jsonObject.optString("vivoSignature");
            String extuid = jsonObject.optString("extuid");
            String appId = jsonObject.optString("appId");

            cpPayOrderNumber = cpOrderNumber;
            cpOrderAmount = orderAmount;

            return new OrderBean(cpOrderNumber, extInfo, notifyUrl,
                    orderAmount, productName, productDesc, getRoleInfoBean(param), vivoSignature, extuid, appId);
        } catch (JSONException exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * extInfo is itself parsed as a JSON object that holds gold, level, userId and nickName, so
     * the role bean is null when extInfo is missing or not JSON. vip, party and serviceAreaID are
     * fixed literals and are not taken from the input.
     */
    private static RoleInfoBean getRoleInfoBean(String param) {

        try {
            JSONObject jsonObject = new JSONObject(param);

            String extInfo = jsonObject.optString("extInfo");

            jsonObject = new JSONObject(extInfo);

            String gold = jsonObject.optString("gold");
            String level = jsonObject.optString("level");
            String userId = jsonObject.optString("userId");
            String nickName = jsonObject.optString("nickName");
            String vip = "用户vip等级";
            String party = "工会";
            String serviceAreaID = "区服信息";

            return new RoleInfoBean(gold, vip, level,
                    party, userId, nickName, serviceAreaID);

        } catch (JSONException exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * The exit dialog must be shown on the main thread, so a new thread posts runnableUi to the
     * main Looper; this lets the method be called from any thread. Depending on the user's choice,
     * confirmFunc or cancelFunc then receives an empty string.
     */
    public static void exit(final int confirmFunc, final int cancelFunc) {

        System.out.println("VivoUtils exit ------->>>>>>>>>>>>");

        final Runnable runnableUi = new Runnable () {
            @Override
            public void run(){

                // 更新UI操作，在UI线程中执行
                VivoUnionSDK.exit(instance.gameContext, new VivoExitCallback(){
                    @Override
                    public void onExitCancel() {
                        ToolUtils.getInstance().runLuaFunc(cancelFunc, "");
                    }

                    @Override
                    public void onExitConfirm() {
                        ToolUtils.getInstance().runLuaFunc(confirmFunc, "");
                    }
                });
            }
        };

        //子线程
        Thread thread = new Thread(){
            @Override
            public void run() {

                //在主线程中更新UI
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(runnableUi);

            }
        };
        thread.start();//启动子线程
    }

}
