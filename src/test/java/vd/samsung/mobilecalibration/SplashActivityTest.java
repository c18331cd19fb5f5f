/*
 * Runs SplashActivity under Robolectric in three cases. With Wi-Fi it shows the app version and
 * then opens the PC-less wizard on its connection page. Closed within its two seconds, it opens
 * nothing. Without Wi-Fi it shows a popup whose OK finishes it.
 */
package vd.samsung.mobilecalibration;

import android.app.Activity;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import standin.Host;
import vd.samsung.mobilecalibration.control.DataManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void withWifiTheSplashOpensThePcLessWizardAtConnectionSettings() {
        PcLessWizard.freshApp();
        // With a model name this short, the model number checked at the end is 0.
        ShadowBuild.setModel("Pixel 7"); // a model name shorter than the 8 characters the app looks at
        Host.wifi(true);
        SplashActivity splash = Host.launch(SplashActivity.class, null);
        assertEquals(Constants.VERSION, ((TextView) splash.findViewById(R.id.calibration_version)).getText().toString());

        // Host.follow waits up to 4 s for the activity the splash starts.
        Activity next = Host.follow(4000);
        assertTrue(next instanceof CalibrationPCLessActivity);
        ViewFlipper flipper = next.findViewById(R.id.flipper_container);
        assertEquals(0, flipper.getDisplayedChild());
        assertEquals(next.getString(R.string.connect), ((TextView) next.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(0, DataManager.getInstance().getModel_n());
    }

    @Test
    public void aSplashClosedWithinItsTwoSecondsOpensNothingAfter() {
        Host.wifi(true);
        // The splash is destroyed before its two seconds are up; following for 3 s covers the
        // whole delay, so nothing may start.
        Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy();
        assertNull(Host.follow(3000));
    }

    @Test
    public void withoutWifiTheSplashShowsTheMessageAndItsOkClosesIt() {
        Host.wifi(false);
        SplashActivity splash = Host.launch(SplashActivity.class, null);
        assertTrue(Host.texts(splash).contains(splash.getString(R.string.wifi_disconnect_1)));

        ShadowDialog.getLatestDialog().findViewById(R.id.unconnected_popup_ok).performClick();
        // OK finishes the splash instead of going on to a wizard.
        assertTrue(splash.isFinishing());
    }
}
