// Stand-in for the vivo union SDK's helper (sign-in, billing, missed orders); the vivo service is
// not here. Sign-in answers through the account callback registered with VivoUnionSDK. Billing
// answers unpaid; only a test's own setPayResult call makes a payment succeed.
package com.vivo.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vivo.unionsdk.open.MissOrderEventHandler;
import com.vivo.unionsdk.open.OrderResultInfo;
import com.vivo.unionsdk.open.VivoAccountCallback;
import com.vivo.unionsdk.open.VivoPayCallback;
import com.vivo.unionsdk.open.VivoPayInfo;
import com.vivo.unionsdk.open.VivoRoleInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class VivoUnionHelper {
    /** The pay result code: -1 (not paid) unless a test sets another. */
    private static int payResult = -1;
    private static String openId;
    private static MissOrderEventHandler missOrderHandler;
    /** Paid orders whose completion the game has not reported yet. */
    private static final List<OrderResultInfo> unfinishedOrders = new ArrayList<>();
    public static VivoRoleInfo reportedRoleInfo;
    public static String reportedLoginResult;

    private static final Handler main = new Handler(Looper.getMainLooper());

    public static void setPayResult(int code) {
        payResult = code;
    }

    public static String signedInOpenId() {
        return openId;
    }

    public static void login(Activity activity) {
        final VivoAccountCallback callback = VivoUnionSDK.accountCallback();
        if (callback == null) {
            return;
        }
        if (openId == null) {
            openId = UUID.randomUUID().toString().replace("-", "");
        }
        final String token = UUID.randomUUID().toString();
        main.post(() -> callback.onVivoAccountLogin("vivo user", openId, token));
    }

    public static void payV2(Activity activity, VivoPayInfo payInfo, VivoPayCallback callback) {
        pay(payInfo, callback);
    }

    public static void payNowV2(Activity activity, VivoPayInfo payInfo, VivoPayCallback callback, int payType) {
        pay(payInfo, callback);
    }

    private static void pay(VivoPayInfo payInfo, final VivoPayCallback callback) {
        final int code = openId == null ? -1 : payResult;
        final OrderResultInfo info = new OrderResultInfo(payInfo.getCpOrderNo(),
                code == 0 ? UUID.randomUUID().toString().replace("-", "") : "");
        if (code == 0) {
            synchronized (unfinishedOrders) {
                unfinishedOrders.add(info);
            }
        }
        main.post(() -> callback.onVivoPayResult(code, info));
    }

    public static void registerMissOrderEventHandler(Context context, MissOrderEventHandler handler) {
        missOrderHandler = handler;
    }

    /** Hands the paid, unfinished orders with this number (all of them for an empty one) to the handler. */
    public static void queryMissOrderResult(String cpOrderNumber) {
        final List<OrderResultInfo> found = new ArrayList<>();
        synchronized (unfinishedOrders) {
            for (OrderResultInfo info : unfinishedOrders) {
                if (cpOrderNumber == null || cpOrderNumber.isEmpty()
                        || cpOrderNumber.equals(info.getCpOrderNumber())) {
                    found.add(info);
                }
            }
        }
        final MissOrderEventHandler handler = missOrderHandler;
        if (handler != null) {
            main.post(() -> handler.process(found));
        }
    }

    public static void reportOrderComplete(String transNo, boolean isSuccess) {
        if (!isSuccess) {
            return;
        }
        synchronized (unfinishedOrders) {
            unfinishedOrders.removeIf(info -> info.getTransNo().equals(transNo));
        }
    }

    public static void reportRoleInfo(VivoRoleInfo roleInfo) {
        reportedRoleInfo = roleInfo;
    }

    public static void reportLoginResult(Context context, String code, String reason) {
        reportedLoginResult = code + ":" + reason;
    }
}
