/*
 * Adapts a list of UserBean accounts for a list view. Each row is inflated from the ssc_item_user
 * layout by resource name and filled with an icon, a label and the relative last-login time. One
 * clickListener receives both row taps and delete-icon taps by position, and setEditing shows or
 * hides every delete icon by redrawing. The constructor keeps the caller's list reference, so
 * edits to that list show after the next notifyDataSetChanged.
 */
package com.valvobex.center.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.center.bean.UserBean;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKUtils;

import java.util.List;

/**
 * Rows of the account list: phone or name, how long ago, and a delete icon while editing.
 */
public class UserListAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<UserBean> users;
    /**
     * May stay null; taps are then ignored.
     */
    private clickListener listener;
    private boolean isEditing;

    public UserListAdapter(Context context, List<UserBean> users) {
        this.mContext = context;
        this.users = users;
    }

    public void setClickListener(clickListener listener) {
        this.listener = listener;
    }

    public void setEditing(boolean isEditing) {
        this.isEditing = isEditing;
        // Redraws the visible rows so their delete icons appear or vanish at once.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the account's uid.
        return users.get(position).getUId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when the list view offers one; only a new row is inflated, so
        // every field below must be set on each bind, visibility included.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    ResourceHelper.getIdByName(mContext, "layout", "ssc_item_user"), parent, false);
        }
        UserBean user = users.get(position);
        // A non-empty phone selects the phone icon and shows the phone; a null phone shows the
        // user icon and the name.
        boolean hasPhone = !TextUtils.isEmpty(user.getPhone());
        ((ImageView) convertView.findViewById(ResourceHelper.getIdByName(mContext, "id", "iv_icon"))).setImageResource(
                ResourceHelper.getIdByName(mContext, "drawable", hasPhone ? "ssc_ic_phone" : "ssc_ic_user"));
        ((TextView) convertView.findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_uname"))).setText(
                hasPhone ? user.getPhone() : user.getUName());
        ((TextView) convertView.findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_time"))).setText(
                SDKUtils.getLastTime(user.getLastLoginTime()));
        // Listeners are set again on each bind because a recycled view still carries those of its
        // previous row; each captures this row's position.
        View del = convertView.findViewById(ResourceHelper.getIdByName(mContext, "id", "iv_del"));
        del.setVisibility(isEditing ? View.VISIBLE : View.GONE);
        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.del(position);
                }
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.click(position);
                }
            }
        });
        return convertView;
    }

    public interface clickListener {
        void click(int position);

        void del(int position);
    }
}
