/*
 * Coordinates a game account center as a single shared instance: init, login, a pay gate based on
 * the user's age, logout and exit. init stores the activity and listener, starts DBHelper and asks
 * UserAction for configuration; a good response saves three contact strings through
 * SDKUtils.saveSP and moves status to Initialized. login and logout compare Status ordinals, so
 * the enum's declared order matters. Nothing in this class assigns Logined; it arrives through
 * setStatus. exit tears down the helpers and drops the shared instance, so a later getInstance
 * returns a new object that needs init again.
 */
package com.valvobex.center;

import android.app.Activity;
import android.util.ArrayMap;
import android.view.View;

import com.valvobex.center.bean.UserBean;
import com.valvobex.center.controller.DBHelper;
import com.valvobex.center.controller.Floating;
import com.valvobex.center.controller.LoginController;
import com.valvobex.center.controller.UserAction;
import com.valvobex.center.widget.NormalDialog;
import com.valvobex.center.widget.RealNameDialog;
import com.valvobex.center.widget.SSToast;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKUtils;
import com.valvobex.utils.http.HttpListener;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SSCenter {
    /**
     * Created lazily by getInstance and set back to null in the exit confirmation.
     */
    private static SSCenter mCenter;
    private Activity mActivity;
    /**
     * Ordinal order Default < Initialized < Logined < Logouted drives the checks in login and
     * logout.
     */
    private Status status = Status.Default;
    private SDKListener mListener;
    private long lastLoginCall;

    /**
     * Synchronized so two threads making the first call still get one instance.
     */
    public static synchronized SSCenter getInstance() {
        if (mCenter == null) {
            mCenter = new SSCenter();
        }
        return mCenter;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public SDKListener getListener() {
        return mListener;
    }

    /**
     * Must run before login, logout or exit, since those call mListener and use mActivity, which
     * stay null until here.
     */
    public void init(Activity activity, final SDKListener listener) {
        mActivity = activity;
        mListener = listener;
        DBHelper.getInstance().init(mActivity);
        UserAction.init(activity, new HttpListener() {
            @Override
            public void onResponse(JSONObject data) throws JSONException {
                Map<String, String> map = new ArrayMap<>();
                map.put("customerQQ", data.getString("customerQQ"));
                map.put("customerTEL", data.getString("customerTEL"));
                map.put("wxOfficeNo", data.getString("wxOfficeNo"));
                SDKUtils.saveSP(mActivity, map);
                status = Status.Initialized;
                // status is set first, so a listener that calls login from onInit passes the
                // Initialized check.
                mListener.onInit(1000, "init success!");
            }

            @Override
            public void onFailed(int code, String msg) {
                SSToast.showToast(mActivity, msg, false, true);
                // status is left unchanged on failure, so later login calls keep answering "not
                // init success!".
                mListener.onInit(1001, msg);
            }
        });
    }

    public void login() {
        // Only Default is below Initialized, so every later status, Logouted included, may log in.
        if (status.ordinal() < Status.Initialized.ordinal()) {
            mListener.onLogin(1001, "not init success!");
            return;
        }
        // Seconds since epoch. lastLoginCall starts at 0, so the first call always passes.
        long now = System.currentTimeMillis() / 1000;
        // Rejects calls less than 3 seconds after the last accepted one. lastLoginCall is updated
        // only past this check, so rejected calls do not extend the wait.
        if (now - lastLoginCall < 3) {
            mListener.onLogin(1001, "frequently call login!");
            return;
        }
        // When already logged in, the floating view is removed before a new login starts.
        if (status == Status.Logined)
            Floating.getInstance().destroyFloat();
        lastLoginCall = now;
        LoginController.getInstance().login(mActivity);
    }

    public int getUserAge() {
        // Returns 0 whenever status is not Logined.
        return status != Status.Logined ? 0 : LoginController.getInstance().getCurrUser().getAge();
    }

    /**
     * Does not charge anything itself; it only reports success or failure to the caller's listener
     * after checking the current user's age.
     */
    public void pay(final PayListener listener) {
        // With no stored user there is no one to check, so the pay fails at once.
        UserBean user = LoginController.getInstance().getCurrUser();
        if (user == null) {
            listener.failed();
            return;
        }
        // An age of 0 or less counts as unverified: the dialog is shown and failed() is reported
        // at once, without waiting for the user's choice.
        if (user.getAge() <= 0) {

            // The left button has no listener; the right one opens RealNameDialog.
            new NormalDialog(mActivity, ResourceHelper.getStringById(mActivity, "ssc_pay_tip1"), ResourceHelper.getStringById(mActivity, "ssc_left_no"), null, ResourceHelper.getStringById(mActivity, "ssc_right_ok"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new RealNameDialog(mActivity, 3).show();
                }
            }).show();

            listener.failed();
            return;
        }
        listener.success();
    }

    public void onConfigurationChanged() {
        Floating.getInstance().onConfigurationChanged();
    }

    public void logout() {
        // Passes for both Logined and Logouted, so a second logout repeats the teardown and
        // callback.
        if (status.ordinal() >= Status.Logined.ordinal()) {
            LoginController.getInstance().destroy();
            Floating.getInstance().destroyFloat();
            status = Status.Logouted;
            mListener.onLogout(1000, "logout success!");
        }
    }

    public void exit() {

        // Teardown runs only when the user confirms in the dialog; dismissing it leaves everything
        // as it was.
        new NormalDialog(mActivity, ResourceHelper.getStringById(mActivity, "ssc_exit_tips"), ResourceHelper.getStringById(mActivity, "ssc_exit_no"), null, ResourceHelper.getStringById(mActivity, "ssc_exit_yes"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginController.getInstance().destroy();
                Floating.getInstance().destroyFloat();
                DBHelper.getInstance().destroy();
                mListener.onExit();
                // Clearing both references means the next getInstance builds a fresh SSCenter with
                // status Default.
                mListener = null;
                mCenter = null;
            }
        }).show();
    }

    public enum Status {
        Default, Initialized, Logined, Logouted
    }

    public interface PayListener {
        void success();

        void failed();
    }

}
