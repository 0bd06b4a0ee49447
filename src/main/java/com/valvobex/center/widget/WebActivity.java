/*
 * Shows the page named by the launching intent's "url" extra in a WebView that is built in code
 * and added to a layout container. A WebViewClient and a WebChromeClient feed the page title into
 * a TextView and the load progress into a LineProgressBar, and they send links without an http
 * prefix to an external activity. Both the back button and the system back key step through the
 * WebView history and close the activity once there is nothing to go back to. onDestroy takes the
 * WebView apart step by step and then releases it.
 */
package com.valvobex.center.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvobex.utils.ResourceHelper;

public class WebActivity extends Activity {

    /**
     * Created in initView and set to null in onDestroy; the back handlers assume it is non-null
     * while the activity is alive.
     */
    private WebView mWeb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getIdByName(this, "layout", "ssc_web_act"));
        setStatusBar();
        initView();
    }

    protected void setStatusBar() {
        // On Lollipop and later the content is drawn under a transparent status bar; on KitKat
        // only the translucent-status flag is ORed into the window attributes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
            localLayoutParams.flags = (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | localLayoutParams.flags);
        }
        // setSystemUiVisibility replaces the flags rather than adding to them, so on Marshmallow
        // and later LAYOUT_STABLE from the branch above is dropped and a light status bar (dark
        // icons) is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    private void initView() {
        LinearLayout webContainer = findViewById(ResourceHelper.getIdByName(this, "id", "ssc_web_act_container"));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The WebView uses the application context rather than the activity, so it keeps no
        // reference to this activity.
        mWeb = new WebView(getApplicationContext());
        mWeb.setLayoutParams(params);
        webContainer.addView(mWeb);
        LineProgressBar lpb = findViewById(ResourceHelper.getIdByName(this, "id", "ssc_web_act_lpb"));
        lpb.setColor(ResourceHelper.getColorById(this, "ssc_main_color"));
        lpb.setProgress(0f);
        TextView title = findViewById(ResourceHelper.getIdByName(this, "id", "ssc_web_act_title"));
        initWebView(mWeb, title, lpb);

        findViewById(ResourceHelper.getIdByName(this, "id", "ssc_web_act_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The history is checked first, so the back button only finishes the activity when
                // there is no earlier page.
                if (mWeb.canGoBack()) {
                    mWeb.goBack();  // goBack()表示返回WebView的上一页面
                } else {
                    finish();
                }
            }
        });
        findViewById(ResourceHelper.getIdByName(this, "id", "ssc_web_act_about")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button shows only a fixed toast and does nothing else.
                SSToast.showToast(WebActivity.this, "更多功能，敬请期待！", false, true);
            }
        });
        findViewById(ResourceHelper.getIdByName(this, "id", "ssc_web_act_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebActivity.this.finish();
            }
        });
    }


    private void initWebView(final WebView webView, final TextView title, final LineProgressBar lpb) {
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are on, the cache is bypassed on every load, and zoom is
        // disabled, with wide viewport and overview mode fitting pages to the screen width.
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setLoadsImagesAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setVerticalScrollBarEnabled(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, HTTP subresources are blocked on HTTPS pages; file access is
            // turned off on every API level below.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);


        // A software layer makes the WebView render without hardware acceleration.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // The prefix test matches both http and https; any other scheme is handed to an
                // activity as a browsable VIEW intent.
                if (!url.startsWith("http")) {
                    Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    in.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Clearing the component and selector means only the scheme and category
                    // decide which app receives the intent.
                    in.setComponent(null);
                    in.setSelector(null);
                    try {
                        startActivity(in);
                    } catch (ActivityNotFoundException ignore) {
                        // No installed app handles the scheme: the page stays as it is.
                    }
                } else {
                    view.loadUrl(url);
                }
                // Returning true for every URL stops the WebView's own handling, so http(s) links
                // load only through the explicit loadUrl above.
                return true;
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Cancelling makes the WebView stop loading the page whenever there is a
                // certificate error, rather than going on.
                sslErrorHandler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The color is set again on each start because onPageFinished makes the bar
                // transparent.
                lpb.setColor(ResourceHelper.getColorById(view.getContext(), "ssc_main_color"));
                super.onPageStarted(view, url, favicon);
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                // Making the bar transparent hides it once the page has loaded, without removing
                // it from the layout.
                lpb.setColor(Color.TRANSPARENT);
                super.onPageFinished(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String t) {
                // Each title the page reports replaces the text in the title bar.
                title.setText(t);
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The WebView reports progress as a whole number from 0 to 100.
                lpb.setProgress(progress);
                super.onProgressChanged(view, progress);
            }
        });
        // The start address comes only from the "url" string extra of the launching intent.
        webView.loadUrl(getIntent().getStringExtra("url"));

    }

    private void syncCookie(String url, String cookie) {
        // Before Lollipop, CookieSyncManager has to be created before CookieManager is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) CookieSyncManager.createInstance(WebActivity.this);
        CookieManager.getInstance().setCookie(url, cookie);
    }

    @Override
    public void onBackPressed() {
        // The back key follows the same rule as the back button, stepping through history before
        // finishing.
        if (mWeb.canGoBack()) {
            mWeb.goBack();  // goBack()表示返回WebView的上一页面
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (mWeb != null) {
            // Loading a blank page and stopping first ends any page activity before the clients
            // are detached, so no callbacks reach the title or progress views afterwards.
            mWeb.loadUrl("about:blank");
            mWeb.stopLoading();
            mWeb.setWebChromeClient(null);
            mWeb.setWebViewClient(null);
            mWeb.removeAllViews();
            // The WebView is removed from its container before destroy(), because destroy()
            // expects a WebView that is no longer attached.
            if (mWeb.getParent() != null) {
                ((ViewGroup) mWeb.getParent()).removeView(mWeb);
            }
            mWeb.setTag(null);
            mWeb.clearHistory();
            mWeb.clearFormData();
            mWeb.clearCache(true);
            // After destroy() the instance must not be used again, so the field is cleared.
            mWeb.destroy();
            mWeb = null;
        }
        super.onDestroy();
    }
}
