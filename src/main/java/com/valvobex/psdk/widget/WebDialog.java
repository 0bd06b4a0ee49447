/*
 * Non-cancelable dialog hosting a WebView that shows the payment page for one order. Links
 * starting with weixin: or alipay are handed to outside apps and set payStarted. Any other link is
 * loaded in the WebView with a Referer built from the main URL's host. Dismissing the dialog, by
 * the close button or the page's backGame call, polls the order through OrderPollTask if
 * payStarted is set. It then reports 1000 or 1001; without payStarted it reports cancellation.
 * dismiss also destroys the WebView, so an instance serves one payment only.
 */
package com.valvobex.psdk.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.ArrayMap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvobex.center.widget.LineProgressBar;
import com.valvobex.psdk.SSPSDK;
import com.valvobex.psdk.task.OrderPollTask;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKLogger;
import com.valvobex.utils.SDKUtils;
import com.valvobex.utils.http.HttpListener;

import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public class WebDialog extends Dialog {

    private static final String TAG = WebDialog.class.getSimpleName();

    private Context mContext;
    private WebView mWebView;
    /**
     * mainUrl is the first page loaded and the source of the Referer host; orderNo is used for
     * polling and for the success report.
     */
    private String mainUrl, orderNo;
    private LineProgressBar linePB;
    private TextView title;
    // Set once a payment app has been launched from the page
    private boolean payStarted;

    /**
     * The page starts loading here, before show() is called, so the caller only has to show the
     * dialog.
     */
    public WebDialog(Context context, String orderNo, String mainUrl) {
        super(context);
        this.mContext = context;
        this.orderNo = orderNo;
        this.mainUrl = mainUrl;

        initView();
        initWebView();
        mWebView.loadUrl(mainUrl);
    }

    private void initView() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside taps cannot close the dialog; only the close button or the page's
        // backGame call ends it, which keeps the dismiss-time report from being skipped.
        setCancelable(false);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ssp_web_dialog"));
        LinearLayout webContainer = findViewById(ResourceHelper.getIdByName(mContext, "id", "ssp_web_dia_container"));
        mWebView = new WebView(mContext.getApplicationContext());
        mWebView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The WebView is added in code rather than declared in the layout; dismiss removes it from
        // this container again.
        webContainer.addView(mWebView);

        linePB = findViewById(ResourceHelper.getIdByName(mContext, "id", "ssp_web_dia_lpb"));
        linePB.setColor(ResourceHelper.getColorById(mContext, "ssc_main_color"));
        // Starts empty; onProgressChanged later feeds it the page's 0–100 load progress.
        linePB.setProgress(0);

        title = findViewById(ResourceHelper.getIdByName(mContext, "id", "ssp_web_dia_title"));

        findViewById(ResourceHelper.getIdByName(mContext, "id", "ssp_web_dia_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // payStarted decides the outcome: polled result when a payment app was launched,
                // otherwise an immediate 1001 cancellation.
                if (payStarted) {
                    OrderPollTask task = new OrderPollTask(mContext);
                    task.check(orderNo, new HttpListener() {
                        @Override
                        public void onResponse(JSONObject data) {
                            SDKLogger.d(TAG, orderNo + " pay success");
                            // On success the order number, not a message, is passed as the second
                            // argument.
                            SSPSDK.getInstance().getListener().onPay(1000, orderNo);
                        }

                        @Override
                        public void onFailed(int code, String reason) {
                            SDKLogger.d(TAG, orderNo + " pay fail: " + reason);
                            SSPSDK.getInstance().getListener().onPay(1001, reason);
                        }
                    }, 1, 0);
                } else {
                    // Reported with 1001 when the page closes before any payment link was
                    // followed.
                    SSPSDK.getInstance().getListener().onPay(1001, "订单已取消");
                }
            }
        });
    }

    private void initWebView() {
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // 设置JavaScript可用
        mWebView.getSettings().setJavaScriptEnabled(true);
        // 设置网页和SDK的JS交互接口
        mWebView.addJavascriptInterface(new ObjectJS(), "android");
        // 使用UTF-8编码
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        // 这是仅仅是一个显示面板，禁止缩放
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setDisplayZoomControls(false);
        // 设置可以通过wide viewport的meta tag或是设置viewport的宽度和高度属性
        mWebView.getSettings().setUseWideViewPort(true);
        // 适应屏幕
        mWebView.getSettings().setLoadWithOverviewMode(true);
        // 设置为单列布局
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // 不显示垂直滚动条
        mWebView.setVerticalScrollBarEnabled(false);
        // 设置缓存
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed-content settings exist only from API 21; older versions keep their default.
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // 设置是否能够读取文件
        mWebView.getSettings().setAllowFileAccess(false);
        mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                SDKLogger.d(TAG, "webview url: " + url);
                // payStarted is set before the launch attempt, so dismiss polls the order even when
                // no app handled the link.
                if (url.startsWith("weixin:") || url.startsWith("alipays:") || url.startsWith("alipay")) {
                    payStarted = true;
                    title.setText("支付进行中...");
                    try {
                        // When no installed app handles the scheme, startActivity throws
                        // ActivityNotFoundException and the toast asks the user to install the
                        // client.
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        Toast.makeText(mContext, "请先安装客户端后再支付！", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Map<String, String> headers = new ArrayMap<>();
                    try {
                        headers.put("Referer", "http://" + new URL(mainUrl).getHost());
                    } catch (Exception e) {
                        SDKLogger.d(TAG, "mainUrl URL parse exception: " + e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                    webView.loadUrl(url, headers);
                }
                // Returning true in both branches means the WebView never loads a link on its own;
                // every navigation goes through this method.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The bar shows the main color while a page loads and turns transparent in
                // onPageFinished, which hides it without removing it.
                linePB.setColor(ResourceHelper.getColorById(mContext, "ssc_main_color"));
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                linePB.setColor(Color.TRANSPARENT);
                super.onPageFinished(webView, url);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                linePB.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }
        });
    }

    @Override
    public void show() {
        // The window attributes are set after super.show(), giving a centered 340 by 300 dp
        // window.
        super.show();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = SDKUtils.dip2px(mContext, 340);
        params.height = SDKUtils.dip2px(mContext, 300);
        getWindow().setAttributes(params);
    }

    @Override
    public void dismiss() {
        // The dismiss listener's report happens independently of the teardown below; teardown does
        // not touch payStarted or orderNo.
        super.dismiss();

        // After teardown mWebView is null, so a second dismiss, such as backGame after the close
        // button, skips this block.
        if (mWebView != null) {
            // Loading about:blank and stopping first halts the current page before clients are
            // cleared and the view is detached and destroyed.
            mWebView.loadUrl("about:blank");
            mWebView.stopLoading();
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.removeAllViews();
            // The view must be detached from its container before destroy().
            if (mWebView.getParent() != null) {
                ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            }
            mWebView.setTag(null);
            mWebView.clearHistory();
            mWebView.clearFormData();
            mWebView.clearCache(true);
            mWebView.destroy();
            mWebView = null;
        }
    }

    class ObjectJS {
        @JavascriptInterface
        public void inBackPage() {
            SDKLogger.d(TAG, "in pay feedback page");
            // JS bridge calls arrive off the UI thread
            title.post(new Runnable() {
                @Override
                public void run() {
                    // Clears the in-progress title once the page reports it has reached its result
                    // page.
                    title.setText("");
                }
            });
        }

        @JavascriptInterface
        public void backGame() {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        }
    }

}
