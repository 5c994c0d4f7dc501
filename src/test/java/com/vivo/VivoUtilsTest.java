/*
 * Exercises VivoUtils, the calls the scripts make into vivo sign-in, billing, real-name lookup,
 * role and login reports, the exit prompt and order signing, with the SDKs replaced by stubs.
 * Every test starts the SDK first. Answers come back through script functions made by newFunc and
 * read with lua, which gives every value a function has received so far. Sign-in state carries
 * across calls within a test, so pay and real-name lookups answer differently before and after
 * login(), and the missed-order test depends on the order of its calls.
 */
package com.vivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanroro.glzp.vivo.App;
import com.lanroro.glzp.vivo.ShellTestBase;
import com.vivo.bean.OrderBean;
import com.vivo.bean.RoleInfoBean;
import com.vivo.util.VivoUnionHelper;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VivoUtilsTest extends ShellTestBase {
    /**
     * A pay request template: %s fills cpOrderNumber and %d payType, so String.format(ORDER, "c1",
     * 0) orders 600 of gems as c1 with payType 0. extInfo is itself a JSON string, escaped inside
     * the outer one.
     */
    private static final String ORDER = "{\"productName\":\"gems\",\"orderAmount\":\"600\",\"cpOrderNumber\":\"%s\","
            + "\"payType\":%d,\"extInfo\":\"{\\\"gold\\\":\\\"5\\\",\\\"level\\\":\\\"3\\\",\\\"userId\\\":\\\"u1\\\"}\"}";

    @Before
    public void startSdk() {
        App.initSdk();
    }

    private static JSONObject login() throws Exception {
        int func = newFunc();
        VivoUtils.login("{}", func);
        List<String> got = lua(func);
        // Sign-in answers exactly once, with a JSON object the tests read openID and authtoken
        // from.
        assertEquals(1, got.size());
        return new JSONObject(got.get(0));
    }

    @Test
    public void startRegistersTheSdkParts() {
        // The ad SDK's start, Bugly and the voice wrapper ran; sign-in answers through the
        // registered account callback.
        assertTrue(ShadowLog.getLogsForTag("SDKInit").stream().anyMatch(l -> l.msg.equals("suceess")));
        // The CrashReport stub logs under this tag when initCrashReport runs, so any entry shows
        // Bugly was started.
        assertTrue(ShadowLog.getLogsForTag("CrashReport").size() > 0);
    }

    @Test
    public void loginOnceUnlessForced() throws Exception {
        JSONObject first = login();
        assertTrue(first.getString("openID").length() > 0);
        assertTrue(first.getString("authtoken").length() > 0);

        // Signed in already: the scripts get the same sign-in again, with no new one.
        int again = newFunc();
        VivoUtils.login("{}", again);
        assertEquals(first.toString(), lua(again).get(0));

        int forced = newFunc();
        // forceLogin "1" signs in anew, yet the same account still gives the same openID.
        VivoUtils.login("{\"forceLogin\":\"1\"}", forced);
        JSONObject second = new JSONObject(lua(forced).get(0));
        assertEquals(first.getString("openID"), second.getString("openID"));
    }

    @Test
    public void payNeedsSignInAndAnswersUnpaid() throws Exception {
        int orders = newFunc();
        // Before any sign-in, pay stops at a toast asking for vivo sign-in, and the order goes
        // nowhere.
        VivoUtils.pay(String.format(ORDER, "c1", 0), orders);
        assertEquals("请先登录vivo帐号", ShadowToast.getTextOfLatestToast());

        login();
        VivoUtils.pay(String.format(ORDER, "c1", 0), orders);
        lua(orders);
        // With no pay result set, the pay ends in the cancelled toast and the order function
        // receives nothing.
        assertEquals("取消支付", ShadowToast.getTextOfLatestToast());
        assertTrue(lua(orders).isEmpty());
    }

    @Test
    public void paidOrderReachesScriptsAndMissedOrdersFollow() throws Exception {
        login();
        // Pay result 0 makes payment succeed for the rest of this test.
        VivoUnionHelper.setPayResult(0);
        int orders = newFunc();
        VivoUtils.pay(String.format(ORDER, "c2", 1), orders);
        assertEquals(0, lua(orders).size());   // the order function is set by queryMissOrder
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());

        // The c2 order paid just before is reported as missed, marked isReOrder true, and is the
        // function's first value.
        VivoUtils.queryMissOrder("c2", orders);
        JSONObject missed = new JSONObject(lua(orders).get(0));
        assertEquals("c2", missed.getString("cpOrderNumber"));
        assertTrue(missed.getBoolean("isReOrder"));

        VivoUtils.pay(String.format(ORDER, "c3", 0), orders);
        // Index 1: c3 follows the missed c2, and as a direct payment it has isReOrder false.
        JSONObject paid = new JSONObject(lua(orders).get(1));
        assertEquals("c3", paid.getString("cpOrderNumber"));
        assertEquals(false, paid.getBoolean("isReOrder"));

        // Once reported complete, an order is no longer missed: an empty list reaches nobody.
        VivoUtils.reportOrderComplete(missed.getString("transNo"), true);
        VivoUtils.queryMissOrder("c2", orders);
        assertEquals(2, lua(orders).size());
    }

    @Test
    public void roleAndLoginResultAreReported() {
        VivoUtils.reportRoleInfo("{\"userId\":\"u1\",\"level\":\"3\",\"nickName\":\"n\","
                + "\"serviceAreaID\":\"s1\",\"serviceAreaName\":\"one\"}");
        // The role's userId is sent as the VivoRoleInfo roleId.
        assertTrue(VivoUnionHelper.reportedRoleInfo.toString().contains("roleId=u1"));
        VivoUtils.reportLoginResult("{\"code\":\"0\",\"reason\":\"ok\"}");
        // The login result is code and reason joined by a colon.
        assertEquals("0:ok", VivoUnionHelper.reportedLoginResult);
    }

    @Test
    public void realNameInfoNeedsSignIn() throws Exception {
        int before = newFunc();
        VivoUtils.getRealNameInfo(before);
        // Before sign-in the answer holds only result 0.
        assertEquals("[{\"result\":0}]", lua(before).toString());

        login();
        int after = newFunc();
        VivoUtils.getRealNameInfo(after);
        JSONObject info = new JSONObject(lua(after).get(0));
        assertEquals(1, info.getInt("result"));
        // After sign-in the result is 1 and, in this setup, the age is 0.
        assertEquals(0, info.getInt("age"));
    }

    @Test
    public void exitPromptGivesOneOfTwoFunctions() throws Exception {
        int confirm = newFunc();
        int cancel = newFunc();
        // The prompt may not be up when exit returns, so the loop checks for a dialog up to 100
        // times, 10 ms apart, about one second in all, reading the confirm function each round. If
        // none appears, dialog stays null and the click fails with a NullPointerException.
        VivoUtils.exit(confirm, cancel);
        AlertDialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            lua(confirm);
            dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            Thread.sleep(10);
        }
        // The negative button means cancel: only the cancel function is called, and only once.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(1, lua(cancel).size());
        assertTrue(lua(confirm).isEmpty());
    }

    @Test
    public void signatureCoversTheOrder() {
        RoleInfoBean role = new RoleInfoBean("5", "v", "3", "p", "u1", "n", "s");
        String sign = VivoSign.getSignature(new OrderBean("c1", "x", "", "600", "gems", "", role, "", "", "a"));
        // The signature is 32 lowercase hex digits.
        assertTrue(sign.matches("[0-9a-f]{32}"));
        assertEquals(sign, VivoSign.getSignature(new OrderBean("c1", "x", "", "600", "gems", "", role, "", "", "a")));
        // Only the fourth argument differs, 600 against 601, and the signature changes, so that
        // value is covered.
        assertNotEquals(sign, VivoSign.getSignature(new OrderBean("c1", "x", "", "601", "gems", "", role, "", "", "a")));
    }
}
