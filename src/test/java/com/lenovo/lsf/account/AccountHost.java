package com.lenovo.lsf.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import standin.Host;
import standin.PushSettingProvider;

/** The host app of the account jobs, shared by the tests and the start (same package as the API). */
public class AccountHost {

    /** What an OnAuthenListener was told: "true DATA" or "false DATA". */
    public static class Result implements OldPsAuthenServiceL.OnAuthenListener {
        /**
         * volatile so a value written on any thread is seen by the code polling it.
         */
        public volatile String got;

        public void onFinished(boolean success, String data) {
            // Example: success with data X gives "true X".
            got = success + " " + data;
        }
    }

    /** Stand-ins up, the push-settings provider registered. */
    public static Application up() throws Exception {
        Host.up();
        Robolectric.setupContentProvider(PushSettingProvider.class, PushSettingProvider.AUTHORITY);
        return RuntimeEnvironment.getApplication();
    }

    public static TextView view(Activity a, String id) {
        // Looked up by name, so a renamed layout id breaks the tests here.
        return (TextView) a.findViewById(PsLoginActivity.getIdentifier(a, "id", id));
    }

    public static String text(Activity a, String id) {
        return view(a, id).getText().toString();
    }

    public static String string(String name) {
        Application app = RuntimeEnvironment.getApplication();
        return app.getString(PsLoginActivity.getIdentifier(app, "string", name));
    }

    /** Clicks a view and runs the main looper until cond holds. */
    public static void click(View v, Callable<Boolean> cond) throws Exception {
        // Host.until keeps the looper running, so work the click started can finish before the
        // test reads the result.
        v.performClick();
        Host.until(cond);
    }

    /**
     * Asks an ST for realm as a host app's activity does; if the login screen opens, logs in there as
     * user with password. Returns what the listener was told, or the error the screen shows.
     */
    public static String getSt(String user, String password, String realm) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final Result r = new Result();
        OldPsAuthenServiceL.getStData(host, realm, r);
        // No started activity means the request was answered without the login screen.
        Intent login = shadowOf(host).getNextStartedActivity();
        if (login != null) {
            PsLoginActivity a = Robolectric.buildActivity(PsLoginActivity.class, login).setup().get();
            view(a, "login_account").setText(user);
            view(a, "login_password").setText(password);
            final TextView error = view(a, "login_error");
            // Stops at whichever comes first: the listener is told, or the screen shows an error.
            click(view(a, "login_button"), () -> r.got != null || error.length() > 0);
            if (r.got == null) {
                // The screen stayed open with an error, so its text is returned in place of a
                // listener result.
                return error.getText().toString();
            }
        }
        Host.until(() -> r.got != null);
        return r.got;
    }

    /** The operator's SMS gateway: hands the last SMS the phone (number from) sent to the account server. */
    public static void smsGateway(String from) throws Exception {
        // The SMS sent last through SmsManager, as Robolectric's shadow recorded it.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The body is URL-encoded so spaces and symbols survive the query; reading the response is
        // what sends the request.
        URL url = new URL("http://uss.account.example/uss/onekey/sms?from=" + from + "&to="
                + sms.getDestinationAddress() + "&body=" + URLEncoder.encode(sms.getText(), "UTF-8"));
        ((HttpURLConnection) url.openConnection()).getInputStream().close();
    }

    /** Opens the my-account screen and waits for the verification state. */
    public static MyAccountActivity myAccount() throws Exception {
        MyAccountActivity a = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        String getting = string("myaccount_string_statusinfo_getting");
        // The status text starts as the getting string and changes once the verification state
        // arrives.
        Host.until(() -> !getting.equals(text(a, "myaccount_text_statusinfo")));
        return a;
    }

    /** Set/change password on the my-account screen; the error shown, "" when the screen closed. */
    public static String changePassword(MyAccountActivity a, String old, String pwd, String again) throws Exception {
        view(a, "myaccount_button_setpassword").performClick();
        // The button only starts ChangePasswordActivity; the test builds it from the captured
        // Intent.
        Intent change = shadowOf(a).getNextStartedActivity();
        ChangePasswordActivity c = Robolectric.buildActivity(ChangePasswordActivity.class, change).setup().get();
        view(c, "change_old").setText(old);
        view(c, "change_new").setText(pwd);
        view(c, "change_confirm").setText(again);
        // Done when the screen finishes, which counts as success, or shows an error.
        click(view(c, "change_button"), () -> c.isFinishing() || text(c, "change_error").length() > 0);
        return c.isFinishing() ? "" : text(c, "change_error");
    }

    /** Logout from the title menu, confirmed in the dialog. */
    public static void logout(MyAccountActivity a) throws Exception {
        a.findViewById(PsLoginActivity.getIdentifier(a, "id", "title_menu")).performClick();
        view(a, "logout").performClick();
        // alert_positive is AlertDialogBuilder's confirming button, which dismisses the dialog
        // before its listener runs.
        int ok = PsLoginActivity.getIdentifier(a, "id", "alert_positive");
        click(ShadowDialog.getLatestDialog().findViewById(ok), () -> a.isFinishing());
    }

    /** What the authentication API answers about the stored user. */
    public static String stored(String rid) {
        Application app = RuntimeEnvironment.getApplication();
        // One string for all answers so a test compares the whole stored state at once.
        return "status " + OldPsAuthenServiceL.getStatus(app) + ", user " + OldPsAuthenServiceL.getUserName(app)
                + ", type " + OldPsAuthenServiceL.getType(app) + ", id " + OldPsAuthenServiceL.getUserId(app)
                + ", MD5 token " + OldPsAuthenServiceL.getMD5AuthToken(app, rid);
    }
}
