/*
 * Signs a user in through one dialog that holds two panels: phone number plus SMS code, or
 * username plus password. The constructor builds the views, initListener creates the click
 * listeners and text watchers, initView attaches them, and setPwdLogin shows one panel and rewires
 * tv_left to switch to the other. The login listener reads isPwdLogin to decide which fields to
 * check and which UserAction request to send. On a successful login the dialog dismisses itself
 * and hands the response to LoginController. A phone that the query reports as unregistered must
 * first be agreed through ProtocolDialog before smsLogin runs.
 */
package com.valvobex.center.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvobex.center.controller.LoginController;
import com.valvobex.center.controller.UserAction;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.http.HttpListener;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主登录Dialog
 */
public class MainLoginDialog extends BaseDialog {

    private ImageView title_left, iv_show_pwd, iv_clear_phone, iv_clear_name;
    private TextView tv_left, tv_right, tv_vcode;
    private EditText et_phone, et_vcode, et_name, et_pwd;
    private Button btn_login;
    private LinearLayout ll_code_login, ll_pwd_login;
    /**
     * True while the password is shown as plain text; starts false, and show_pwd flips it on each
     * tap and picks the input type and icon from it.
     */
    private boolean showPwd = false;
    /**
     * True for the username and password form, false for the phone and SMS-code form.
     */
    private boolean isPwdLogin = false;

    /**
     * The listener fields below stay null until initListener assigns them, so they can be passed
     * to setOnClickListener only after that call.
     */
    private View.OnClickListener back;

    private View.OnClickListener clear_phone;

    private View.OnClickListener clear_name;

    private View.OnClickListener send_code;

    private View.OnClickListener show_pwd;

    private View.OnClickListener forget_pwd;

    private View.OnClickListener login;

    /**
     * pwd_login and phone_login are not attached to a fixed view; setPwdLogin puts one or the
     * other on tv_left, so the link always offers the mode that is not on screen.
     */
    private View.OnClickListener pwd_login;

    private View.OnClickListener phone_login;

    /**
     * Builds the views, then picks the starting mode. setPwdLogin must come after initView,
     * because it attaches phone_login or pwd_login to tv_left and those listeners exist only once
     * initListener has run.
     */
    public MainLoginDialog(Context context, boolean haveBack, boolean isPwdLogin) {
        super(context);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ssc_main_login"));
        setView(ResourceHelper.getStringById(mContext, "ssc_register_title"), haveBack, false);
        initView(haveBack);
        setPwdLogin(isPwdLogin);
    }

    /**
     * Finds every view, then calls initListener before any setOnClickListener below. If the order
     * were reversed, those calls would receive null fields and the views would not react to taps.
     * The text watchers are attached inside initListener itself, so et_phone and et_name must
     * already be found when it runs.
     */
    private void initView(boolean haveBack) {
        ll_code_login = findViewById(ResourceHelper.getIdByName(mContext, "id", "ll_code_login"));
        ll_pwd_login = findViewById(ResourceHelper.getIdByName(mContext, "id", "ll_pwd_login"));
        tv_vcode = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_vcode"));
        tv_left = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_left"));
        tv_right = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_right"));
        iv_show_pwd = findViewById(ResourceHelper.getIdByName(mContext, "id", "iv_show_pwd"));
        title_left = findViewById(ResourceHelper.getIdByName(mContext, "id", "title_left"));
        et_phone = findViewById(ResourceHelper.getIdByName(mContext, "id", "et_phone"));
        et_vcode = findViewById(ResourceHelper.getIdByName(mContext, "id", "et_vcode"));
        et_name = findViewById(ResourceHelper.getIdByName(mContext, "id", "et_name"));
        et_pwd = findViewById(ResourceHelper.getIdByName(mContext, "id", "et_pwd"));
        btn_login = findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_login"));
        iv_clear_phone = findViewById(ResourceHelper.getIdByName(mContext, "id", "iv_clear_phone"));
        iv_clear_name = findViewById(ResourceHelper.getIdByName(mContext, "id", "iv_clear_name"));
        initListener();
        title_left.setOnClickListener(back);
        iv_clear_phone.setOnClickListener(clear_phone);
        iv_clear_name.setOnClickListener(clear_name);
        tv_vcode.setOnClickListener(send_code);
        iv_show_pwd.setOnClickListener(show_pwd);
        tv_right.setOnClickListener(forget_pwd);
        btn_login.setOnClickListener(login);
    }

