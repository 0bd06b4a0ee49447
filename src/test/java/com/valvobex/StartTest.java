package com.valvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvobex.stub.BackendServer;
import com.valvobex.utils.SDKUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The game starts the SDK. */
public class StartTest extends SdkTestBase {

    @Test
    public void startsAgainstTheServerAndSavesTheContacts() {
        startSdk();
        assertEquals("onInit 1000", calls.get(0));
        assertEquals(BackendServer.CUSTOMER_QQ, SDKUtils.getSP(app, "customerQQ", ""));
        assertEquals(BackendServer.CUSTOMER_TEL, SDKUtils.getSP(app, "customerTEL", ""));
    }

    @Test
    public void serverDownGivesAToastAndInitFailed() {
        // Points the SDK at port 1 on loopback, where nothing is expected to listen, so the init
        // request cannot reach a server.
        setMeta("SS_SERVER_URL", "http://127.0.0.1:1");
        startSdk();
        assertEquals("onInit 1001", calls.get(0));
        assertEquals(string("ssc_net_error"), ShadowToast.getTextOfLatestToast());
        assertTrue(SDKUtils.getSP(app, "customerQQ", "").isEmpty());
    }
}
