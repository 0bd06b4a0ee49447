/*
 * Static wrappers for the account server calls. Each one builds an ArrayMap of form fields and
 * posts it through a new HttpTask to a relative path, passing the caller's HttpListener unchanged,
 * so results arrive in its onResponse or onFailed. Calls tied to a user action also hand HttpTask
 * a non-cancelable BaseDialog built on the loading layout, while init and sendVCode pass none.
 */
package com.valvobex.center.controller;

import android.content.Context;
import android.util.ArrayMap;

import com.valvobex.center.widget.BaseDialog;
import com.valvobex.utils.http.HttpListener;
import com.valvobex.utils.http.HttpTask;

public class UserAction {

    private static final String URL_CENTER_INIT = "/user/s/init";
    private static final String URL_CENTER_LOGIN = "/user/s/u/login";
    private static final String URL_CENTER_ISREGISTERED = "/user/s/u/isRegistered";
    private static final String URL_CENTER_PLOGIN = "/user/s/u/vcodeLogin";
    private static final String URL_CENTER_BIND = "/user/s/u/bindPhone";
    private static final String URL_CENTER_TOKEN = "/user/s/u/tokenLogin";
    private static final String URL_CENTER_VCODE = "/user/s/u/sendVCode";
    private static final String URL_CENTER_IDCARD = "/user/s/u/idVerify";

    /** 初始化接口调用服务器
     */
    public static void init(Context cxt, HttpListener listener) {
        // Sends no parameters and no loading dialog.
        new HttpTask(cxt).doPost(URL_CENTER_INIT, null, listener, 1, null);
    }

    /** 从网络进行账号验证
     */
    public static void token(Context cxt, String token, HttpListener listener) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("token", token);
        // Renews a session from a saved token; LoginController.login and the account picker pass
        // the reply of this call to loginSuccess.
        new HttpTask(cxt).doPost(URL_CENTER_TOKEN, params, listener, 1, new BaseDialog(cxt, false));
    }

    /** 手机：查询该手机号注册状态
     * @param phone  手机号码
     */
    public static void query(Context cxt, String phone, String vcode, HttpListener listener) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("phone", phone);
        params.put("vcode", vcode);
        // Posts both the phone and the verification code with the registration query.
        new HttpTask(cxt).doPost(URL_CENTER_ISREGISTERED, params, listener, 1, new BaseDialog(cxt, false));
    }

    /** 手机：智能登录（短信登录）
     */
    public static void smsLogin(Context cxt, String phone, String vcode, HttpListener listener) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("phone", phone);
        params.put("vcode", vcode);
        // Uses the same phone and vcode fields as query but a different path.
        new HttpTask(cxt).doPost(URL_CENTER_PLOGIN, params, listener, 1, new BaseDialog(cxt, false));
    }

    /** 账号密码登录
     */
    public static void login(Context cxt, String uname, String pwd, HttpListener listener) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("uname", uname);
        params.put("password", pwd);
        // The password is posted as entered, under the field name password.
        new HttpTask(cxt).doPost(URL_CENTER_LOGIN, params, listener, 1, new BaseDialog(cxt, false));
    }

    /** 手机：获取验证码
     */
    public static void sendVCode(Context cxt, int type, String phone, HttpListener listener) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        // type is posted as an Integer and phone as a String; no loading dialog is passed, so the
        // caller's own screen stays in front.
        params.put("type", type);
        params.put("phone", phone);
        new HttpTask(cxt).doPost(URL_CENTER_VCODE, params, listener, 1, null);
    }

    /** 手机：绑定手机号
     */
    public static void bind(Context cxt, String token, String phone, String vcode, HttpListener listener) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        // The token ties the bind request to the account of the current session.
        params.put("token", token);
        params.put("phone", phone);
        params.put("vcode", vcode);
        new HttpTask(cxt).doPost(URL_CENTER_BIND, params, listener, 1, new BaseDialog(cxt, false));
    }

    /** 实名制
     */
    public static void idVerify(Context cxt, String token, String realName, String idCard, HttpListener listener) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("token", token);
        // Real name and ID number go out with the session token so that the server can attach them
        // to that account.
        params.put("realName", realName);
        params.put("idCard", idCard);
        new HttpTask(cxt).doPost(URL_CENTER_IDCARD, params, listener, 1, new BaseDialog(cxt, false));
    }
}
