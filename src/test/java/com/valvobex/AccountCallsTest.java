/*
 * Tests the mother package's account calls through the public SSPUser, SSPPay and SSPSDK entry
 * points. Results are read from the stub server's recorded role reports and from the callback
 * strings collected in calls. Tests drive dialogs by clicking named views and wait with the await
 * helpers from SdkTestBase.
 */
package com.valvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvobex.center.SSCenter;
import com.valvobex.center.widget.NormalDialog;
import com.valvobex.center.widget.RealNameDialog;
import com.valvobex.psdk.SSPPay;
import com.valvobex.psdk.SSPSDK;
import com.valvobex.psdk.SSPUser;
import com.valvobex.psdk.bean.RoleInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** Role report, age query, exit and support queries, mother package. */
public class AccountCallsTest extends SdkTestBase {

    /**
     * Waits until at least count role reports have arrived, then returns the count-th one
     * (1-based).
     */
    private JSONObject awaitReport(int count) {
        until(() -> server.roleReports().size() >= count);
        return server.roleReports().get(count - 1);
    }

    @Test
    public void roleReportSendsTheForegroundTimeSinceEnteringTheGame() throws Exception {
        startSdk();
        RoleInfo role = new RoleInfo();
        role.setServerId("s1");
        role.setRoleId("r1");
        // A negative level and no server name check the report's defaults: level 0 and an empty
        // serverName.
        role.setRoleLevel(-5);
        role.setDataType(2);
        SSPUser.getInstance().submitExtraData(role);
        JSONObject entered = awaitReport(1);
        assertEquals("", entered.getString("serverName"));
        assertEquals(0, entered.getInt("roleLevel"));
        // The first report, data type 2, carries no time.
        assertFalse(entered.has("time"));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        controller.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(100));
        controller.restart().start().resume();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        role.setDataType(4);
        SSPUser.getInstance().submitExtraData(role);
        // 45 = the 30 s before the stop + the 15 s after the restart; the 100 s while stopped are
        // not counted.
        assertEquals(45, awaitReport(2).getInt("time"));
    }

    @Test
    public void ageQueryAnswersOnlyAfterTheRealNameCheck() {
        startSdk();
        passwordLogin("player01", "secret01");
        SSPUser.getInstance().queryAntiAddiction();
        idle();
        // No age callback while the account has no verified ID.
        assertFalse(calls.toString().contains("onAntiAddiction"));

        click(awaitDialog(NormalDialog.class), "btn_left");
        RealNameDialog realName = awaitDialog(RealNameDialog.class);
        type(realName, "ssc_et_name", "张三");
        type(realName, "ssc_et_id_num", idCard("19900101"));
        click(realName, "ssc_btn_id_bind");
        click(awaitDialog(NormalDialog.class), "btn_right");
        String first = await("onAntiAddiction");
        // Cleared so the second await sees only the new callback.
        calls.clear();
        SSPUser.getInstance().queryAntiAddiction();
        assertEquals(first, await("onAntiAddiction"));
        // Both queries report the same age, 36, for the verified birth date.
        assertEquals("onAntiAddiction 36", first);
    }

    @Test
    public void exitAsksFirstAndResetsTheCentre() {
        SSPSDK.getInstance().setGameListener(game);
        SSPUser.getInstance().exit();
        // Before startSdk, exit answers at once with code 1000 and shows no dialog.
        assertEquals("onExit 1000", calls.remove(0));

        startSdk();
        SSPUser.getInstance().exit();
        click(awaitDialog(NormalDialog.class), "btn_left");
        // The left button cancels, so there is no exit callback.
        assertFalse(calls.toString().contains("onExit"));
        SSPUser.getInstance().exit();
        click(awaitDialog(NormalDialog.class), "btn_right");
        assertEquals("onExit 1000", calls.get(calls.size() - 1));
        // Confirming exits and returns the centre to its Default status.
        assertEquals(SSCenter.Status.Default, SSCenter.getInstance().getStatus());
    }

    @Test
    public void supportQueriesAnswerFromThePluginInUse() {
        // Nothing is supported before startSdk.
        assertFalse(SSPUser.getInstance().isSupport("login"));
        startSdk();
        assertTrue(SSPUser.getInstance().isSupport("login"));
        assertFalse(SSPUser.getInstance().isSupport("pay"));
        assertTrue(SSPUser.getInstance().hasExitUI());
        assertFalse(SSPPay.getInstance().isSupport());
    }
}
