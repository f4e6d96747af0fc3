package com.fentenix.mpay.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fentenix.mpay.loader.PayPluginManager;
import com.fentenix.mpay.secmgr.ConfigStore;
import com.fentenix.mpay.secmgr.DesProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class RequestDispatcherTest {

    @Test
    public void signedAnswerDecryptsAndABadSignatureIsRefused() throws Exception {
        StandInServer.start();
        PayPluginManager.getInstance().context = RuntimeEnvironment.getApplication();
        InfoRequest r = new InfoRequest();
        r.seq = 5;
        r.platformId = "fentenix";
        ServerResponse rsp = RequestDispatcher.send(r);
        // Only keySeq + 1 decrypts the version; keySeq + 2 gives something else.
        assertEquals("2.0", DesProxy.decrypt(rsp.version, rsp.keySeq + 1));
        assertNotEquals("2.0", DesProxy.decrypt(rsp.version, rsp.keySeq + 2));
        // Input that is not hex decrypts to an empty string instead of throwing.
        assertEquals("", DesProxy.decrypt("not hex", 1));

        // With this fault the signature no longer matches and send returns null; finally resets it
        // for later tests.
        UpdateServer.fault = "sign";
        try {
            assertNull(RequestDispatcher.send(r));
        } finally {
            UpdateServer.fault = "";
        }
    }

    @Test
    public void versionsCompareByNumberedParts() {
        // Parts compare as numbers, so 1.10 is newer than 1.9, and 1.0 and 1.0.0 count as the
        // same.
        assertTrue(ConfigStore.isNewerVersion("1.10", "1.9"));
        assertTrue(ConfigStore.isNewerVersion("2.0", ""));
        assertFalse(ConfigStore.isNewerVersion("1.0", "1.0.0"));
        assertFalse(ConfigStore.isNewerVersion("", "2.0"));
        assertTrue(ConfigStore.isDifferentVersion("2.0", "1.0"));
        assertFalse(ConfigStore.isDifferentVersion("2.0", "2.0.0"));
        // An empty version is not different from 2.0, though 2.0 counts as newer than it.
        assertFalse(ConfigStore.isDifferentVersion("", "2.0"));
    }
}
