/*
 * Tests pay through SSPPay against the local backend server: the cashier WebDialog, links to pay
 * apps, orders marked paid on the server, order polling after the dialog closes, the JavaScript
 * cancel call, and the argument and real-name checks that stop an order. login() first creates the
 * account and verifies its real name directly over HTTP, then starts the SDK and logs in through
 * the dialog. payToCashier places a fixed order and stores the WebView and the server's order
 * number in fields that later steps read.
 */
package com.valvobex;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.valvobex.center.widget.NormalDialog;
import com.valvobex.center.widget.RealNameDialog;
import com.valvobex.psdk.SSPPay;
import com.valvobex.psdk.SSPUser;
import com.valvobex.psdk.bean.Payment;
import com.valvobex.psdk.bean.RoleInfo;
import com.valvobex.psdk.task.OrderPollTask;
import com.valvobex.psdk.widget.CustomAlertDialog;
import com.valvobex.psdk.widget.WebDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

/** Pay in the mother package. */
public class PayTest extends SdkTestBase {

    /**
     * Both fields are set by payToCashier and overwritten on each call.
     */
    private WebView web;
    private String orderNo;

    @Test
    public void paidOrderReportsTheServersOrderNumber() throws Exception {
        login();
        WebDialog w = payToCashier();
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        assertEquals("g1", server.lastOrder().getString("orderId"));
        assertEquals(SSPUser.getInstance().getFToken(), server.lastOrder().getString("ftoken"));
        // A pay-app link is passed on as an external intent that carries the link as its data.
        String link = "weixin://wap/pay?orderNo=" + orderNo;
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse(link), app.getData());
        // The order is marked paid before the dialog closes, so the check on close reports 1000
        // with the server's order number.
        server.markPaid(orderNo);
        click(w, "ssp_web_dia_close");
        assertEquals("onPay 1000 " + orderNo, await("onPay"));
    }

    @Test
    public void badArgumentsAndNoRealNameCreateNoOrder() throws Exception {
        startSdk();
        // Before any login, pay is refused as not real-name verified.
        pay("s1", "g1", 600); // no account has logged in yet
        assertEquals("onPay 1001 user not real name", await("onPay"));
        passwordLogin("player01", "secret1");
        calls.clear();
        // Each bad argument gets its own 1001 message and stops before an order; the valid last
        // call still fails because player01 has no verified real name.
        SSPPay.getInstance().pay(null, new Payment());
        pay("", "g1", 600);
        pay("s1", "", 600);
        pay("s1", "g1", 0);
        pay("s1", "g1", 600);
        assertEquals(List.of("onPay 1001 pay params is null", "onPay 1001 player's server id or role id is empty",
                "onPay 1001 order id or product name is empty", "onPay 1001 order amount error!",
                "onPay 1001 user not real name"), calls);
        NormalDialog tip = awaitDialog(NormalDialog.class);
        assertEquals(string("ssc_pay_tip1"), ((TextView) view(tip, "tv_msg")).getText().toString());
        click(tip, "btn_right");
        // The real-name dialog opened from the pay tip hides its back button.
        assertEquals(View.GONE, view(awaitDialog(RealNameDialog.class), "title_left").getVisibility());
        // Idling lets any pending request finish before the test checks that no order reached the
        // server.
        idle();
        assertNull(server.lastOrder());
    }

    @Test
    public void unpaidCancelledAndRefusedOrdersFail() throws Exception {
        login();
        shadowOf(app).checkActivities(true); // no pay app installed: startActivity throws
        WebDialog w = payToCashier();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "alipays://platformapi/startapp?orderNo=" + orderNo);
        assertEquals("请先安装客户端后再支付！", ShadowToast.getTextOfLatestToast());
        long start = SystemClock.uptimeMillis();
        click(w, "ssp_web_dia_close");
        // Up to 500 rounds of 100 ms on the looper give OrderPollTask time to finish; the elapsed
        // time checked below shows every interval between polls ran before unpaid was reported.
        for (int i = 0; i < 500 && calls.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            idle();
        }
        assertEquals("onPay 1001 订单未支付", await("onPay"));
        assertTrue(SystemClock.uptimeMillis() - start >= (OrderPollTask.MAX_TIMES - 1) * OrderPollTask.INTERVAL);

        payToCashier();
        // The page's JavaScript bridge is registered under "android"; backGame is called by
        // reflection, as the page would call it, and reports a cancelled order.
        Object js = shadowOf(web).getJavascriptInterface("android");
        Method backGame = js.getClass().getMethod("backGame");
        backGame.setAccessible(true);
        backGame.invoke(js);
        assertEquals("onPay 1001 订单已取消", await("onPay"));

        calls.clear();
        // With a token the server rejects, pay fails; the same message goes to the game and
        // appears in an alert.
        SSPUser.getInstance().setFToken("bad");
        pay("s1", "g1", 600);
        assertEquals("onPay 1001 登录已失效，请重新登录", await("onPay"));
        AlertDialog refusal = awaitDialog(CustomAlertDialog.class);
        assertEquals("登录已失效，请重新登录", shadowOf(refusal).getMessage().toString());
    }

    /** Password login of an adult account, which gets its real name on the stand-in first. */
    private void login() throws Exception {
        // The birth date given to idCard makes the account an adult once its real name is
        // verified.
        String token = post("/user/s/u/login", "{uname:'player01',password:'secret1'}").getString("token");
        post("/user/s/u/idVerify", "{token:'" + token + "',realName:'张三',idCard:'" + idCard("19900101") + "'}");
        startSdk();
        passwordLogin("player01", "secret1");
    }

    private JSONObject post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        // The relaxed single-quoted literal is parsed by JSONObject, and toString writes it out
        // again as strict JSON for the request body.
        c.getOutputStream().write(new JSONObject(json).toString().getBytes(UTF_8));
        // Only the response's "data" object is returned.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), UTF_8)).getJSONObject("data");
    }

    private void pay(String serverId, String orderId, int price) {
        RoleInfo r = new RoleInfo();
        r.setServerId(serverId);
        r.setRoleId("r1");
        Payment p = new Payment();
        p.setOrderId(orderId);
        p.setProductName("60 gems");
        p.setProductPrice(price);
        SSPPay.getInstance().pay(r, p);
    }

    private WebDialog payToCashier() {
        calls.clear();
        pay("s1", "g1", 600);
        WebDialog w = awaitDialog(WebDialog.class);
        web = (WebView) ((ViewGroup) view(w, "ssp_web_dia_container")).getChildAt(0);
        // The order number is read from the query of the cashier url the WebView loaded.
        orderNo = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("orderNo");
        return w;
    }
}
