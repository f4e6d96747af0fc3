package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lenovo.lsf.account.AccountHost;
import com.lenovo.lsf.account.MyAccountActivity;
import com.lenovo.lsf.account.PsUserServerToolkitL;
import com.lenovo.lsf.account.ToolUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays the host app under Robolectric with the stand-ins up, runs the job named by
 * -Djob= on the input given by -Dargs= (comma separated), and prints what came back.
 * Run: mvn -B -q test -Dtest=HostStart -Djob=NAME -Dargs=A,B
 */
@RunWith(RobolectricTestRunner.class)
public class HostStart {

    @Test
    public void start() throws Exception {
        Host.up();
        Application app = RuntimeEnvironment.getApplication();
        String job = System.getProperty("job", "");
        String[] args = System.getProperty("args", "").split(",", -1);
        switch (job) {
            case "login":
                login(args);
                break;
            case "myaccount":
                myAccount(args);
                break;
            case "onekey":
                oneKey(args);
                break;
            default:
                System.out.println("unknown job '" + job + "'");
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** login: account,its password,password typed on the login screen,realm */
    private static void login(String[] a) throws Exception {
        AccountHost.up();
        Accounts.add(a[0], a[1], 0);
        System.out.println("getStData, login screen with '" + a[2] + "': " + AccountHost.getSt(a[0], a[2], a[3]));
        System.out.println(AccountHost.stored(a[3]));
        System.out.println("getStData again (logged in: no screen): " + AccountHost.getSt(a[0], a[2], a[3]));
    }

    /** myaccount: account,its password,new password */
    private static void myAccount(String[] a) throws Exception {
        Application app = AccountHost.up();
        Accounts.add(a[0], a[1], 0);
        PsUserServerToolkitL.loginUser(app, a[0], a[1], true, true, null);
        MyAccountActivity my = AccountHost.myAccount();
        for (String id : new String[] { "accountinfo", "timeinfo", "passwordinfo", "statusinfo" }) {
            System.out.println(id + ": " + AccountHost.text(my, "myaccount_text_" + id));
        }
        AccountHost.view(my, "myaccount_button_verify").performClick();
        System.out.println("verify opens: " + shadowOf(my).getNextStartedActivity().getDataString());
        System.out.println("change password: '" + AccountHost.changePassword(my, a[1], a[2], a[2])
                + "', server has the new one: " + a[2].equals(Accounts.get(a[0]).password));
        AccountHost.logout(my);
        System.out.println("after logout: " + AccountHost.stored(null));
    }

    /** onekey: phone number the registration SMS comes from */
    private static void oneKey(String[] a) throws Exception {
        Application app = AccountHost.up();
        ToolUtil.OneKeyInfo info = ToolUtil.getOneKeyRegisterDataNew(app);
        ToolUtil.sendMessage(app, info.getSendBody(), info.getNumberSendList());
        System.out.println("before the SMS: " + ToolUtil.getOneKeyRegisterResultNew(app, info.getQueryMessage()));
        AccountHost.smsGateway(a[0]);
        System.out.println("after: " + ToolUtil.getOneKeyRegisterResultNew(app, info.getQueryMessage()));
        System.out.println("login: " + PsUserServerToolkitL.loginUser(app, a[0], info.getPassword(), true, true, null));
        System.out.println(AccountHost.stored(null));
    }
}
