/*
 * Tests walk the login centre's dialogs by clicking views found by resource name: SMS and password
 * login, the saved-account list, auto-login with a stored token, logout and switch, and login
 * before init has succeeded. Each test starts the SDK and then calls login(), which moves the
 * Robolectric clock forward and clears the recorded callbacks before SSPUser.login. This keeps the
 * frequency rule from refusing the call and lets await see only the new callbacks. smsLogin
 * requests a code, reads the code the server issued for that phone, and returns the token taken
 * from the onLogin callback. Within a test, state carries over through DBHelper's saved users.
 */
package com.valvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valvobex.center.bean.UserBean;
import com.valvobex.center.controller.DBHelper;
import com.valvobex.center.widget.AccountsDialog;
import com.valvobex.center.widget.ForgetPwdDialog;
import com.valvobex.center.widget.MainLoginDialog;
import com.valvobex.center.widget.NormalDialog;
import com.valvobex.center.widget.ProtocolDialog;
import com.valvobex.psdk.SSPUser;
import com.valvobex.stub.BackendServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** The mother package's login centre. The SDK runs on Robolectric's clock. */
public class LoginTest extends SdkTestBase {

    /**
     * Two phone numbers in the accepted format; the first test also types a ten-digit number
     * starting with 2, which the phone check rejects.
     */
    private static final String A = "13800000001", B = "13800000002";

