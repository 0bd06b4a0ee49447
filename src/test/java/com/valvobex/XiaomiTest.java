package com.valvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valvobex.center.bean.UserBean;
import com.valvobex.center.controller.DBHelper;
import com.valvobex.center.widget.MainLoginDialog;
import com.valvobex.psdk.SSPPay;
import com.valvobex.psdk.SSPSDK;
import com.valvobex.psdk.SSPUser;
import com.valvobex.psdk.bean.Payment;
import com.valvobex.psdk.bean.RoleInfo;
import com.valvobex.utils.SDKUtils;
import com.valvobex.utils.http.CommonHttpTask;
import com.xiaomi.gamecenter.sdk.LoginValidateServer;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.RoleData;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.zenlara.xiaomi.SignUtil;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The Xiaomi channel package and the channel switch. */
public class XiaomiTest extends SdkTestBase {

    /**
     * A fresh folder for each test, so each test's plugin zip is removed once that test ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Packs the channel's plugin file (plus extra dev info) as an asset, sets its meta-data, starts. */
    private void startChannel(String extra) throws Exception {
        File zip = tmp.newFile();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            // The entry sits under assets/, so once the zip is added as an asset path the app sees
            // it as the asset ssp_plugin_config.properties.
            z.putNextEntry(new ZipEntry("assets/ssp_plugin_config.properties"));
            z.write(("1=com.zenlara.xiaomi.XiaomiUser\n2=com.zenlara.xiaomi.XiaomiPay\nAppId=2882303761517000000\n"
                    + "AppKey=5000000000000\nSDK_ID=1003\nSDK_VERSION=3.2.1\n" + extra).getBytes());
        }
        // Added before startSdk, so the properties file is present when the SDK starts.
        app.getAssets().addAssetPath(zip.getPath());
        setMeta("SSP_PLUGIN_PROXY_APP", "com.zenlara.xiaomi.MiApplication");
        setMeta("MiSecret", "secret");
        startSdk();
    }

    /**
     * Most of these fields are asserted later, either on the Xiaomi role data (level, role and
     * zone) or on the buy info's extra data (roleId, lv, partyName).
     */
    private static RoleInfo role() {
        RoleInfo r = new RoleInfo();
        r.setDataType(3);
        r.setServerId("s1");
        r.setServerName("一区");
        r.setRoleId("r1");
        r.setRoleName("剑客");
        r.setRoleLevel(12);
        r.setVipLevel(2);
        r.setBalance("30");
        r.setPartyName("青云");
        return r;
    }

    /**
     * A productPrice of 600 is expected as MiBuyInfo amount 6, so the price reaches Xiaomi divided
     * by 100.
     */
    private static Payment payment() {
        Payment p = new Payment();
        p.setOrderId("cp1");
        p.setProductId("gem60");
        p.setProductName("60宝石");
        p.setProductPrice(600);
        return p;
    }

    @Test
    public void channelStartsLogsInThroughMiAndReportsRoleLogoutAndExit() throws Exception {
        startChannel("");
        assertEquals("[onInit 1000]", calls.toString());
        assertEquals("5000000000000", MiCommplatform.getAppInfo().getAppKey());
        assertEquals(1003, SSPSDK.getInstance().getSDKType());

        SSPUser.getInstance().login();
        // The callback reads "onLogin 1000 " followed by the ftoken; that prefix is 13 characters,
        // so substring(13) leaves only the token.
        String ftoken = await("onLogin 1000 ").substring(13);
        assertEquals(ftoken, SSPUser.getInstance().getFToken());
        // Fusion version 2 (even): the reply's own account is kept as a third-party account.
        UserBean third = DBHelper.getInstance().getLastLoginUser();
        assertTrue(third.isThird() && third.getUName().startsWith("mi_") && !third.getToken().isEmpty());

        SSPUser.getInstance().submitExtraData(role());
        RoleData rd = MiCommplatform.getLastRoleData();
        // Xiaomi role data carries the level as a string and takes the SDK's server ID and name as
        // its zone.
        assertEquals(Arrays.asList("12", "r1", "剑客", "s1", "一区"),
                Arrays.asList(rd.getLevel(), rd.getRoleId(), rd.getRoleName(), rd.getZoneId(), rd.getZoneName()));
        // The role report reaches the backend asynchronously, so the test polls until it has been
        // recorded.
        until(() -> server.roleReports().size() == 1);
        JSONObject report = server.roleReports().get(0);
        assertEquals(ftoken + " r1", report.getString("ftoken") + " " + report.getString("roleId"));

        SSPUser.getInstance().logout();
        SSPUser.getInstance().switchLogin();
        assertTrue(SSPUser.getInstance().hasExitUI());
        SSPUser.getInstance().exit();
        idle();
        // Logout and switchLogin each give onLogout 1000, and exit gives onExit once the looper is
        // idled; subList(2, ...) skips onInit and onLogin.
        assertEquals("[onLogout 1000, onLogout 1000, onExit 1000]", calls.subList(2, calls.size()).toString());
    }

    @Test
    public void channelPayGoesThroughMiUniPayInYuan() throws Exception {
        startChannel("");
        SSPUser.getInstance().login();
        await("onLogin 1000");
        SSPPay.getInstance().pay(role(), payment());
        // The first pay, made before any setPayResult call, ends in onPay 1001 carrying the Mi
        // code -18003, yet the order was still created and handed to Xiaomi.
        assertEquals("onPay 1001 pay fail -18003", await("onPay"));
        MiBuyInfo buy = MiCommplatform.getLastBuyInfo();
        assertEquals("gem60", server.lastOrder().getString("productId"));
        assertTrue(buy.getCpOrderId().startsWith("SS"));
        assertEquals(6, buy.getAmount());
        assertEquals("r1 12 青云", buy.getExtraInfo().getString("roleId") + " " + buy.getExtraInfo().getInt("lv")
                + " " + buy.getExtraInfo().getString("partyName"));

        // Clearing calls lets await match only the second pay's callback.
        calls.clear();
        MiCommplatform.setPayResult(0);
        SSPPay.getInstance().pay(role(), payment());
        String paid = await("onPay");
        // With pay result 0 the same pay succeeds, and onPay carries the order number that was
        // sent to Xiaomi.
        assertEquals("onPay 1000 " + MiCommplatform.getLastBuyInfo().getCpOrderId(), paid);
    }

    @Test
    public void oddFusionVersionSwitchesLoginToTheCentreUnlessNoSwitch() throws Exception {
        // Set before start, so the fusion init reply already carries the odd version.
        server.setFusionVersion(3);
        startChannel("");
        // SSCUser(1) starts the centre (contacts saved) but keeps its init from the game.
        until(() -> !SDKUtils.getSP(app, "customerQQ", "").isEmpty());
        SSPUser.getInstance().login();
        // Login opens the centre's MainLoginDialog instead of going to Xiaomi, so no onLogin has
        // been recorded yet.
        awaitDialog(MainLoginDialog.class);
        assertEquals("[onInit 1000]", calls.toString());

        resetSdk();
        // Set again after resetSdk, so the second start also sees version 3.
        server.setFusionVersion(3);
        calls.clear();
        // NO_SWITCH=1 in the plugin file keeps login with the channel despite the odd version.
        startChannel("NO_SWITCH=1\n");
        // Runs the main looper repeatedly so queued start-up work settles before login is called.
        for (int i = 0; i < 30; i++) {
            idle();
        }
        SSPUser.getInstance().login();
        await("onLogin 1000");
    }

    private static LoginValidateServer loginValidate;

    @Test
    public void ageQueryAsksXiaomiLoginValidationWithTheSignedSession() throws Exception {
        if (loginValidate == null) {
            // Uses the same secret as the MiSecret meta-data and expects the javax.net.ssl trust
            // store properties to be set.
            loginValidate = LoginValidateServer.start(443, "secret", new File(System.getProperty("javax.net.ssl.trustStore")),
                    System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
        }
        startChannel("");
        SSPUser.getInstance().login();
        await("onLogin 1000");
        // Gives the uid of the account last logged in through the Mi imitation an age of 16, which
        // the query should then report.
        MiCommplatform.setAge(MiCommplatform.getLastAccount().getUid(), 16);
        SSPUser.getInstance().queryAntiAddiction();
        assertEquals("onAntiAddiction 16", await("onAntiAddiction"));

        calls.clear();
        // A different secret makes the signed session fail validation, and the query then reports
        // age 0 instead of 16.
        setMeta("MiSecret", "not-the-secret");
        SSPUser.getInstance().queryAntiAddiction();
        assertEquals("onAntiAddiction 0", await("onAntiAddiction"));
    }

    @Test
    public void xiaomiLoginCodesMapToLoginFailures() throws Exception {
        startChannel("");
        // Four codes are tried but only three onLogin callbacks are expected, so one of them ends
        // without a callback; -102 is the only code echoed in its message.
        for (int code : new int[]{-12, -102, -18006, 5}) {
            MiCommplatform.setLoginResult(code);
            SSPUser.getInstance().login();
        }
        // One idle after all four logins lets every queued callback run before the check.
        idle();
        assertEquals("[onInit 1000, onLogin 1001 login cancel, onLogin 1001 login fail -102, onLogin 1001 login fail]",
                calls.toString());
    }

    @Test
    public void signUtilAndCommonHttpTaskEnds() throws Exception {
        // A reverse-ordered map, so getSortQueryString must sort the keys itself: the expected
        // string is ascending (appId, session, uid), with "a b&" left unencoded.
        Map<String, Object> params = new TreeMap<>((a, b) -> b.compareTo(a));
        params.put("appId", "288");
        params.put("uid", "42");
        params.put("session", "a b&");
        assertEquals("appId=288&session=a b&&uid=42", SignUtil.getSortQueryString(params));
        // RFC 2202 test case 2.
        assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
                SignUtil.hmacSHA1Encrypt("what do ya want for nothing?", "Jefe"));
        // A null key gives an empty string instead of a signature.
        assertEquals("", SignUtil.hmacSHA1Encrypt("x", null));

        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes the request body back, with 200 on /ok and 500 on any other path.
        echo.createContext("/", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/ok") ? 200 : 500, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        echo.start();
        List<String> got = new ArrayList<>();
        CommonHttpTask.CommonHttpListener listener = new CommonHttpTask.CommonHttpListener() {
            public void onSuccess(String body) { got.add(body); }
            public void onFail() { got.add("fail"); }
        };
        String base = "http://127.0.0.1:" + echo.getAddress().getPort();
        // Three posts: one success, one HTTP 500 and one to a port with nothing listening; both
        // failures are expected to reach onFail.
        new CommonHttpTask().httpPost(base + "/ok", CommonHttpTask.map2form(params), null, listener);
        new CommonHttpTask().httpPost(base + "/bad", "a=1", null, listener);
        new CommonHttpTask().httpPost("http://127.0.0.1:1/", "a=1", null, listener);
        // The posts complete asynchronously, so the test waits until all three results are in.
        until(() -> got.size() == 3);
        echo.stop(0);
        // Sorted because the completion order varies; "fail" sorts before the echoed body.
        got.sort(null);
        // map2form keeps the map's reverse key order and URL-encodes values, so "a b&" becomes
        // a+b%26.
        assertEquals("[fail, fail, uid=42&session=a+b%26&appId=288]", got.toString());
    }
}
