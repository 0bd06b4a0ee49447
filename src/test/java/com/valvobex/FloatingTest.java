/*
 * Tests drive the floating ball that appears after login and the web pages it opens, then check
 * that the SDK forwards activity and application lifecycle calls to plugins. The helpers ball,
 * open, web and click find views by position or by resource name. open clicks the ball to show its
 * menu, then clicks one menu entry and reads back the activity that entry started. A static log
 * collects the names of the calls that reach the proxy application and the proxy activity; the
 * lifecycle test clears it before it uses it.
 */
package com.valvobex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.res.Configuration;
import android.view.*;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.*;

import com.valvobex.center.widget.*;
import com.valvobex.psdk.*;
import com.valvobex.psdk.plugin.*;
import com.valvobex.utils.*;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** The floating ball and its web pages, lifecycle forwarding. */
public class FloatingTest extends SdkTestBase {

    /**
     * Static because App is registered by class name in the metadata rather than passed as an
     * object, so the test can only see its calls through shared state.
     */
    static final List<String> log = new ArrayList<>();

    /** A channel's proxy application. */
    public static class App implements IApplication {
        public void onProxyCreate() { }
        public void onProxyAttachBaseContext(Context c) { }
        /**
         * Only configuration changes are logged; with App named twice in the metadata, the single
         * onAppConfigurationChanged call produces the two trailing "app" entries that the
         * lifecycle test expects.
         */
        public void onProxyConfigurationChanged(Configuration c) { log.add("app"); }
    }

    /**
     * Takes the decor view's last child, so it finds the ball only while no view has been added to
     * the decor after it.
     */
    LinearLayout ball() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        return (LinearLayout) decor.getChildAt(decor.getChildCount() - 1);
    }

    /**
     * Child 0 is the clickable ball and child 1 is its menu; the result is the "url" extra of the
     * started activity, which is how entries 0 and 1 are matched to the account and customer
     * pages.
     */
    String open(LinearLayout ball, int entry) {
        ViewGroup menu = (ViewGroup) ball.getChildAt(1);
        ball.getChildAt(0).performClick();
        menu.getChildAt(entry).performClick();
        return shadowOf(activity).getNextStartedActivity().getStringExtra("url");
    }

    WebActivity web(String url) {
        // setup runs create, start and resume, so the page has begun loading before the test reads
        // the WebView.
        return Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("url", url)).setup().get();
    }

    void click(WebActivity web, String id) {
        // The id is resolved by name at runtime; an unknown name gives no view and the click
        // fails.
        web.findViewById(ResourceHelper.getIdByName(web, "id", id)).performClick();
    }

    @Test
    public void ballOpensTheAccountAndCustomerPages() {
        startSdk();
        passwordLogin("player10", "secret1");
        LinearLayout ball = ball();
        String account = server.baseUrl() + "/page/account?uid=10001";
        assertEquals(account, open(ball, 0));
        assertEquals(server.baseUrl() + "/page/customer", open(ball, 1));

        WebActivity web = web(account);
        // The page's WebView is the first child of the activity's container.
        WebView page = (WebView) ((ViewGroup) web.findViewById(ResourceHelper.getIdByName(web, "id",
                "ssc_web_act_container"))).getChildAt(0);
        assertEquals(account, shadowOf(page).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
        // A link that no installed app opens leaves the page as it is.
        shadowOf(app).checkActivities(true);
        // checkActivities(true) makes Robolectric refuse intents that no activity resolves; the
        // client still returns true, so it handles the scheme itself and the activity does not
        // close.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mqqwpa://im/chat?uin=1"));
        assertFalse(web.isFinishing());
        // Two history entries let the first back press step back inside the page; the second press
        // has no history left and finishes the activity.
        shadowOf(page).pushEntryToHistory(account);
        shadowOf(page).pushEntryToHistory(account + "&p=2");
        click(web, "ssc_web_act_about");
        assertEquals("更多功能，敬请期待！", ShadowToast.getTextOfLatestToast());
        click(web, "ssc_web_act_back");
        assertFalse(web.isFinishing());
        click(web, "ssc_web_act_back");
        assertTrue(web.isFinishing());
        // A new activity is built because the previous one is already finishing.
        web = web(account);
        click(web, "ssc_web_act_close");
        assertTrue(web.isFinishing());

        // Rotation keeps the ball inside the screen.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ball.getLayoutParams();
        // Places the ball 10 px above the bottom of the portrait screen; after the switch to
        // landscape the height shrinks, and the assertion needs the ball's top plus 48 dip to fit
        // inside the new height.
        lp.topMargin = SDKUtils.getScreenSize(activity).y - 10;
        RuntimeEnvironment.setQualifiers("+land");
        SSPSDK.getInstance().onConfigurationChanged(app.getResources().getConfiguration());
        assertTrue(lp.topMargin + SDKUtils.dip2px(activity, 48) <= SDKUtils.getScreenSize(activity).y);

        // A second login replaces the ball; logout removes it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        // The clock is moved on first so that the second login is not refused as too frequent;
        // clearing calls makes await match only the new onLogin.
        calls.clear();
        SSPUser.getInstance().login();
        await("onLogin 1000");
        // The old ball is detached, so the new one is fetched again before logout is checked.
        assertNull(ball.getParent());
        ball = ball();
        SSPUser.getInstance().logout();
        assertNull(ball.getParent());
    }

    @Test
    public void lifecycleReachesThePlugins() {
        // The same class is listed twice, separated by a comma, so two proxy applications are
        // registered.
        setMeta(SSPSDK.PLUGIN_PROXY_APP_NAME, App.class.getName() + "," + App.class.getName());
        startSdk();
        SSPSDK sdk = SSPSDK.getInstance();
        log.clear();
        // a plugin activity after SSCUser's own
        sdk.setActivity((IActivity) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IActivity.class}, (p, m, a) -> {
                    // Records only the lifecycle-style methods whose names start with "on", which
                    // keeps the expected log to the calls made below.
                    if (m.getName().startsWith("on")) log.add(m.getName());
                    // equals is answered by identity so the SDK can compare this proxy with
                    // itself; every other method returns null.
                    return m.getName().equals("equals") ? p == a[0] : null;
                }));
        Configuration land = new Configuration();
        // Captured before onDestroy, so the final assertNotSame can show that the instance was
        // replaced afterwards.
        ForegroundCallbacks counter = ForegroundCallbacks.getInstance(app);
        sdk.onStart();
        sdk.onPause();
        sdk.onResume();
        sdk.onRestart();
        sdk.onStop();
        sdk.onNewIntent(null);
        sdk.onActivityResult(1, 2, null);
        sdk.onConfigurationChanged(land);
        sdk.onRequestPermissionsResult(3, null, null);
        sdk.onDestroy();
        sdk.onAppConfigurationChanged(land);
        assertEquals("onStart onPause onResume onRestart onStop onNewIntent onActivityResult onConfigurationChanged"
                + " onRequestPermissionsResult onDestroy app app", String.join(" ", log));
        assertNotSame(counter, ForegroundCallbacks.getInstance(app)); // ended by onDestroy
    }
}
