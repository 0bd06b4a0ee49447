/*
 * Lets a returning player pick one of the accounts stored in the database and sign in with its
 * saved token, or switch to the full login dialog. The constructor inflates the layout, fills the
 * list and header from DBHelper.getAllUsers and then collapses the list. selectedUser is the
 * account shown in the header and the one the login button uses. The list adapter reports row taps
 * and delete requests back here: in edit mode rows stop changing the selection, and a confirmed
 * delete updates the database, the list, its height and the selection together.
 */
package com.valvobex.center.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvobex.center.adapter.UserListAdapter;
import com.valvobex.center.bean.UserBean;
import com.valvobex.center.controller.DBHelper;
import com.valvobex.center.controller.LoginController;
import com.valvobex.center.controller.UserAction;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKUtils;
import com.valvobex.utils.http.HttpListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountsDialog extends BaseDialog implements View.OnClickListener {

    private ImageView user_icon;
    private TextView tv_uname, tv_time, tv_done;
    private LinearLayout ll_login, ll_list, ll_edit;
    /**
     * showList switches between the login header and the account list; isEditing shows the delete
     * controls through the adapter.
     */
    private boolean showList = false, isEditing = false;
    private ListView lv_users;
    private UserListAdapter adapter;
    private UserBean selectedUser;

    public AccountsDialog(Context context) {
        super(context);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ssc_account_list"));
        setView(ResourceHelper.getStringById(mContext, "ssc_login_title"), false, false);
        initView();
        setShowList(false);
    }

    /**
     * initData must run before setEdit, because setEdit calls into the adapter that initData
     * creates.
     */
    private void initView() {
        ll_login = findViewById(ResourceHelper.getIdByName(mContext, "id", "ll_login"));
        ll_list = findViewById(ResourceHelper.getIdByName(mContext, "id", "ll_list"));
        ll_edit = findViewById(ResourceHelper.getIdByName(mContext, "id", "ll_edit"));
        lv_users = findViewById(ResourceHelper.getIdByName(mContext, "id", "lv_users"));
        user_icon = findViewById(ResourceHelper.getIdByName(mContext, "id", "iv_user_icon"));
        tv_uname = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_uname"));
        tv_time = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_time"));
        tv_done = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_done"));
        findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_login")).setOnClickListener(this);
        findViewById(ResourceHelper.getIdByName(mContext, "id", "rl_show_list")).setOnClickListener(this);
        findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_other_user")).setOnClickListener(this);
        findViewById(ResourceHelper.getIdByName(mContext, "id", "ll_add_user")).setOnClickListener(this);
        findViewById(ResourceHelper.getIdByName(mContext, "id", "ll_del_user")).setOnClickListener(this);
        tv_done.setOnClickListener(this);
        initData();
        setEdit(isEditing);
    }

    @Override
    public void onClick(View v) {

        // Each branch compares against an id looked up by name at click time; the checks are
        // independent ifs, and at most one matches a given view.
        if (v.getId() == ResourceHelper.getIdByName(mContext, "id", "rl_show_list")) {
            if (showList) {
                setShowList(false);
            } else {
                setShowList(true);
            }
        }

        if (v.getId() == ResourceHelper.getIdByName(mContext, "id", "btn_login")) {
            // Uses the selected account's saved token. On success the dialog closes before
            // loginSuccess runs; on failure it stays open and shows the server message.
            UserAction.token(mContext, selectedUser.getToken(), new HttpListener() {
                @Override
                public void onResponse(JSONObject data) throws JSONException {
                    dismiss();
                    LoginController.getInstance().loginSuccess(mContext, data);
                }

                @Override
                public void onFailed(int code, String msg) {
                    SSToast.showToast(mContext, msg, false, true);
                }
            });
        }
        if (v.getId() == ResourceHelper.getIdByName(mContext, "id", "tv_other_user")) {
            dismiss();
            // The two login entries differ only in the first flag passed to MainLoginDialog.
            new MainLoginDialog(mContext, true, false).show();
        }
        if (v.getId() == ResourceHelper.getIdByName(mContext, "id", "ll_add_user")) {
            dismiss();
            new MainLoginDialog(mContext, false, false).show();
        }
        if (v.getId() == ResourceHelper.getIdByName(mContext, "id", "ll_del_user")) {
            setEdit(true);
        }
        if (v.getId() == ResourceHelper.getIdByName(mContext, "id", "tv_done")) {
            setEdit(false);
        }
    }

    private void initData() {
        // Expects at least one stored account, since the first one becomes the initial selection.
        final List<UserBean> users = DBHelper.getInstance().getAllUsers();
        selectedUser = users.get(0);
        showSelectedUser();
        adapter = new UserListAdapter(mContext, users);
        lv_users.setAdapter(adapter);
        adapter.setClickListener(new UserListAdapter.clickListener() {
            @Override
            public void click(int position) {
                // Row taps pick an account only outside edit mode, and then collapse the list back
                // to the header.
                if (!isEditing) {
                    selectedUser = users.get(position);
                    showSelectedUser();
                    setShowList(false);
                }
            }

            @Override
            public void del(final int position) {
                NormalDialog ndTips = new NormalDialog(mContext,
                        ResourceHelper.getStringById(mContext, "ssc_del_user_tips"),
                        ResourceHelper.getStringById(mContext, "ssc_cancel"), null,
                        ResourceHelper.getStringById(mContext, "ssc_positive"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The same list object backs the adapter, so removing from it and
                                // notifying keeps the rows in step with the database.
                                UserBean delUser = users.get(position);
                                DBHelper.getInstance().deleteUser(delUser);
                                users.remove(position);
                                // Removing the last account closes the picker and opens the full
                                // login dialog; when one account remains, the list shrinks to its
                                // content height.
                                if (users.size() == 0) {
                                    AccountsDialog.this.dismiss();
                                    SSToast.showToast(mContext,
                                            ResourceHelper.getStringById(mContext, "ssc_del_users_tip"), false, true);
                                    new MainLoginDialog(mContext, false, false).show();
                                } else if (users.size() == 1) {
                                    ViewGroup.LayoutParams params = lv_users.getLayoutParams();
                                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    lv_users.setLayoutParams(params);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    adapter.notifyDataSetChanged();
                                }
                                // Reselects only when the deleted account was the selected one,
                                // compared by uid. With A, B and C stored and B selected, deleting
                                // B leaves A and C and selects A; deleting A instead keeps B.
                                if (users.size() > 0 && delUser.getUId() == selectedUser.getUId()) {
                                    selectedUser = users.get(0);
                                    showSelectedUser();
                                }
                            }
                        });
                ndTips.show();
            }
        });
        // With a single account the list wraps its content instead of using the layout's height.
        if (users.size() == 1) {
            ViewGroup.LayoutParams params = lv_users.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lv_users.setLayoutParams(params);
        }
    }

    private void showSelectedUser() {
        // Shows the phone number with a phone icon when one is stored, otherwise the user name
        // with a user icon; the time line is built from the stored last-login seconds.
        if (!TextUtils.isEmpty(selectedUser.getPhone())) {
            user_icon.setBackground(mContext.getResources().getDrawable(
                    ResourceHelper.getIdByName(mContext, "drawable", "ssc_ic_phone")));
            tv_uname.setText(selectedUser.getPhone());
        } else {
            user_icon.setBackground(mContext.getResources().getDrawable(
                    ResourceHelper.getIdByName(mContext, "drawable", "ssc_ic_user")));
            tv_uname.setText(selectedUser.getUName());
        }
        tv_time.setText(SDKUtils.getLastTime(selectedUser.getLastLoginTime()));
    }

    private void setShowList(boolean showList) {
        this.showList = showList;
        if (showList) {
            ll_login.setVisibility(View.GONE);
            ll_list.setVisibility(View.VISIBLE);
        } else {
            ll_login.setVisibility(View.VISIBLE);
            ll_list.setVisibility(View.GONE);
        }
    }

    private void setEdit(boolean isEditing) {
        this.isEditing = isEditing;
        adapter.setEditing(isEditing);
        if (isEditing) {
            ll_edit.setVisibility(View.GONE);
            tv_done.setVisibility(View.VISIBLE);
        } else {
            ll_edit.setVisibility(View.VISIBLE);
            tv_done.setVisibility(View.GONE);
        }
    }

    /**
     * The bounds come from the view's position on screen plus its measured size, and the edges
     * count as inside. A view at (100, 200) with size 300 by 400 accepts x 100..400 and y
     * 200..600; a null view gives false.
     */
    private boolean isTouchPointInView(View view, int x, int y) {
        boolean result = false;
        if (view != null) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            int left = location[0];
            int top = location[1];
            int right = left + view.getMeasuredWidth();
            int bottom = top + view.getMeasuredHeight();
            if (y >= top && y <= bottom && x >= left && x <= right) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw coordinates are screen-based, which matches the getLocationOnScreen values used in
        // isTouchPointInView.
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        // Both paths pass the event on to the base dialog; a touch outside the list area also
        // collapses the list.
        if (isTouchPointInView(ll_list, x, y)) {
            return super.onTouchEvent(event);
        } else {
            setShowList(false);
            return super.onTouchEvent(event);
        }
    }

}
