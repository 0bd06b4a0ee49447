/*
 * Builds a horizontal view of a ball image and a hidden menu of two text entries. It adds that
 * view to the given Activity's decor view, a third of the screen height down. Tapping the ball
 * toggles the menu; tapping an entry hides the menu and opens WebActivity with that entry's URL as
 * the "url" extra. The singleton keeps at most one float: createFloat first removes any previous
 * one, destroyFloat detaches it and clears both views, and onConfigurationChanged clamps its
 * margins to the new screen size.
 */
package com.valvobex.center.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvobex.center.widget.WebActivity;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKUtils;

/**
 * The floating ball on the game's Activity. A tap shows or hides its two entries, the account page
 * and the customer-service page, each opened in WebActivity.
 */
public class Floating {

    /**
     * Ball width and height in dp, converted per context with dip2px so the pixel size follows the
     * screen density.
     */
    private static final int BALL_DP = 48;

    private static Floating instance;
    private LinearLayout floatView;
    /**
     * The click listeners read the menu through this field, so it has to stay set while the float
     * is shown; destroyFloat clears it together with floatView.
     */
    private LinearLayout menu;

    public static synchronized Floating getInstance() {
        if (instance == null) {
            instance = new Floating();
        }
        return instance;
    }

    public void createFloat(final Activity activity, String accountUrl, String customerUrl) {
        // Removing the previous float first keeps a second call from stacking two balls on the
        // decor view.
        destroyFloat();
        floatView = new LinearLayout(activity);
        floatView.setGravity(Gravity.CENTER_VERTICAL);
        ImageView ball = new ImageView(activity);
        ball.setImageResource(ResourceHelper.getIdByName(activity, "drawable", "ssc_ic_float"));
        int size = SDKUtils.dip2px(activity, BALL_DP);
        floatView.addView(ball, new LinearLayout.LayoutParams(size, size));
        menu = new LinearLayout(activity);
        menu.setBackgroundColor(ResourceHelper.getColorById(activity, "ssc_main_color"));
        menu.addView(entry(activity, "ssc_float_account", accountUrl));
        menu.addView(entry(activity, "ssc_float_customer", customerUrl));
        menu.setVisibility(View.GONE);
        floatView.addView(menu);
        ball.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.setVisibility(menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        // The height equals the ball size, so the opened menu shares the ball's row, and the width
        // wraps both.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, size);
        // A screen size y of 1920 pixels puts the float's top at 640; leftMargin stays 0.
        params.topMargin = SDKUtils.getScreenSize(activity).y / 3;
        ((ViewGroup) activity.getWindow().getDecorView()).addView(floatView, params);
    }

    private TextView entry(final Activity activity, String textName, final String url) {
        TextView tv = new TextView(activity);
        tv.setText(ResourceHelper.getStringById(activity, textName));
        tv.setTextColor(0xFFFFFFFF);
        int pad = SDKUtils.dip2px(activity, 12);
        tv.setPadding(pad, pad, pad, pad);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.setVisibility(View.GONE);
                // The Activity captured at creation starts the page, and the URL goes through
                // exactly as passed to createFloat.
                activity.startActivity(new Intent(activity, WebActivity.class).putExtra("url", url));
            }
        });
        return tv;
    }

    /**
     * Puts the ball back inside the screen after a rotation.
     */
    public void onConfigurationChanged() {
        if (floatView == null) {
            return;
        }
        Point screen = SDKUtils.getScreenSize(floatView.getContext());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) floatView.getLayoutParams();
        int size = SDKUtils.dip2px(floatView.getContext(), BALL_DP);
        // Each margin is clamped to the range 0 to screen size minus ball size. A topMargin of
        // 1200 on a screen 1080 pixels high with a 144-pixel ball becomes 936.
        params.leftMargin = Math.max(0, Math.min(params.leftMargin, screen.x - size));
        params.topMargin = Math.max(0, Math.min(params.topMargin, screen.y - size));
        // Setting the params again requests a layout with the clamped margins.
        floatView.setLayoutParams(params);
    }

    public void destroyFloat() {
        // The parent check lets this run when the float was never attached or was already removed.
        if (floatView != null && floatView.getParent() != null) {
            ((ViewGroup) floatView.getParent()).removeView(floatView);
        }
        floatView = null;
        menu = null;
    }
}
