package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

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
            default:
                System.out.println("unknown job '" + job + "'");
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
