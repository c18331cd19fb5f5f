package vd.samsung.mobilecalibration;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Camera;
import standin.DisplayStandIn;
import standin.Host;
import vd.samsung.mobilecalibration.control.DataManager;
import vd.samsung.mobilecalibration.control.Item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The calibration page (step 5), its run, the result screens and leaving the app, against DisplayStandIn. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationRunTest {
    private static final String IP = "127.0.6.2";
    /** R, G, B gain and backlight the displays hold before the wizard: the first values the app reads. */
    private static final int[] FIRST = {400, 420, 440, 80};
    /**
     * Null until calibrationPage runs; the permission test never starts it.
     */
    private DisplayStandIn displays;
    private List<DisplayStandIn.Display> wall;
    private PcLessWizard w;
    private CalibrationPCLessActivity page;

    @Before
    public void freshApp() {
        PcLessWizard.freshApp();
        // Cleared so that until(() -> Host.ended) cannot succeed on an end left over from an
        // earlier test.
        Host.ended = false;
    }

    /**
     * Sockets are reset before the displays stop, as in CalibratedWall.close, so that no reader
     * spins on a display that has hung up.
     */
    @After
    public void closeConnections() {
        DataManager.getInstance().socketAllReset();
        PcLessWizard.freshApp();
        Host.sleep(300);
        if (displays != null) displays.stop();
    }

    /**
     * The camera picture's 2 x 2 wall as a loop-out chain, ids 1-4 row by row, holding FIRST; the wizard
     * through to Picture settings, target values with one round, and Next to the calibration page.
     */
    private void calibrationPage() throws IOException {
        calibrationPage(IP);
    }

    private void calibrationPage(String ip) throws IOException {
        Camera.install();
        // One address that serves four displays with ids 1 to 4.
        displays = DisplayStandIn.start(ip + ":1-4");
        displays.log = null;
        wall = displays.displays(ip);
        for (DisplayStandIn.Display d : wall) {
            for (int c = 0; c < 3; c++) d.gain[c] = FIRST[c] * 128;
            d.backlight = FIRST[3];
        }
        // ID 1 has none of the picture features on that Next switches off and a restore switches back on
        wall.get(0).pictureEnhancement = wall.get(0).dynamicBacklight = wall.get(0).ecoSensor = 0;
        w = new PcLessWizard();
        page = w.wizard;
        // A 2 x 2 wall over RS-232 with ids 1 to 4. wall.get(i) is therefore id i + 1, going row
        // by row.
        w.rs232(2, 2, ip, "1-4");
        w.connect();
        w.toStep(4);
        page.findViewById(R.id.pictureSettings_cb_target).performClick();
        page.findViewById(R.id.pictureSettings_et_maxIteration).requestFocus();
        // One round: the run stops after a single iteration, which keeps each test short.
        PcLessWizard.type(page.findViewById(R.id.pictureSettings_et_maxIteration), "1");
        // Focus moves off the iteration field before Next, as it would when a user leaves the
        // field.
        page.findViewById(R.id.pictureSettings_et_colorTemperature_K).requestFocus();
        w.next();
    }

    /** Waits until the page shows a frame after the wall is measured (the progress overlay gone). */
    private void measured(Activity a) {
        ImageView camera = a.findViewById(R.id.cameraImageView);
        View overlay = a.findViewById(R.id.tv_progressing);
        // Waits for the first frame with the overlay gone.
        PcModeTest.until(a, () -> camera.getDrawable() != null && overlay.getVisibility() != View.VISIBLE, 60000);
        Drawable first = camera.getDrawable();
        // Then waits for a different drawable, so that at least one frame arrives after the wall
        // is measured.
        PcModeTest.until(a, () -> camera.getDrawable() != first, 60000);
    }

    /** Runs the looper, the clock going, until done; the app may end its process meanwhile. */
    static void until(BooleanSupplier done) {
        // 120 s, twice the per-wait limit of measured, because a run and the app's exit can take
        // longer.
        long end = System.currentTimeMillis() + 120000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Host.idle();
            Host.sleep(50);
        }
    }

    /**
     * Waits for the app to start that screen, passing over others (a frame in flight can start CompleteActivity
     * twice). Robolectric hands back started screens newest first, so what is left is older and is dropped: a
     * leftover CompleteActivity would otherwise be taken for a later run's.
     */
    private static Intent opens(Class<? extends Activity> screen) {
        // A one-element array, because the lambda cannot assign a local variable. It hands back
        // the last intent read, and the clear that follows drops any others still queued.
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && next[0].getComponent() != null && screen.getName().equals(next[0].getComponent().getClassName()));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return next[0];
    }

    private static void key(Activity a, int code) {
        // Only the down event is sent; no up event follows.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Host.idle();
    }

    private void assertHolds(int r, int g, int b, int backlight, DisplayStandIn.Display d) {
        // Both sides are compared as one string, so a failure shows all four values of that
        // display at once.
        assertEquals(d + " gains and backlight", r + "/" + g + "/" + b + " " + backlight,
                d.rGain() + "/" + d.gGain() + "/" + d.bGain() + " " + d.backlight);
    }

    @Test
    public void aRefusedCameraPermissionShowsWhyItIsNeeded() {
        DataManager.getInstance().setPCMode(false);
        CalibrationPCLessActivity a = Robolectric.buildActivity(CalibrationPCLessActivity.class).setup().get();
        // Robolectric grants no permission unless told to, so the page asks for one as it starts;
        // only the first permission asked for is checked.
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        a.onRequestPermissionsResult(CalibrationPCLessActivity.PERMISSIONS_REQUEST_CODE, asked,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(PcModeTest.shows(a, R.string.permission_access));
    }

    @Test
    public void onceTheWallIsMeasuredAVolumeKeyRunsARoundOnTheDisplaysThenCompleteOpens() throws IOException {
        calibrationPage();
        page.findViewById(R.id.bt_next).performClick();
        // Next before the wall is measured is refused with a popup that OK closes.
        assertTrue(PcModeTest.shows(page, R.string.calbration_not_ready));
        PcLessWizard.answer().findViewById(R.id.unconnected_popup_ok).performClick();

        measured(page);
        key(page, KeyEvent.KEYCODE_VOLUME_UP);
        // The volume-up key starts the same run that Next does.
        assertTrue(Host.follow(120000) instanceof CompleteActivity);
        // the round read the defaults that Next wrote (512, 100) and wrote the new gains the frame gave
        DataManager dm = DataManager.getInstance();
        for (int i = 0; i < 4; i++) {
            Item cell = dm.getItemToID(i);
            // Ids go row by row: item 3 (id 4) is row 1, column 1, and 1 * 2 + 1 = 3.
            assertEquals(i, cell.getRow() * 2 + cell.getColumn());
            assertHolds(cell.getRGain(), cell.getGGain(), cell.getBGain(), cell.getBackLight(), wall.get(i));
            // 512 is the default gain that Next wrote, so a different value means the round wrote
            // its own gain.
            assertNotEquals(512, wall.get(i).rGain());
        }
        // the darker, bluer cell (bottom right, id 4) gets its own gains
        assertNotEquals(wall.get(0).rGain(), wall.get(3).rGain());
    }

    @Test
    public void completeShowsBothFramesResetRestoresRetryRunsAgainApplySavesAndManualOpensItsScreen() throws IOException {
        calibrationPage();
        measured(page);
        page.findViewById(R.id.bt_next).performClick();
        CompleteActivity done = (CompleteActivity) Host.follow(120000);
        DataManager dm = DataManager.getInstance();
        ImageView before = done.findViewById(R.id.beforeContentImageView), after = done.findViewById(R.id.afterContentImageView);
        until(() -> before.getDrawable() != null && after.getDrawable() != null);
        // Complete shows DataManager's own before bitmap, the same object, not a copy.
        assertSame(dm.getBeforeCapture(), ((BitmapDrawable) before.getDrawable()).getBitmap());
        ((TabLayout) done.findViewById(R.id.completeTabLayout)).getTabAt(1).select();
        assertTrue(after.isShown());
        assertSame(dm.getAfterCapture(), ((BitmapDrawable) after.getDrawable()).getBitmap());

        done.findViewById(R.id.completeManualCalibrationButton).performClick();
        // Manual's intent is only checked, not launched, so Complete stays the screen the next
        // clicks go to.
        opens(ManualCalibrationActivity.class);

        done.findViewById(R.id.completeResetButton).performClick();
        opens(AllDoneActivity.class);
        // Reset writes the values the app first read back onto every display.
        for (DisplayStandIn.Display d : wall) assertHolds(FIRST[0], FIRST[1], FIRST[2], FIRST[3], d);

        done.findViewById(R.id.completeManualRetryButton).performClick();
        // Retry reopens the calibration page at step 5. The page is launched from that intent so a
        // second run can be driven.
        CalibrationPCLessActivity again = Host.launch(CalibrationPCLessActivity.class, opens(CalibrationPCLessActivity.class));
        assertEquals(5, dm.getCurrentStep());
        measured(again);
        again.findViewById(R.id.bt_next).performClick();
        done = Host.launch(CompleteActivity.class, opens(CompleteActivity.class));
        done.findViewById(R.id.completeApplyButton).performClick();
        opens(AllDoneActivity.class);
        for (int i = 0; i < 4; i++) {
            DisplayStandIn.Display d = wall.get(i);
            Item cell = dm.getItemToID(i);
            assertHolds(cell.getRGain(), cell.getGGain(), cell.getBGain(), cell.getBackLight(), d);
            assertNotEquals(FIRST[0], d.rGain());
            // Apply also saves the gains on the displays, so each saved gain equals the live gain.
            for (int c = 0; c < 3; c++) assertEquals(d.gain[c], d.savedGain[c]);
            // Three features per display. Id 1 started with all three off and stays that way; the
            // others are switched back on.
            assertEquals(i == 0 ? 0 : 3, d.pictureEnhancement + d.dynamicBacklight + d.ecoSensor);
        }
    }

    @Test
    public void aResetOrAManualCancelTheDisplaysDoNotAnswerClosesItsSpinnerAndSaysSo() throws IOException {
        calibrationPage("127.0.12.2");
        measured(page);
        page.findViewById(R.id.bt_next).performClick();
        CompleteActivity done = (CompleteActivity) Host.follow(120000);
        wall.get(0).loopOut = false; // the chain cut after the first display: the others get no frame
        View reset = done.findViewById(R.id.completeResetButton);
        reset.performClick();
        // Waits until Reset is enabled again, which happens once the failed exchange has been
        // handled.
        PcModeTest.until(done, reset::isEnabled, 10000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Reset Fail", ShadowToast.getTextOfLatestToast());

        wall.get(0).loopOut = true;
        done.findViewById(R.id.completeManualCalibrationButton).performClick();
        ManualCalibrationActivity manual = Host.launch(ManualCalibrationActivity.class, opens(ManualCalibrationActivity.class));
        ViewGroup cells = manual.findViewById(R.id.manualCalibrationTableLayout);
        ((ViewGroup) cells.getChildAt(0)).getChildAt(0).performClick();
        DataManager dm = DataManager.getInstance();
        int red = dm.getItemRowColmn(0, 0, dm.getItemArr()).getRGain();
        manual.findViewById(R.id.manualCalibration_plus_Rgain).performClick();
        manual.findViewById(R.id.manualCalibrationTestButton).performClick();
        PcModeTest.until(manual, () -> manual.findViewById(R.id.manualCalibrationApplyButton).isEnabled(), 10000);
        // The chain is cut again after the Test, so the write-back on Cancel gets no answer.
        wall.get(0).loopOut = false;
        manual.findViewById(R.id.manualCalibrationCancelButton).performClick();
        PcModeTest.until(manual, () -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
        assertEquals("Manual Apply Fail", ShadowToast.getTextOfLatestToast());
        assertEquals(red, dm.getItemRowColmn(0, 0, dm.getItemArr()).getRGain()); // the values from before the Test stay
    }

    @Test
    public void allDoneMoreCalibrationReopensTheMatrixPageBackAsksAndDoneTurnsThePatternOffAndEndsTheApp() throws IOException {
        calibrationPage();
        // Launched directly with no intent; the displays are still at the calibration page's
        // state.
        AllDoneActivity all = Host.launch(AllDoneActivity.class, null);
        all.findViewById(R.id.moreCalBtn).performClick();
        Activity wizard = Host.follow(5000);
        // More calibration returns to wizard page 3, the matrix size page.
        assertEquals(3, PcModeTest.page(wizard));
        assertTrue(PcModeTest.shows(wizard, R.string.matrixsize));
        // The first values are dropped, so a new run reads them afresh.
        assertNull(DataManager.getInstance().itemFirstArr);

        key(all, KeyEvent.KEYCODE_BACK);
        assertTrue(PcModeTest.shows(all, R.string.finish_popup_ment));
        // Cancel keeps the screen, and the displays keep the gray pattern.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(all.isFinishing());
        for (DisplayStandIn.Display d : wall) assertEquals("gray", d.pattern);

        all.findViewById(R.id.doneBtn).performClick();
        // Done ends the app. Waiting on Host.ended also lets the pattern-off commands reach the
        // displays.
        until(() -> Host.ended);
        assertTrue(all.isFinishing());
        for (DisplayStandIn.Display d : wall) assertEquals("off", d.pattern);
    }

    @Test
    public void prevRestoresTheFirstValuesOnTheDisplaysAndReturnsToPictureSettings() throws IOException {
        calibrationPage();
        // These are also the values the Prev check below must replace.
        for (DisplayStandIn.Display d : wall) assertHolds(512, 512, 512, 100, d); // Next set the defaults

        page.findViewById(R.id.bt_pre).performClick();
        // Prev takes the wizard back to step 4, Picture settings.
        w.waitFor(() -> DataManager.getInstance().getCurrentStep() == 4);
        assertTrue(PcModeTest.shows(page, R.string.picturesetting));
        for (DisplayStandIn.Display d : wall) {
            assertHolds(FIRST[0], FIRST[1], FIRST[2], FIRST[3], d);
            assertEquals(d == wall.get(0) ? 0 : 3, d.pictureEnhancement + d.dynamicBacklight + d.ecoSensor); // VMRNU back on
        }
    }

    @Test
    public void backOnAWizardPageAsksCancelStaysOkRestoresTheBacklightVmrnuAndPatternThenEndsTheApp() throws IOException {
        calibrationPage();
        key(page, KeyEvent.KEYCODE_BACK);
        assertTrue(PcModeTest.shows(page, R.string.finish_popup_ment));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(PcModeTest.shows(page, R.string.finish_popup_ment));
        // Cancel leaves the page at step 5.
        assertEquals(5, DataManager.getInstance().getCurrentStep());

        key(page, KeyEvent.KEYCODE_BACK);
        // OK restores the backlight and the picture features, turns the pattern off, and ends the
        // app.
        answer(DialogInterface.BUTTON_POSITIVE);
        until(() -> Host.ended);
        assertTrue(page.isFinishing());
        for (DisplayStandIn.Display d : wall) {
            assertHolds(512, 512, 512, FIRST[3], d); // the backlight alone goes back
            assertEquals(d == wall.get(0) ? 0 : 3, d.pictureEnhancement + d.dynamicBacklight + d.ecoSensor);
            assertEquals("off", d.pattern);
        }
    }
}
