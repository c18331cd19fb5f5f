/*
 * The start: launches the app in Robolectric, its host here, from SplashActivity, with Wi-Fi as
 * the active network, and shows each screen it reaches (texts and a PNG under target/screens).
 * Run it with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import vd.samsung.mobilecalibration.SplashActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w731dp-h411dp-land")
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.wifi(true);
        Activity screen = Host.launch(SplashActivity.class, null);
        Host.show(screen, "1-splash");
        int n = 2;
        while ((screen = Host.follow(3000)) != null) {
            Host.show(screen, n++ + "-" + screen.getClass().getSimpleName());
        }
    }
}
