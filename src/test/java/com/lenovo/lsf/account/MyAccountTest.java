/*
 * Walks MyAccountActivity through one logged-in account. It checks the status, name, password and
 * time rows, the verify button's target as the ussurl setting changes, the status after the server
 * marks the account verified, the password-change rules, and finally logout. Each step depends on
 * the state the previous one left, so the order of the steps matters.
 */
package com.lenovo.lsf.account;

import static com.lenovo.lsf.account.AccountHost.string;
import static com.lenovo.lsf.account.AccountHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.lenovo.lsf.payment.util.NewPsServerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Accounts;
import standin.UssServer;

@RunWith(RobolectricTestRunner.class)
public class MyAccountTest {

    @Test
    public void showsVerifiesChangesPasswordAndLogsOut() throws Exception {
        Application app = AccountHost.up();
        Accounts.add("bob@example.com", "pw1", 0);
        // Logs in before the activity is built, so the activity has a current account to show.
        PsUserServerToolkitL.loginUser(app, "bob@example.com", "pw1", true, true, null);
        MyAccountActivity a = AccountHost.myAccount();
        assertEquals(string("myaccount_string_statusinfo_not_verify"), text(a, "myaccount_text_statusinfo"));
        assertEquals("bob@example.com", text(a, "myaccount_text_accountinfo"));
        assertEquals(string("myaccount_string_passwordyes"), text(a, "myaccount_text_passwordinfo"));
        assertTrue(text(a, "myaccount_text_timeinfo").length() > 0);

        AccountHost.view(a, "myaccount_button_verify").performClick();
        // While ussurl is the http address, the verify link stays on the uss host.
        assertEquals("http://uss.account.example/wauthen/verifyaccount.jsp",
                shadowOf(a).getNextStartedActivity().getDataString());
        NewPsServerInfo.setValue(app, "ussurl", "https://uss.account.example/"); // the default secure address
        AccountHost.view(a, "myaccount_button_verify").performClick();
        // After ussurl is set to the https uss address, the verify link goes to the passport host
        // instead.
        assertEquals("https://passport.account.example/wauthen/verifyaccount.jsp",
                shadowOf(a).getNextStartedActivity().getDataString());
        // Restores the http address so later server calls go where they went before.
        NewPsServerInfo.setValue(app, "ussurl", "http://uss.account.example/");
        UssServer.verified.add("bob@example.com");
        // The verified state is read when the activity is created, so a fresh MyAccountActivity is
        // built to see it.
        assertEquals(string("myaccount_string_statusinfo_verified"),
                text(AccountHost.myAccount(), "myaccount_text_statusinfo"));

        // empty, differing, wrong old password refused; then changed at the server
        String[][] tries = { { "pw1", "", "" }, { "pw1", "pw2", "pw3" }, { "bad", "pw2", "pw2" }, { "pw1", "pw2", "pw2" } };
        String[] shown = { "password_not_null", "lenovouser_change_error1", "psauthen_error3" };
        for (int i = 0; i < tries.length; i++) {
            assertEquals(i < shown.length ? string(shown[i]) : "",
                    AccountHost.changePassword(a, tries[i][0], tries[i][1], tries[i][2]));
        }
        assertEquals("pw2", Accounts.get("bob@example.com").password);

        // Logout finishes the activity, marks the user offline and leaves bob with no tokens in
        // Accounts.
        AccountHost.logout(a);
        assertTrue(a.isFinishing());
        assertEquals(OldPsAuthenServiceL.LENOVOUSER_OFFLINE, OldPsAuthenServiceL.getStatus(app));
        assertTrue(Accounts.get("bob@example.com").tokens.isEmpty());
    }
}
