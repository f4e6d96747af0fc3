package com.lenovo.lsf.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.Host;
import standin.PushSettingProvider;

/** The host app of the account jobs, shared by the tests and the start (same package as the API). */
public class AccountHost {

    /** What an OnAuthenListener was told: "true DATA" or "false DATA". */
    public static class Result implements OldPsAuthenServiceL.OnAuthenListener {
        public volatile String got;

        public void onFinished(boolean success, String data) {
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
    public static void click(View v, java.util.concurrent.Callable<Boolean> cond) throws Exception {
        v.performClick();
        Host.until(cond);
    }

    /**
     * Asks an ST for realm as a host app's activity does; if the login screen opens, logs in there as user with
     * password. Returns what the listener was told, or the error the screen shows.
     */
    public static String getSt(String user, String password, String realm) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final Result r = new Result();
        OldPsAuthenServiceL.getStData(host, realm, r);
        Intent login = shadowOf(host).getNextStartedActivity();
        if (login != null) {
            PsLoginActivity a = Robolectric.buildActivity(PsLoginActivity.class, login).setup().get();
            view(a, "login_account").setText(user);
            view(a, "login_password").setText(password);
            final TextView error = view(a, "login_error");
            click(view(a, "login_button"), () -> r.got != null || error.length() > 0);
            if (r.got == null) {
                return error.getText().toString();
            }
        }
        Host.until(() -> r.got != null);
        return r.got;
    }
}
