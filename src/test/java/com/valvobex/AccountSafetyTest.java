/*
 * Drives the SDK centre's safety flow end to end: phone binding after login, the real-name dialog,
 * guest and minor play-time countdowns, and the pure checks behind them. Time moves in two ways:
 * ShadowSystemClock for wall-clock reads, and idling the main looper for posted countdowns.
 * Helpers wrap the repeated dialog steps.
 */
package com.valvobex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.valvobex.center.bean.UserBean;
import com.valvobex.center.controller.*;
import com.valvobex.center.widget.*;
import com.valvobex.psdk.*;
import com.valvobex.psdk.bean.*;
import com.valvobex.utils.*;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.*;

/** Phone binding, real-name check, play-time limits. */
public class AccountSafetyTest extends SdkTestBase {

    /**
     * BAD is ADULT with its check character changed; testing for a trailing 1 makes sure the
     * replacement differs.
     */
    static final String ADULT = idCard("19900101"), MINOR = idCard("20120101"),
            BAD = ADULT.substring(0, 17) + (ADULT.endsWith("1") ? "2" : "1");

    /** After a logout: the account list logs the last account in again. */
    void relogin() {
        calls.clear();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        SSPUser.getInstance().login();
        click(awaitDialog(AccountsDialog.class), "btn_login");
        await("onLogin 1000");
    }

    void verify(Dialog d, String name, String card) {
        type(d, "ssc_et_name", name);
        type(d, "ssc_et_id_num", card);
        click(d, "ssc_btn_id_bind");
    }

    /** The NormalDialog showing, with that message. */
    NormalDialog tip(String name) {
        NormalDialog d = awaitDialog(NormalDialog.class);
        // Matches the message text against the string resource, so a wrong dialog fails here
        // rather than at a later click.
        assertEquals(string(name), ((TextView) view(d, "tv_msg")).getText().toString());
        return d;
    }

    void minutes(int n) {
        // Runs the main looper's delayed tasks for n minutes, which is what fires the countdown
        // dialogs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(n));
    }

    UserBean saved() {
        return DBHelper.getInstance().getUserById(LoginController.getInstance().getCurrUser().getUId());
    }

    @Test
    public void bindsAPhone() {
        startSdk();
        passwordLogin("player07", "secret1");
        click(tip("ssc_bind_tip"), "btn_right");
        PhoneBindDialog d = awaitDialog(PhoneBindDialog.class);
        // A number starting with 2 fails the phone check and only shows an error toast.
        type(d, "et_phone", "2380000001");
        click(d, "btn_bind");
        toast(string("ssc_phone_error"));
        String phone = "13800000007";
        type(d, "et_phone", phone);
        click(d, "tv_vcode");
        toast(string("ssc_send_success"));
        minutes(1);
        // After a minute the code button offers to send again.
        assertEquals(string("ssc_send_again"), ((TextView) view(d, "tv_vcode")).getText().toString());
        type(d, "et_code", "0");
        click(d, "btn_bind");
        toast("验证码错误");
        // The code the stub server issued for this phone.
        type(d, "et_code", server.lastCode(phone));
        click(d, "btn_bind");
        toast(string("ssc_bind_success"));
        assertEquals(phone, saved().getPhone());
        // The real-name step follows; its back arrow logs out.
        click(awaitDialog(RealNameDialog.class), "title_left");
        await("onLogout 1000");
        relogin(); // no bind tip this time
        awaitDialog(RealNameDialog.class);
    }

