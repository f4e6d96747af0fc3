package com.lenovo.lsf.account;

import static com.lenovo.lsf.account.AccountHost.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.SmsManager;

import com.lenovo.lsf.payment.util.PsPushUserData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import java.lang.reflect.Method;

import standin.Accounts;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class AuthenTest {
    /**
     * Accounts keeps tokens per realm, so tokens.get(REALM) finds the token a login for this realm
     * earned.
     */
    private static final String REALM = "pay.lps.lenovo.com";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AccountHost.up();
        Accounts.add("ann@example.com", "pw1", 0);
    }

    @Test
    public void loginScreenThenStoredUser() throws Exception {
        assertEquals(string("password_cannot_be_blank"), AccountHost.getSt("ann@example.com", "", REALM));
        assertEquals(string("psauthen_error3"), AccountHost.getSt("ann@example.com", "bad", REALM));
        assertEquals(OldPsAuthenServiceL.LENOVOUSER_OFFLINE, OldPsAuthenServiceL.getStatus(app));

        long start = System.currentTimeMillis();
        // There is no token before the good login, so the token read on the next lines must be the
        // one this getSt obtained.
        assertNull(Accounts.get("ann@example.com").tokens.get(REALM));
        String got = AccountHost.getSt("ann@example.com", "pw1", REALM);
        String token = Accounts.get("ann@example.com").tokens.get(REALM);
        // On success getSt answers "true ", then a space, then the token.
        assertEquals("true " + token, got);
        // LoginTime is stored as milliseconds in text form, so it parses to a value no earlier
        // than start.
        assertTrue(Long.parseLong(PsPushUserData.getValue(app, "LenovoUser", "LoginTime")) >= start);
        // the settings' update broadcasts name what changed, not the password or ticket itself
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "Password".equals(i.getStringExtra("confname"))));
        // No broadcast carries a confvalue extra.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(i -> i.hasExtra("confvalue")));
        assertEquals(OldPsAuthenServiceL.LENOVOUSER_ONLINE, OldPsAuthenServiceL.getStatus(app));
        assertEquals("ann@example.com", OldPsAuthenServiceL.getUserName(app));
        assertEquals(OldPsAuthenServiceL.ACCOUNT_EMAIL, OldPsAuthenServiceL.getType(app));
        // The digest is fixed by the name, password and realm set up above; changing any of them
        // changes the expected value.
        assertEquals("99707bc37ef2a71228e030a26c8ec596", // MD5 of name, password and realm
                OldPsAuthenServiceL.getMD5AuthToken(app, REALM));
        // logged in: no screen, the server's token straight away
        assertEquals("true " + token, AccountHost.getSt(null, null, REALM));
        // With false as the last argument, getStData returns the bare token without the "true "
        // prefix.
        assertEquals(token, OldPsAuthenServiceL.getStData(app, REALM, false));
    }

    @Test
    public void errorStringByUssCode() throws Exception {
        // Each pair is a USS code and the name of the string resource whose text getErrorString
        // must return for that code.
        String[][] shown = { { "-1", "psauthen_error1" }, { "103", "psauthen_error3" }, { "120", "tgt_error" },
                { "999", "psauthen_text20" }, { "42", "psauthen_error8" } };
        for (String[] e : shown) {
            assertEquals(string(e[1]), PsErrorInfo.getErrorString(app, e[0]));
        }
        // a ticket the server doesn't know
        PsPushUserData.setValue(app, "LenovoUser", "IsLogon", "1");
        PsPushUserData.setValue(app, "LenovoUser", "TgtData", "forged");
        assertNull(OldPsAuthenServiceL.getStData(app, REALM, false));
        assertEquals("120", OldPsAuthenServiceL.getLastError());
        assertEquals(string("tgt_error"), OldPsAuthenServiceL.getLastErrorString());
    }

    @Test
    public void oneKeyLoginLimits() throws Exception {
        // A started Activity serves as the context, so activities that getStData starts can be
        // read back from it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle option = new Bundle();
        option.putBoolean("auto_onekey_login", true);
        option.putBoolean("auto_onekey_login_no_ui_sso", true);
        String[] told = { "auto_oneKeyLogin_times_more_than_limit", "auto_oneKeyLogin_application_no_permissions" };
        // With 10 the daily count alone refuses the login. With 9 the count passes and the
        // signing-key check refuses it instead.
        int[] times = { 10, 9 }; // today's one-key logins; this app's signing key is not on the list
        for (int i = 0; i < times.length; i++) {
            // The count is written to system settings under the key ToolUtil derives for the
            // current day.
            Settings.System.putInt(app.getContentResolver(), ToolUtil.getOneKeyLoginTimesKeyInOneDay(), times[i]);
            AccountHost.Result r = new AccountHost.Result();
            OldPsAuthenServiceL.getStData(host, REALM, r, false, option);
            // A refusal reaches the Result as "false ", then a space, then the message text.
            assertEquals("false " + string(told[i]), r.got);
        }
        // With the no-UI option cleared, the same unlisted app is sent to PsLoginActivity instead
        // of being refused.
        option.putBoolean("auto_onekey_login_no_ui_sso", false);
        OldPsAuthenServiceL.getStData(host, REALM, new AccountHost.Result(), false, option);
        assertEquals(PsLoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void oneKeyRegistration() throws Exception {
        // Supplies the SMS body, the numbers to send it to, and the query message and password
        // that the later steps reuse.
        ToolUtil.OneKeyInfo info = ToolUtil.getOneKeyRegisterDataNew(app);
        ToolUtil.sendMessage(app, info.getSendBody(), info.getNumberSendList());
        // Before the gateway has handled the SMS, the query answers "USS-0-1".
        assertEquals("USS-0-1", ToolUtil.getOneKeyRegisterResultNew(app, info.getQueryMessage()));
        AccountHost.smsGateway("13800000001");
        // Once AccountHost.smsGateway has handled the message for that number, the query answers
        // with colon-separated fields: field 0 is the number, and fields 2 and 3 are both "0".
        String[] got = ToolUtil.getOneKeyRegisterResultNew(app, info.getQueryMessage()).split(":");
        assertEquals("13800000001 0 0", got[0] + " " + got[2] + " " + got[3]); // new account, no password of its own
        // Logging in with the number and the generated password gives a result that does not start
        // with "USS", and the stored account type becomes MSISDN.
        assertFalse(PsUserServerToolkitL.loginUser(app, got[0], info.getPassword(), true, true, REALM).startsWith("USS"));
        assertEquals(OldPsAuthenServiceL.ACCOUNT_MSISDN, OldPsAuthenServiceL.getType(app));
    }

    @Test
    public void oneKeyRegistrationFailedShowsLogin() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Reflection reaches the private startPreOneKeyLoginProgress, which is called with the
        // host, the realm and 90.
        Method start = OldPsAuthenServiceL.class.getDeclaredMethod("startPreOneKeyLoginProgress", Context.class,
                String.class, long.class); // what getStData runs for a one-key login on a listed app's signature
        start.setAccessible(true);
        // Clearing oneKeyInfo lets the wait below tell when this run has built fresh info.
        ToolUtil.oneKeyInfo = null;
        start.invoke(null, host, REALM, 90L);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        Host.until(() -> ToolUtil.oneKeyInfo != null && sms.getLastSentTextMessageParams() != null
                && sms.getLastSentTextMessageParams().getText().equals(ToolUtil.oneKeyInfo.getSendBody()));
        AccountHost.smsGateway("10086"); // no mobile number: the server fails the registration
        // The login screen is started off the test thread, so the test polls for it.
        Host.until(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent login = shadowOf(host).getNextStartedActivity();
        assertEquals(PsLoginActivity.class.getName(), login.getComponent().getClassName());
        // Builds the activity from that exact intent so that it receives the extras carrying the
        // error it shows.
        PsLoginActivity a = Robolectric.buildActivity(PsLoginActivity.class, login).setup().get();
        assertEquals(string("psauthen_error8"), AccountHost.text(a, "login_error"));
    }
}
