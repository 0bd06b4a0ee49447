/*
 * Common base for the center's dialogs: every constructor removes the title, makes the window
 * fullscreen and transparent, and blocks cancelling on an outside touch. The two-argument
 * constructor makes the dialog a loading indicator from the ssc_dialog_loading layout with the
 * given cancelability, which is how UserAction uses it. Subclasses call setView after their layout
 * is set to fill the title bar, and onLayoutCallBack centres and sizes the window.
 */
package com.valvobex.center.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKUtils;

public class BaseDialog extends Dialog {
    protected Context mContext;
    protected BaseDialog cacheDialog;

    public BaseDialog(Context context) {
        super(context);
        init(context);
    }

    public BaseDialog(Context context, boolean cancelable) {
        super(context);
        init(context);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ssc_dialog_loading"));
        setCancelable(cancelable);
    }

    /**
     * 设置dialog的title区域信息，介绍一下个参数的作用
     *
     * @param titleName dialog的title
     * @param haveBack  是否有返回按钮
     * @param haveClose 是否有关闭按钮
     */
    public void setView(String titleName, boolean haveBack, boolean haveClose) {

        // The current layout must contain title_name, title_left and title_right, because each
        // view found here is used without a null check.
        TextView title_name = findViewById(ResourceHelper.getIdByName(mContext,
                "id", "title_name"));
        title_name.setText(titleName);

        ImageView title_left = findViewById(ResourceHelper.getIdByName(mContext,
                "id", "title_left"));
        // The back icon is only shown or hidden here; no click handler is attached to it.
        if (haveBack) {
            title_left.setVisibility(View.VISIBLE);
        } else {
            title_left.setVisibility(View.GONE);
        }

        ImageView title_right = findViewById(ResourceHelper.getIdByName(mContext,
                "id", "title_right"));
        if (haveClose) {
            title_right.setVisibility(View.VISIBLE);
            title_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The close icon dismisses through this class, so the cached dialog reference
                    // is cleared as well.
                    BaseDialog.this.dismiss();
                }
            });
        } else {
            title_right.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化各个参数
     */
    private void init(Context cxt) {
        mContext = cxt;
        // Must come before any content is set, which is why init runs ahead of the loading layout
        // in the constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 全屏显示，同时清除 FLAG_ALT_FOCUSABLE_IM
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // A transparent window background leaves only the layout's own drawing visible.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (cacheDialog != null) {
            cacheDialog = null;
        }
    }

    @Override
    public void setContentView(View view) {
        // Applies only when a View is passed: the window is sized by onLayoutCallBack and the view
        // receives the same width and height.
        int[] point = onLayoutCallBack();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(point[0], point[1]);
        super.setContentView(view, params);

    }

    /**
     * 调整dialog的位置和大小
     *
     * @return 返回dialog的实际高度和宽度
     */
    public int[] onLayoutCallBack() {

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);

        // Width is the shorter screen side minus 40 dp and height is half the longer side,
        // whatever the orientation. On a 1080 by 1920 screen at density 3, space is 120 px, so the
        // window is 960 by 960.
        int space = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, mContext
                .getResources().getDisplayMetrics());
        Point point = SDKUtils.getScreenSize(mContext);
        int x = Math.min(point.x, point.y);
        int y = Math.max(point.x, point.y);
        lp.width = x - space;
        lp.height = y / 2;
        dialogWindow.setAttributes(lp);
        return new int[] { lp.width, lp.height };
    }
}
