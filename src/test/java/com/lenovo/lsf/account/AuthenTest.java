package com.lenovo.lsf.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Accounts;

@RunWith(RobolectricTestRunner.class)
public class AuthenTest {
    private static final String REALM = "pay.lps.lenovo.com";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AccountHost.up();
        Accounts.add("ann@example.com", "pw1", 0);
    }

    @Test
    public void loginScreenThenStoredUser() throws Exception {
        assertEquals(AccountHost.string("password_cannot_be_blank"), AccountHost.getSt("ann@example.com", "", REALM));
        assertEquals(AccountHost.string("psauthen_error3"), AccountHost.getSt("ann@example.com", "bad", REALM));
        assertEquals(OldPsAuthenServiceL.LENOVOUSER_OFFLINE, OldPsAuthenServiceL.getStatus(app));

        String token = Accounts.get("ann@example.com").tokens.get(REALM);
        assertNull(token);
        String got = AccountHost.getSt("ann@example.com", "pw1", REALM);
        token = Accounts.get("ann@example.com").tokens.get(REALM);
        assertEquals("true " + token, got);
        assertEquals(OldPsAuthenServiceL.LENOVOUSER_ONLINE, OldPsAuthenServiceL.getStatus(app));
        assertEquals("ann@example.com", OldPsAuthenServiceL.getUserName(app));
        assertEquals(OldPsAuthenServiceL.ACCOUNT_EMAIL, OldPsAuthenServiceL.getType(app));
        assertEquals(new MD5PasswordEncoder().encode("ann@example.compw1" + REALM),
                OldPsAuthenServiceL.getMD5AuthToken(app, REALM));
        // logged in: no screen, the server's token straight away
        assertEquals("true " + token, AccountHost.getSt(null, null, REALM));
        assertEquals(token, OldPsAuthenServiceL.getStData(app, REALM, false));
    }
}