    /** The login rule refuses a second call within 3 s; a user takes longer than that. */
    private void login() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        // Clearing here keeps await from matching an onLogin left over from an earlier login in
        // the same test.
        calls.clear();
        SSPUser.getInstance().login();
    }

    /** Sends a code to phone in d, types it and logs in, agreeing to the protocol for a new number. */
    private String smsLogin(MainLoginDialog d, String phone, boolean isNew) {
        type(d, "et_phone", phone);
        click(d, "tv_vcode");
        // The success toast is awaited before the code is read, so the server has issued it by the
        // time lastCode is called.
        toast(string("ssc_send_success"));
        type(d, "et_vcode", server.lastCode(phone));
        click(d, "btn_login");
        if (isNew) {
            ProtocolDialog p = awaitDialog(ProtocolDialog.class);
            // A new number must accept the protocol before any callback reaches the game, so calls
            // must still be empty at this point.
            assertTrue(calls.isEmpty());
            click(p, "btn_agree");
        }
        // substring(13) removes "onLogin 1000 " (7 + 1 + 4 + 1 characters), which leaves only the
        // token.
        return await("onLogin 1000").substring(13);
    }

    /**
     * The decor child count shows the floating ball being added after login and removed after
     * logout.
     */
    private int decorViews() {
        return ((ViewGroup) activity.getWindow().getDecorView()).getChildCount();
    }

    @Test
    public void smsLoginRegistersANewNumber() {
        startSdk();
        int views = decorViews();
        login();
        MainLoginDialog d = awaitDialog(MainLoginDialog.class);
        assertEquals(View.VISIBLE, view(d, "ll_code_login").getVisibility());
        // This second call comes less than 3 s after login(), so it is refused with 1001 while the
        // dialog stays open.
        SSPUser.getInstance().login();
        assertEquals("onLogin 1001 frequently call login!", await("onLogin"));
        calls.clear();
        // An empty phone field is refused first, then a malformed number on the code request, then
        // a valid number with no code typed.
        click(d, "btn_login");
        toast(string("ssc_hint_phone"));
        type(d, "et_phone", "2380000000");
        click(d, "tv_vcode");
        toast(string("ssc_phone_error"));
        type(d, "et_phone", A);
        click(d, "btn_login");
        toast(string("ssc_hint_num"));

        String ftoken = smsLogin(d, A, true);
        assertEquals(ftoken, SSPUser.getInstance().getFToken());
        UserBean user = DBHelper.getInstance().getLastLoginUser();
        assertEquals(A, user.getPhone());
        // The token stored in the database is not the one handed to the game.
        assertNotEquals(user.getToken(), ftoken);
        assertFalse(view(d, "tv_vcode").isEnabled());
        // While the resend countdown runs, the code button is disabled and its text ends in "s".
        assertTrue(text(d, "tv_vcode").endsWith("s"));
        assertEquals(String.format(string("ssc_welcome_back"), A), ShadowToast.getTextOfLatestToast());
        assertEquals(views + 1, decorViews());
        // Idling the main looper past 60 s ends the countdown, and the button is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(view(d, "tv_vcode").isEnabled());
    }

    @Test
    public void passwordLoginMakesTheAccountThenChecksThePassword() {
        startSdk();
        login();
        MainLoginDialog d = awaitDialog(MainLoginDialog.class);
        click(d, "tv_left");
        assertEquals(View.VISIBLE, view(d, "ll_pwd_login").getVisibility());
        EditText pwd = (EditText) view(d, "et_pwd");
        // Toggling once makes the password visible; toggling again restores the exact
        // class-and-password input type.
        click(d, "iv_show_pwd");
        assertTrue((pwd.getInputType() & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) != 0);
        click(d, "iv_show_pwd");
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, pwd.getInputType());
        // A three-letter name and a three-digit password are each refused before any request,
        // while player1 with secret1 passes.
        type(d, "et_name", "abc");
        type(d, "et_pwd", "secret1");
        click(d, "btn_login");
        toast(string("ssc_uname_short"));
        type(d, "et_name", "player1");
        type(d, "et_pwd", "123");
        click(d, "btn_login");
        toast(string("ssc_pwd_short"));
        type(d, "et_pwd", "secret1");
        click(d, "btn_login");
        await("onLogin 1000");
        assertEquals("player1", DBHelper.getInstance().getLastLoginUser().getUName());
        awaitDialog(NormalDialog.class);

        SSPUser.getInstance().logout();
        login();
        // Once an account is saved, login shows AccountsDialog first, and tv_other_user leads to
        // the main login dialog.
        click(awaitDialog(AccountsDialog.class), "tv_other_user");
        d = awaitDialog(MainLoginDialog.class);
        click(d, "tv_left");
        type(d, "et_name", "player1");
        type(d, "et_pwd", "secret2");
        click(d, "btn_login");
        // The server's error message for a wrong password comes back as a toast.
        toast("账号或密码错误");
        click(d, "tv_right");
        ForgetPwdDialog f = awaitDialog(ForgetPwdDialog.class);
        assertEquals(String.format(string("ssc_customer_qq"), BackendServer.CUSTOMER_QQ), text(f, "tv_customer_qq"));
        // Neither the failed login nor the forgot-password dialog sends a callback to the game.
        assertTrue(calls.isEmpty());
    }

    @Test
    public void accountListPicksAddsAndDeletesAccounts() {
        startSdk();
        login();
        smsLogin(awaitDialog(MainLoginDialog.class), A, true);
        SSPUser.getInstance().logout();
        login();
        click(awaitDialog(AccountsDialog.class), "tv_other_user");
        MainLoginDialog d = awaitDialog(MainLoginDialog.class);
        // A main login dialog opened from the account list shows title_left, which leads back to
        // the list.
        assertEquals(View.VISIBLE, view(d, "title_left").getVisibility());
        click(d, "title_left");
        click(awaitDialog(AccountsDialog.class), "tv_other_user");
        smsLogin(awaitDialog(MainLoginDialog.class), B, true);
        SSPUser.getInstance().logout();
        // Five minutes on the clock make the list show a relative last-login time for B, the most
        // recent account, which is shown at the top.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        login();
        AccountsDialog list = awaitDialog(AccountsDialog.class);
        assertEquals(B, text(list, "tv_uname"));
        assertEquals("5分钟前登录", text(list, "tv_time"));
        click(list, "rl_show_list");
        // Row 1 holds A because B, logged in last, comes first; clicking it selects A for the
        // login button.
        View row = row(list, 1);
        assertEquals(A, ((TextView) row.findViewById(view(list, "tv_uname").getId())).getText().toString());
        assertTrue(row.performClick());
        assertEquals(A, text(list, "tv_uname"));
        click(list, "btn_login");
        await("onLogin 1000");
        assertEquals(A, DBHelper.getInstance().getLastLoginUser().getPhone());

        SSPUser.getInstance().logout();
        login();
        list = awaitDialog(AccountsDialog.class);
        click(list, "rl_show_list");
        click(list, "ll_del_user");
        // Two saved users are deleted one by one from row 0, each confirmed with btn_right, until
        // none remain; then the tip toast appears and the main login dialog opens.
        for (int i = 2; i > 0; i--) {
            assertTrue(row(list, 0).findViewById(view(list, "iv_del").getId()).performClick());
            click(awaitDialog(NormalDialog.class), "btn_right");
            assertEquals(i - 1, DBHelper.getInstance().getAllUsers().size());
        }
        toast(string("ssc_del_users_tip"));
        awaitDialog(MainLoginDialog.class);
    }

    private String text(Dialog d, String idName) {
        return ((TextView) view(d, idName)).getText().toString();
    }

    private View row(AccountsDialog list, int i) {
        // Idling first lets the ListView lay out its rows, because getChildAt finds no rows before
        // layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((ListView) view(list, "lv_users")).getChildAt(i);
    }

    @Test
    public void autoLoginUsesTheStoredTokenAndFallsBackWhenRejected() throws Exception {
        startSdk();
        login();
        smsLogin(awaitDialog(MainLoginDialog.class), A, true);
        // Counting the dialogs shown so far lets the loop check only the dialogs that auto-login
        // added.
        int before = ShadowDialog.getShownDialogs().size();
        login();
        assertEquals(await("onLogin 1000").substring(13), SSPUser.getInstance().getFToken());
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertTrue(shown.size() > before);
        for (Dialog d : shown.subList(before, shown.size())) {
            assertFalse(d instanceof MainLoginDialog || d instanceof AccountsDialog);
        }
        // The game starts again; the stand-in has forgotten the token.
        resetSdk();
        calls.clear();
        startSdk();
        login();
        toast("登录已过期，请重新登录");
        awaitDialog(MainLoginDialog.class);
        // An expired token sends the player back to the login dialog without any callback to the
        // game.
        assertTrue(calls.isEmpty());
    }

    @Test
    public void logoutAndSwitchEndTheSession() {
        startSdk();
        int views = decorViews();
        login();
        smsLogin(awaitDialog(MainLoginDialog.class), A, true);
        SSPUser.getInstance().logout();
        // Logout reports 1000, drops the token and removes the ball from the decor view.
        assertEquals("onLogout 1000", await("onLogout"));
        assertNull(SSPUser.getInstance().getFToken());
        assertEquals(views, decorViews());
        login();
        click(awaitDialog(AccountsDialog.class), "tv_other_user");
        // A has already accepted the protocol, so no protocol dialog is expected this time.
        smsLogin(awaitDialog(MainLoginDialog.class), A, false);
        SSPUser.getInstance().switchLogin();
        assertEquals("onLogout 1000", await("onLogout"));
        assertNull(SSPUser.getInstance().getFToken());
        assertEquals(views, decorViews());
    }

    @Test
    public void loginBeforeInitSucceededIsRefused() {
        // With an unreachable server url, init does not succeed and login is refused.
        setMeta("SS_SERVER_URL", "http://127.0.0.1:1");
        startSdk();
        login();
        assertEquals("onLogin 1001 not init success!", await("onLogin"));
    }
}
