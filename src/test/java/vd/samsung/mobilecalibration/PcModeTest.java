/*
 * Drives the PC-mode calibration wizard under Robolectric against a PcProgramStandIn listening on
 * loopback, and checks both the screens shown and the control codes and panel values the PC
 * program received. setUp resets the process-wide DataManager singleton and starts a PC program
 * serving a 2-row by 3-column wall. tearDown stops that program and the calibration camera. The
 * helpers until, next and connected pump the paused main looper until DataManager's step changes,
 * so clicks and socket replies handled on other threads get processed. Every test relies on setUp
 * clearing the step, the modes and itemFirstArr, because the singleton keeps them between tests.
 */
package vd.samsung.mobilecalibration;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import standin.Camera;
import standin.Host;
import standin.PcProgramStandIn;
import vd.samsung.mobilecalibration.control.DataManager;
import vd.samsung.mobilecalibration.view.VScroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PC mode from the screen against the PC program stand-in on loopback (issue 8, jobs 1 to 6). */
@RunWith(RobolectricTestRunner.class)
public class PcModeTest {
    private PcProgramStandIn pc;
    /**
     * This is the singleton, not a copy, so whatever one test writes here is still there in the
     * next test unless setUp overwrites it.
     */
    private final DataManager dm = DataManager.getInstance();

    @Before
    public void setUp() throws Exception {
        // Stopped before anything else so that a calibration loop left over from the previous test
        // cannot act on this test's screens.
        PcLessWizard.stopCamera();
        Host.wifi(true);
        dm.setCurrentStep(0);
        dm.setPCMode(true);
        dm.setUIMode(false);
        // Cleared so that the gains read back on the picture-settings page come from this test's
        // PC program and not from an earlier run.
        dm.itemFirstArr = null;
        // The wall served is 2 rows by 3 columns, as connectLoadsTheWallFromThePcProgramAndMovesOn
        // asserts; the listening port is read back later with pc.port().
        pc = PcProgramStandIn.start(0, 2, 3);
    }

    @After
    public void tearDown() throws Exception {
        dm.setCurrentStep(0); // the drop below is then no news to the screen
        pc.stop();
        PcLessWizard.stopCamera();
    }