    @Test
    public void realNameFromPayGivesTheAge() {
        startSdk();
        passwordLogin("player08", "secret1");
        // Back on the bind tip skips binding.
        tip("ssc_bind_tip").onBackPressed();
        RealNameDialog d = awaitDialog(RealNameDialog.class);
        verify(d, "Tom", ADULT);
        toast(string("ssc_real_name_hint"));
        verify(d, "张三", BAD);
        toast(string("ssc_id_card_hint"));
        click(d, "title_right");
        // Skipping the real-name step starts guest play, announced as 60 minutes remaining.
        toast(String.format(string("ssc_time_remaining"), 60));

        RoleInfo role = new RoleInfo();
        role.setServerId("s1");
        role.setRoleId("r1");
        Payment pay = new Payment();
        pay.setOrderId("o1");
        pay.setProductName("gems");
        pay.setProductPrice(600);
        SSPPay.getInstance().pay(role, pay);
        // Paying without a real name fails with 1001 and offers the real-name dialog.
        await("onPay 1001 user not real name");
        click(tip("ssc_pay_tip1"), "btn_right");
        verify(awaitDialog(RealNameDialog.class), "张三", ADULT);
        click(awaitDialog(NormalDialog.class), "btn_right");
        await("onAntiAddiction 36");
        // The age is stored on the user record as well as reported.
        assertEquals(36, saved().getAge());
        // The guest countdown was stopped: no time-over dialog an hour later.
        minutes(61);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void minorPlaysUntilTheDailyLimit() {
        startSdk();
        passwordLogin("player09", "secret1");
        click(tip("ssc_bind_tip"), "btn_left");
        click(awaitDialog(RealNameDialog.class), "title_right");
        minutes(60);
        // Sixty minutes of guest play end with the time-over tip, whose right button leads to
        // verification.
        click(tip("ssc_time_over_tip2"), "btn_right");
        verify(awaitDialog(RealNameDialog.class), "李四", MINOR);
        click(awaitDialog(NormalDialog.class), "btn_right");
        await("onAntiAddiction 14");
        minutes(90);
        // The minor's 90-minute day is used up and saved on the record, which is what makes the
        // next login refuse play.
        assertEquals(90, saved().getLoginedTime());
        NormalDialog end = tip("ssc_play_fail_tips1");
        end.onBackPressed();
        // Back does not close the limit dialog; only its button does.
        assertTrue(end.isShowing());
        click(end, "btn_right");
        await("onLogout 1000");
        // Same day, no time left: the limit dialog comes at login.
        relogin();
        click(tip("ssc_bind_tip"), "btn_left");
        tip("ssc_play_fail_tips1");
    }

    @Test
    public void aSecondLoginKeepsOneCountdown() {
        startSdk();
        passwordLogin("player11", "secret1");
        for (int i = 0; i < 2; i++) {
            click(tip("ssc_bind_tip"), "btn_left");
            click(awaitDialog(RealNameDialog.class), "title_right");
            if (i == 0) { // the game logs in again while logged in: auto login
                ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
                SSPUser.getInstance().login();
                await("onLogin 1000");
            }
        }
        SSPUser.getInstance().logout();
        minutes(60);
        // A second login must not leave a second countdown, so after logout none remains to fire.
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // no countdown left running
    }

    @Test
    public void idCardCheck() {
        assertTrue(IdcardNoValidateUtil.is18ByteIdCardComplex(ADULT));
        assertFalse(IdcardNoValidateUtil.is18ByteIdCardComplex(BAD));
        // Both ids fail on their birth dates; the first names a day that does not exist.
        assertFalse(IdcardNoValidateUtil.is18ByteIdCardComplex(idCard("19900230")));
        assertFalse(IdcardNoValidateUtil.is18ByteIdCardComplex(idCard("20270101")));
    }

    @Test
    public void remainingTime() {
        UserBean u = new UserBean();
        long now = ShadowSystem.currentTimeMillis(), hour = 3600_000L;
        u.setLoginedTime(50);
        // A login 24 h ago is a new day, so used minutes reset to 0 and all 90 remain.
        assertEquals(90, SDKUtils.getRemainingTime(u, now - 24 * hour, 90)); // new day
        assertEquals(0, u.getLoginedTime());
        u.setLoginedTime(90);
        assertEquals(0, SDKUtils.getRemainingTime(u, now, 90)); // limit reached
        // The comments put the test clock at 10:00, since 10:00 plus 11.5 h is 21:30.
        SystemClock.setCurrentTimeMillis(now + 23 * hour / 2); // 21:30
        // It is the same day now, so the 90 used minutes stay: min(180 - 90, 30) = 30.
        assertEquals(30, SDKUtils.getRemainingTime(u, now, 180));
        SystemClock.setCurrentTimeMillis(now + 25 * hour / 2); // 22:30
        // From 22:00 no minutes remain, whatever the allowance.
        assertEquals(0, SDKUtils.getRemainingTime(u, now, 180));
    }
}