    /**
     * The two text watchers act only in afterTextChanged. Each shows its clear icon while the
     * field holds text and hides it when the field is empty, so the icon also disappears after
     * clear_phone or clear_name empties the field.
     */
    private void initListener() {
        et_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (TextUtils.isEmpty(et_phone.getText())) {
                    iv_clear_phone.setVisibility(View.GONE);
                } else {
                    iv_clear_phone.setVisibility(View.VISIBLE);
                }
            }
        });

        et_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (TextUtils.isEmpty(et_name.getText())) {
                    iv_clear_name.setVisibility(View.GONE);
                } else {
                    iv_clear_name.setVisibility(View.VISIBLE);
                }
            }
        });

        clear_name = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_name.setText("");
            }
        };

        clear_phone = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_phone.setText("");
            }
        };

        // Replaces this dialog with AccountsDialog: this one is dismissed before the other is
        // shown.
        back = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainLoginDialog.this.dismiss();
                new AccountsDialog(mContext).show();
            }
        };

        send_code = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepts exactly 11 digits starting with 1: the class [0123456789] takes any
                // second digit and \d{9} takes the other nine. For example, 12345678901 passes,
                // while 1234567890 (ten digits) and 22345678901 fail. The number is trimmed first,
                // so spaces around it do not cause a rejection.
                Pattern p = Pattern.compile("^[1][0123456789]\\d{9}$");
                String phone = et_phone.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_hint_phone"), false, true);
                } else if (!p.matcher(phone).matches()) {
                    SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_phone_error"), false, true);
                } else {
                    // Disabled before the request so a second tap cannot send another code. It is
                    // enabled again in onFailed or when the countdown ends, so it stays disabled
                    // for the full 60 seconds after a success.
                    tv_vcode.setEnabled(false);
                    // Passes 1 as the second argument; PhoneBindDialog passes 2 for its own code
                    // request.
                    UserAction.sendVCode(mContext, 1, phone, new HttpListener() {
                        @Override
                        public void onResponse(JSONObject data) {
                            SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_send_success"), false, true);
                            // Counts down 60,000 ms in 1,000 ms steps. Each tick shows the
                            // remaining whole seconds by integer division; for example, 42,700 ms
                            // left shows "42s".
                            new CountDownTimer(60000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    tv_vcode.setText(millisUntilFinished / 1000 + "s");
                                }

                                @Override
                                public void onFinish() {
                                    tv_vcode.setEnabled(true);
                                    tv_vcode.setText(ResourceHelper.getStringById(mContext, "ssc_send_again"));
                                }
                            }.start();
                        }

                        @Override
                        public void onFailed(int state, String msg) {
                            SSToast.showToast(mContext, msg, false, true);
                            tv_vcode.setEnabled(true);
                        }
                    });
                }
            }
        };

        show_pwd = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showPwd) {
                    showPwd = false;
                    et_pwd.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
                    // Puts the caret after the last character once the input type has changed, so
                    // typing continues at the end of the text.
                    et_pwd.setSelection(et_pwd.length());
                    iv_show_pwd.setImageResource(ResourceHelper.getIdByName(mContext, "drawable", "ssc_ic_hide_pwd"));
                } else {
                    showPwd = true;
                    // TYPE_TEXT_VARIATION_VISIBLE_PASSWORD (0x90) already contains the bits of
                    // TYPE_TEXT_VARIATION_PASSWORD (0x80). The OR therefore gives the
                    // visible-password variation, and the characters are shown.
                    et_pwd.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD
                            | EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    et_pwd.setSelection(et_pwd.length());
                    iv_show_pwd.setImageResource(ResourceHelper.getIdByName(mContext, "drawable", "ssc_ic_show_pwd"));
                }
            }
        };

        login = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isPwdLogin is set only by setPwdLogin, so this branch always follows the panel
                // currently on screen.
                if (isPwdLogin) {
                    // The username is trimmed but the password is not, so spaces count toward the
                    // password length and are sent as typed. The checks run in order and only the
                    // first failure is shown: either field empty, then username under 6
                    // characters, then password under 6. For example, a username of " abc12 "
                    // trims to 5 characters and gets the short-username message.
                    String username = et_name.getText().toString().trim();
                    String password = et_pwd.getText().toString();
                    if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                        SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_uname_null"), false, true);
                    } else if (username.length() < 6) {
                        SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_uname_short"), false, true);
                    } else if (password.length() < 6) {
                        SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_pwd_short"), false, true);
                    } else {
                        // On success the dialog closes and LoginController receives the response.
                        // On failure the server message is shown and the form stays open for
                        // another try.
                        UserAction.login(mContext, username, password, new HttpListener() {
                            @Override
                            public void onResponse(JSONObject data) throws JSONException {
                                MainLoginDialog.this.dismiss();
                                LoginController.getInstance().loginSuccess(mContext, data);
                            }

                            @Override
                            public void onFailed(int state, String msg) {
                                SSToast.showToast(mContext, msg, false, true);
                            }
                        });
                    }
                } else {
                    // Code login checks in order: phone empty, phone not matching the 11-digit
                    // pattern, then code empty. The code is only checked for being non-empty here;
                    // it is sent to UserAction.query and then again to smsLogin.
                    String phone = et_phone.getText().toString().trim();
                    String vcode = et_vcode.getText().toString().trim();
                    Pattern p = Pattern.compile("^[1][0123456789]\\d{9}$");
                    if (TextUtils.isEmpty(phone)) {
                        SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_hint_phone"), false, true);
                    } else if (!p.matcher(phone).matches()) {
                        SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_phone_error"), false, true);
                    } else if (TextUtils.isEmpty(vcode)) {
                        SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_hint_num"), false, true);
                    } else {
                        UserAction.query(mContext, phone, vcode, new HttpListener() {

                            @Override
                            public void onResponse(JSONObject data) throws JSONException {
                                // If isRegistered equals 0, ProtocolDialog opens with the
                                // userProtocol text from the response, and smsLogin runs only from
                                // its agree callback; any other value logs in directly. getInt
                                // throws JSONException when the key is missing, and onResponse
                                // passes that to its caller.
                                if (data.getInt("isRegistered") == 0) {
                                    new ProtocolDialog(mContext, data.getString("userProtocol"), new ProtocolDialog.ReadCallBack() {
                                        @Override
                                        public void agree() {
                                            smsLogin(phone, vcode);
                                        }
                                    }).show();
                                } else {
                                    smsLogin(phone, vcode);
                                }
                            }

                            @Override
                            public void onFailed(int state, String msg) {
                                SSToast.showToast(mContext, msg, false, true);
                            }
                        });
                    }
                }
            }
        };

        // Opens ForgetPwdDialog and switches this dialog back to the SMS-code panel, which hides
        // tv_right again.
        forget_pwd = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ForgetPwdDialog(mContext).show();
                setPwdLogin(false);
            }
        };

        pwd_login = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPwdLogin(true);
            }
        };

        phone_login = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPwdLogin(false);
            }
        };
    }

    /**
     * Shared last step of code login, reached either directly for a registered phone or after the
     * protocol is agreed. Success closes this dialog and passes the response to LoginController.
     * Failure shows the server message and leaves the entered phone and code in place.
     */
    private void smsLogin(String phone, String vcode) {
        UserAction.smsLogin(mContext, phone, vcode, new HttpListener() {
            @Override
            public void onResponse(JSONObject data) throws JSONException {
                MainLoginDialog.this.dismiss();
                LoginController.getInstance().loginSuccess(mContext, data);
            }

            @Override
            public void onFailed(int state, String msg) {
                SSToast.showToast(mContext, msg, false, true);
            }
        });
    }

    /**
     * Switches the screen between the two modes: the title text, which panel is visible, whether
     * tv_right shows the forget-password link, and what tv_left says and does. tv_left always
     * offers the other mode, so tapping it calls back here with the opposite value. title_name is
     * looked up again on each call rather than kept in a field, and field contents are not cleared
     * when switching.
     */
    private void setPwdLogin(boolean isPwdLogin) {
        this.isPwdLogin = isPwdLogin;
        if (isPwdLogin) {
            ((TextView) findViewById(ResourceHelper.getIdByName(mContext, "id", "title_name"))).setText(ResourceHelper.getStringById(mContext, "ssc_login_title"));
            ll_code_login.setVisibility(View.GONE);
            ll_pwd_login.setVisibility(View.VISIBLE);
            tv_right.setVisibility(View.VISIBLE);
            tv_right.setText(ResourceHelper.getStringById(mContext, "ssc_forget_pwd"));
            tv_left.setText(ResourceHelper.getStringById(mContext, "ssc_login_phone"));
            tv_left.setOnClickListener(phone_login);
        } else {
            ((TextView) findViewById(ResourceHelper.getIdByName(mContext, "id", "title_name"))).setText(ResourceHelper.getStringById(mContext, "ssc_register_title"));
            ll_pwd_login.setVisibility(View.GONE);
            ll_code_login.setVisibility(View.VISIBLE);
            tv_right.setVisibility(View.GONE);
            tv_left.setText(ResourceHelper.getStringById(mContext, "ssc_login_pwd"));
            tv_left.setOnClickListener(pwd_login);
        }
    }
}
