/*
 * The start: launches the app in Robolectric, its host here, from SplashActivity, with Wi-Fi as
 * the active network and the camera stand-in as the back camera, and shows each screen it
 * reaches (texts and a PNG under target/screens; src/test/resources/robolectric.properties sets
 * the native graphics mode and a landscape screen).
 * Run it with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vd.samsung.mobilecalibration.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.wifi(true);
        Camera.install();
        Activity screen = Host.launch(SplashActivity.class, null);
        Host.show(screen, "1-splash");
        int n = 2;
        // Unlike a phone, the run stops once the app starts no new screen within 3 s.
        while ((screen = Host.follow(3000)) != null) {
            Host.show(screen, n++ + "-" + screen.getClass().getSimpleName());
        }
    }
}