    /** The calibration loop and its camera outlive a test: stop them, the next test starts afresh. */
    /**
     * Runs the main looper, its clock moving on, until the condition holds, then ends the page slides
     * begun and goes on; fails after ms. A page shown at the end is still sliding in: the wizard has
     * not turned to it yet.
     */
    static void until(Activity a, BooleanSupplier condition, long ms) {
        // The deadline uses wall-clock time, not the looper's clock, because idleFor only moves
        // the simulated clock while the socket threads run in real time.
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // Each pass advances the paused main looper by 100 ms of simulated time, which runs
            // the messages posted or delayed into that window.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            // The condition is checked before the deadline, so a condition met on the last pass
            // still succeeds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Host.slides(a);
            // A short real-time pause gives the socket threads a chance to deliver before the next
            // pass.
            Host.sleep(20);
        }
    }

    /**
     * Returns the index of the wizard page on screen: 0 is the connection page and 4 is the
     * calibration page, as the tests below use them.
     */
    static int page(Activity a) {
        return ((ViewFlipper) a.findViewById(R.id.flipper_container)).getDisplayedChild();
    }

    /**
     * Matches the whole resolved string against the texts Host.texts collects from the activity,
     * not a substring of one.
     */
    static boolean shows(Activity a, int text) {
        return Host.texts(a).contains(a.getString(text));
    }

    /** Types the address and port into the Connection page as a user would, box by box. */
    private CalibrationActivity typeAddress(String port) {
        CalibrationActivity a = Host.launch(CalibrationActivity.class, null);
        int[] boxes = {R.id.et_ip_address_1, R.id.et_ip_address_2, R.id.et_ip_address_3, R.id.et_ip_address_4, R.id.et_port_number};
        String[] texts = {"127", "0", "0", "1", port};
        for (int i = 0; i < boxes.length; i++) {
            EditText box = a.findViewById(boxes[i]);
            box.requestFocus();
            box.setText(texts[i]);
        }
        return a;
    }

    /**
     * Connects to this test's PC program, then waits for DataManager's step to reach 1 instead of
     * the page index, because the page may still be sliding in.
     */
    private CalibrationActivity connected() {
        CalibrationActivity a = typeAddress(String.valueOf(pc.port()));
        a.findViewById(R.id.bt_next).performClick();
        until(a, () -> dm.getCurrentStep() == 1, 8000);
        return a;
    }

    /**
     * Taps Next once, then waits up to 8 s of real time for DataManager's step to reach the given
     * value.
     */
    private void next(Activity a, int step) {
        a.findViewById(R.id.bt_next).performClick();
        until(a, () -> dm.getCurrentStep() == step, 8000);
    }

    @Test
    public void prevOnThePcLessFirstPageOpensTheModeSelectorWhichOpensEitherWizard() {
        // PC mode is turned off first so that the activity launched is the PC-less wizard; the
        // selector is expected to turn it back on.
        dm.setPCMode(false);
        Activity pcLess = Host.launch(CalibrationPCLessActivity.class, null);
        pcLess.findViewById(R.id.bt_pre_full).performClick();
        Activity select = Host.follow(4000);
        assertTrue(select instanceof SelectConnectionActivity);

        select.findViewById(R.id.bt_pc_mode).performClick();
        Activity pcWizard = Host.follow(4000);
        assertTrue(pcWizard instanceof CalibrationActivity);
        assertTrue(dm.isPCMode());
        assertEquals(0, page(pcWizard));

        // The same selector is tapped again after it has already opened the PC wizard, so both of
        // its buttons stay usable and each sets the mode flag.
        select.findViewById(R.id.bt_pc_less_mode).performClick();
        assertTrue(Host.follow(4000) instanceof CalibrationPCLessActivity);
        assertFalse(dm.isPCMode());
    }

    @Test
    public void connectLoadsTheWallFromThePcProgramAndMovesOn() {
        CalibrationActivity a = connected();
        assertEquals(1, page(a));
        // The first frame the PC program received is the connect request, control "03".
        assertEquals("03", pc.received.get(0));
        assertEquals(6, dm.getItemTotalArr().size());
        assertEquals(2, dm.getTotalRow());
        assertEquals(3, dm.getTotalColumn());
        // panel 6 sits at row 2, column 3 on the PC; the app keeps it 0-based
        assertEquals(5, dm.getIDToRowColmn(1, 2));
    }

    @Test
    public void connectWithoutPortOrToAPortWhereNothingAnswersShowsItsMessage() throws Exception {
        // An empty port box fails before any socket is opened, so a single idle is enough for the
        // popup to appear.
        CalibrationActivity a = typeAddress("");
        a.findViewById(R.id.bt_next).performClick();
        Host.idle();
        assertTrue(shows(a, R.string.unconnected_popup));
        ShadowDialog.getLatestDialog().dismiss();

        int dead;
        // Binding to port 0 yields a free port, and the socket is closed when the try block ends,
        // so nothing in this test listens there.
        try (ServerSocket s = new ServerSocket(0)) { dead = s.getLocalPort(); }
        ((EditText) a.findViewById(R.id.et_port_number)).setText(String.valueOf(dead));
        a.findViewById(R.id.bt_next).performClick();
        until(a, () -> shows(a, R.string.unconnected_pc_connection_fail_popup), 8000);
        // A failed connection leaves the wizard at step 0.
        assertEquals(0, dm.getCurrentStep());
    }

    @Test
    public void wallTypeMatrixShowIdAndPictureSettingsSetTheDefaultGainsOnThePc() {
        // Panel 2 is given values other than the 512 and 100 written later, so the read-back of
        // the first values can be told apart from the defaults.
        pc.panel(2).rGain = 300;
        pc.panel(2).backLight = 80;
        CalibrationActivity a = connected();
        next(a, 2);

        a.findViewById(R.id.matrix_ll_click_show_id).performClick();
        // Each tap is sent over the socket, so the test waits for the PC program's flag to change
        // each time.
        until(a, () -> pc.showId, 4000);
        a.findViewById(R.id.matrix_ll_click_show_id).performClick();
        until(a, () -> !pc.showId, 4000);
        a.findViewById(R.id.matrix_ll_click_matrix).performClick();
        // the 5 x 5 picker fits its page in height: it does not scroll
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The picker fills its table after it opens; cell 4_4 is the last cell of the 5 x 5 grid,
        // so its presence means the table is complete.
        until(a, () -> picker.findViewWithTag("matrix_table_4_4") != null, 4000);
        assertFalse(((VScroll) picker.findViewById(R.id.scroll_vertical_marix)).isEnableScrolling());
        ShadowDialog.getLatestDialog().findViewById(R.id.matrix_popup_bottom_btn_ok).performClick();
        // OK without picking a cell keeps the wall size that came from the PC: 2 rows and 3
        // columns.
        assertEquals(2, dm.getRow());
        assertEquals(3, dm.getColumn());
        next(a, 3);

        a.findViewById(R.id.pictureSettings_cb_target).performClick();
        a.findViewById(R.id.bt_next).performClick();
        // the calibration page slides in; the test stops there, before its camera starts
        until(a, () -> page(a) == 4, 8000);
        // the PC's gains were read back first (0x01), then every panel was written 512 / backlight 100 (0x02)
        assertEquals(300, dm.getItemCheckID(dm.itemFirstArr, 1).getRGain());
        assertEquals(80, dm.getItemCheckID(dm.itemFirstArr, 1).getBackLight());
        for (PcProgramStandIn.Panel p : pc.panels.values()) {
            assertEquals(512, p.rGain);
            assertEquals(100, p.backLight);
        }
        // A non-empty image shows that a picture was sent to the PC program before the calibration
        // page began.
        assertTrue(pc.image.length > 0);
    }

    @Test
    public void inUiTestModeShowIdWithoutAPcLinkOnlyTurnsItsLabel() {
        // UI test mode with no data process, so there is no PC link and Next moves on without one.
        dm.setUIMode(true);
        dm.sDataProcess = null;
        CalibrationActivity a = Host.launch(CalibrationActivity.class, null);
        next(a, 1);
        next(a, 2);
        a.findViewById(R.id.matrix_ll_click_show_id).performClick();
        // The label switches to the Show ID off text even though no PC receives the change.
        assertTrue(shows(a, R.string.matrix_show_id_off));
    }

    @Test
    public void aDroppedPcConnectionShowsTheMessageAndOkReopensTheWizardAtItsFirstPage() throws Exception {
        CalibrationActivity a = connected();
        // The PC program side closes the link while the wizard is at step 1.
        pc.drop();
        until(a, () -> shows(a, R.string.colorexport_disconnect), 8000);
        // OK on the disconnect popup starts CalibrationActivity again, and the assertions below
        // require it to open at page 0 with step 0.
        ShadowDialog.getLatestDialog().findViewById(R.id.unconnected_popup_ok).performClick();
        Activity again = Host.follow(4000);
        assertTrue(again instanceof CalibrationActivity);
        assertEquals(0, page(again));
        assertEquals(0, dm.getCurrentStep());
    }

    /** The control codes the PC program got, in order. */
    private List<String> codes() {
        // The PC program fills received while the test reads it, so the copy is made while holding
        // the list's lock.
        synchronized (pc.received) {
            // The first two characters of each received frame are its control code.
            return pc.received.stream().map(r -> r.substring(0, 2)).collect(Collectors.toList());
        }
    }

    /**
     * The wizard on a 2 x 2 wall, as the camera's picture shows one, in target mode with at most two
     * rounds; Next once the camera has measured the wall starts the run.
     */
    private CalibrationActivity calibrated() throws Exception {
        // The wall is rebuilt as 2 x 2 to match what the camera's picture shows; panel 2 again
        // gets values that differ from the defaults.
        pc.stop();
        pc = PcProgramStandIn.start(0, 2, 2);
        pc.panel(2).rGain = 300;
        pc.panel(2).backLight = 80;
        // Installed before connecting, so the calibration page finds the camera when it opens.
        Camera.install();
        CalibrationActivity a = connected();
        next(a, 2);
        next(a, 3);
        a.findViewById(R.id.pictureSettings_cb_target).performClick();
        EditText rounds = a.findViewById(R.id.pictureSettings_et_maxIteration);
        rounds.requestFocus();
        rounds.setText("2");
        // Focus leaves the rounds box before Next, as it would when a user moves to the next box.
        a.findViewById(R.id.pictureSettings_et_colorTemperature_K).requestFocus();
        next(a, 4);
        start(a);
        return a;
    }

    /** Taps Next on the calibration page once the camera has measured the wall. */
    private void start(CalibrationActivity a) {
        ImageView camera = a.findViewById(R.id.cameraImageView);
        View preparing = a.findViewById(R.id.tv_progressing);
        // Waits up to 30 s for the first frame to show and for the preparing overlay to hide.
        until(a, () -> camera.getDrawable() != null && preparing.getVisibility() != View.VISIBLE, 30000);
        // the overlay goes with the frame that ends the exposure loop; the next frame is measured
        Object measuring = camera.getDrawable();
        // A new drawable means a newer frame, the one that gets measured; Next is enabled only
        // after that.
        until(a, () -> camera.getDrawable() != measuring, 8000);
        assertTrue(a.findViewById(R.id.bt_next).isEnabled());
        a.findViewById(R.id.bt_next).performClick();
    }

    @Test
    public void eachCalibrationRoundReadsAndWritesTheFrameThroughThePcAndPrevRestoresTheFirstValues() throws Exception {
        CalibrationActivity a = calibrated();
        // Two rounds over the PC link may take up to 60 s before CompleteActivity opens.
        assertTrue(Host.follow(60000) instanceof CompleteActivity);
        // connect, Matrix size's Next (show ID off), the default gains, then two rounds of read and write
        assertEquals(List.of("03", "05", "01", "02", "01", "02", "01", "02"), codes());
        // The picture written to the PC program decodes to a width of 1920 pixels.
        assertEquals(1920, BitmapFactory.decodeByteArray(pc.image, 0, pc.image.length).getWidth());
        for (PcProgramStandIn.Panel p : pc.panels.values())
            assertEquals(dm.getItemToID(p.id - 1).getRGain(), p.rGain);
        // The rounds changed panel 2 away from the 300 that was read at the start.
        assertTrue(pc.panel(2).rGain != 300);

        // Prev from the calibration page goes back to step 3 and sends frames 8 and 9 (01, then
        // 02), which put panel 2's first values, 300 and 80, back on the PC.
        a.findViewById(R.id.bt_pre).performClick();
        until(a, () -> dm.getCurrentStep() == 3, 8000);
        assertEquals(List.of("01", "02"), codes().subList(8, 10));
        assertEquals(300, pc.panel(2).rGain);
        assertEquals(80, pc.panel(2).backLight);
    }

    @Test
    public void completeAndManualCalibrationWriteThroughThePcProgram() throws Exception {
        calibrated();
        CompleteActivity done = (CompleteActivity) Host.follow(60000);
        // the frame measured while the page pauses may ask for CompleteActivity again (the COMPLET state repeats message 2)
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // Reset writes the first values back (0x01, then 0x02) and opens AllDone
        done.findViewById(R.id.completeResetButton).performClick();
        // Reset's writes reach the PC program asynchronously, so the test waits for panel 2's red
        // gain to return to 300.
        until(done, () -> pc.panel(2).rGain == 300, 8000);
        assertEquals(80, pc.panel(2).backLight);
        assertTrue(Host.follow(4000) instanceof AllDoneActivity);

        // Apply leaves the PC as it is and opens AllDone
        int frames = pc.received.size();
        done.findViewById(R.id.completeApplyButton).performClick();
        assertTrue(Host.follow(4000) instanceof AllDoneActivity);

        // Manual: Test writes panel 1's red gain one down, Cancel writes it back and returns
        done.findViewById(R.id.completeManualCalibrationButton).performClick();
        Activity manual = Host.follow(4000);
        ((ViewGroup) ((ViewGroup) manual.findViewById(R.id.manualCalibrationTableLayout)).getChildAt(0)).getChildAt(0).performClick();
        manual.findViewById(R.id.manualCalibration_minus_Rgain).performClick();
        manual.findViewById(R.id.manualCalibrationTestButton).performClick();
        // Apply becomes enabled once Test's read and write have finished.
        until(manual, () -> manual.findViewById(R.id.manualCalibrationApplyButton).isEnabled(), 8000);
        // 512 from the default gains, one step down, gives 511.
        assertEquals(511, pc.panel(1).rGain);
        manual.findViewById(R.id.manualCalibrationCancelButton).performClick();
        CompleteActivity back = (CompleteActivity) Host.follow(8000);
        // Cancel wrote 512 back before CompleteActivity reopened.
        assertEquals(512, pc.panel(1).rGain);
        // Apply sent nothing: what came since is Test's and Cancel's read and write
        assertEquals(List.of("01", "02", "01", "02"), codes().subList(frames, codes().size()));

        // Retry runs the calibration page again, whose first round reads through the PC
        back.findViewById(R.id.completeManualRetryButton).performClick();
        CalibrationActivity again = (CalibrationActivity) Host.follow(4000);
        assertEquals(4, page(again));
        start(again);
        // Four codes came after frames, so the fifth one at frames + 4 is the first frame of the
        // retried round, and it must be a read, "01".
        until(again, () -> codes().size() > frames + 4, 30000);
        assertEquals("01", codes().get(frames + 4));
    }
}
