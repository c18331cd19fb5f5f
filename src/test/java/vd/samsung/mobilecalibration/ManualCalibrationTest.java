/*
 * Drives ManualCalibrationActivity on a 1 x 2 wall that CalibratedWall leaves as a finished
 * calibration run. Each test picks a display's cell, changes its values by typing, steps or held
 * presses, and checks the four fields, the buttons' enabled states and what each display holds.
 * Values reach the displays only through Test, so a check of the displays tells whether that
 * exchange has run. A new wall and screen are made before each test and closed after it.
 */
package vd.samsung.mobilecalibration;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import standin.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ManualCalibrationActivity against a 1 x 2 wall of DisplayStandIn displays a calibration run left. */
@RunWith(RobolectricTestRunner.class)
public class ManualCalibrationTest {
    /**
     * Index 0 to 3 is R, G, B gain and backlight, the same order as the CALIBRATED rows and
     * held().
     */
    private static final int[] FIELDS = {R.id.manualCalibrationRgainEditText, R.id.manualCalibrationGgainEditText,
            R.id.manualCalibrationBgainEditText, R.id.manualCalibrationBacklightEditText};
    private static final int[] PLUS = {R.id.manualCalibration_plus_Rgain, R.id.manualCalibration_plus_Ggain,
            R.id.manualCalibration_plus_Bgain, R.id.manualCalibration_plus_Backlight};
    private static final int[] MINUS = {R.id.manualCalibration_minus_Rgain, R.id.manualCalibration_minus_Ggain,
            R.id.manualCalibration_minus_Bgain, R.id.manualCalibration_minus_Backlight};
    private static final int TEST = R.id.manualCalibrationTestButton, APPLY = R.id.manualCalibrationApplyButton,
            RESET = R.id.manualCalibrationResetButton, RESET_ALL = R.id.manualCalibrationResetAllButton;
    private static final int[][] CALIBRATED = CalibratedWall.CALIBRATED;
    private CalibratedWall wall;
    private ActivityController<ManualCalibrationActivity> controller;
    private ManualCalibrationActivity screen;

    @Before
    public void openOnACalibratedWall() throws IOException {
        // Display 0 starts at {400, 380, 360, 90} and display 1 at {450, 430, 410, 80}.
        wall = new CalibratedWall("127.0.7.2", "127.0.7.3");
        controller = wall.open();
        screen = controller.get();
    }

    @After
    public void closeConnections() {
        wall.close();
    }

    @Test
    public void pickingADisplayChecksOnlyItsCellAndLoadsItsValues() {
        // Cells are labelled with the display number, starting at 1.
        assertEquals("1", cell(0).getText().toString());
        assertEquals("2", cell(1).getText().toString());
        pick(1);
        assertTrue(cell(1).isChecked());
        assertArrayEquals(wall.held(1), fields());
        pick(0);
        assertTrue(cell(0).isChecked() && !cell(1).isChecked());
        assertArrayEquals(wall.held(0), fields());
    }

    @Test
    public void typingStepsALongPressAndLinkedGainsAdjustThePickedDisplayAndEnableTheButtons() {
        pick(0);
        assertFalse(enabled(TEST) || enabled(RESET) || enabled(RESET_ALL));
        click(PLUS[0]);
        click(MINUS[3]);
        // One step each: R 400 + 1 = 401 and backlight 90 - 1 = 89.
        assertArrayEquals(new int[]{401, 380, 360, 89}, fields());
        assertTrue(enabled(TEST) && enabled(RESET) && enabled(RESET_ALL));
        assertFalse(enabled(APPLY));

        hold(MINUS[1], 5000); // a repeat every 100 ms would step 50 times at most
        assertTrue(fields()[1] < 380 - 50);

        screen.findViewById(R.id.manualCalibrationCheckBox).performClick();
        // With the gains linked, the typed 300.7 is cut to 300, and G and B follow it to 300.
        type(FIELDS[0], "300.7");
        type(FIELDS[3], "150");
        screen.onVisibilityChanged(false); // the keyboard closes
        // The backlight typed as 150 is capped to 100 when the keyboard closes.
        assertArrayEquals(new int[]{300, 300, 300, 100}, fields());

        pick(1);
        // Display 1 is unchanged, so its Reset is off. Test and Reset All stay on because display
        // 0 still differs.
        assertFalse(enabled(RESET));
        assertTrue(enabled(TEST) && enabled(RESET_ALL));
        assertArrayEquals(CALIBRATED[0], wall.held(0)); // nothing reaches the displays before Test
    }

    @Test
    public void testWritesTheChangedValuesAndApplyKeepsThemAndShowsTheManualMessage() {
        pick(1);
        click(PLUS[2]);
        click(MINUS[3]);
        test();
        // Display 1 started at {450, 430, 410, 80}: B 410 + 1 = 411 and backlight 80 - 1 = 79.
        assertArrayEquals(new int[]{450, 430, 411, 79}, wall.held(1));
        assertArrayEquals(CALIBRATED[0], wall.held(0));
        assertFalse(enabled(TEST) || enabled(RESET_ALL)); // the tested values are the ones to compare with now
        click(PLUS[0]);
        // Moving R after the Test turns Apply off until the new value is tested; stepping it back
        // restores the tested values.
        assertFalse(enabled(APPLY)); // a value not tested is not applied
        click(MINUS[0]);

        click(APPLY);
        Activity complete = Host.follow(2000);
        assertTrue(complete instanceof CompleteActivity);
        ((TabLayout) complete.findViewById(R.id.completeTabLayout)).getTabAt(1).select();
        assertTrue(Host.texts(complete).contains(complete.getString(R.string.after_manual_message)));
        assertArrayEquals(new int[]{450, 430, 411, 79}, wall.held(1));
    }

    @Test
    public void resetRestoresThePickedDisplayResetAllEveryDisplayAndCancelAfterATestWritesTheOldValuesBack() {
        pick(0);
        click(PLUS[0]);
        pick(1);
        click(PLUS[0]);
        click(RESET);
        // Reset restores only display 1 to its calibrated values.
        assertArrayEquals(CALIBRATED[1], fields());
        assertFalse(enabled(RESET));
        assertTrue(enabled(RESET_ALL));
        pick(0);
        // Display 0 keeps its unreset step, 400 + 1.
        assertEquals(401, fields()[0]);
        click(RESET_ALL);
        assertArrayEquals(CALIBRATED[0], fields());
        assertFalse(enabled(TEST) || enabled(RESET_ALL));

        click(MINUS[3]);
        test();
        // 90 - 1 = 89 reaches the display only through Test.
        assertEquals(89, wall.held(0)[3]);
        click(R.id.manualCalibrationCancelButton);
        assertTrue(Host.follow(10000) instanceof CompleteActivity);
        // Cancel after a Test writes the calibrated values back.
        assertArrayEquals(CALIBRATED[0], wall.held(0));
    }

    @Test
    public void aClearedFieldStepsFromThePickedDisplaysValue() {
        pick(0);
        type(FIELDS[0], "");
        // With R empty, the step starts from the display's 400 and gives 401.
        click(PLUS[0]);
        type(FIELDS[1], "");
        hold(MINUS[1], 1000);
        assertEquals(401, fields()[0]);
        assertTrue(fields()[1] < 380);
    }

    @Test
    public void turningTheScreenKeepsThePickedDisplayAndItsValues() {
        pick(1);
        click(PLUS[0]);
        RuntimeEnvironment.setQualifiers("+port");
        ManualCalibrationActivity turned = controller.configurationChange().get();
        assertNotSame(screen, turned); // made anew, as the activity handles no configuration change
        screen = turned;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the reload waits 100 ms
        assertTrue(cell(1).isChecked() && !cell(0).isChecked());
        // Display 1's R 450 + 1 = 451 survives the rotation.
        assertArrayEquals(new int[]{451, 430, 410, 80}, fields());
        test();
        assertArrayEquals(new int[]{451, 430, 410, 80}, wall.held(1));
    }

    @Test
    public void aFieldLeftOrTheKeyboardClosedCapsAGainAt512AndTheBacklightAt100() {
        pick(0);
        type(FIELDS[0], "513");
        type(FIELDS[1], "512");
        type(FIELDS[3], "101");
        type(FIELDS[2], "360");
        // Moving to the next field caps the last one: 513 becomes 512, 512 stays, and 101 becomes
        // 100. 360 is in range.
        assertArrayEquals(new int[]{512, 512, 360, 100}, fields());
        type(FIELDS[3], "100");
        screen.onVisibilityChanged(false);
        assertEquals(100, fields()[3]);
    }

    @Test
    public void linkedStepsMoveEachGainUpToItsOwnBoundAndEachDisplayKeepsItsLink() {
        pick(1);
        // 511 is one below the 512 bound.
        type(FIELDS[0], "511");
        assertEquals(430, fields()[1]); // unlinked, typing moves one gain
        CheckBox linked = screen.findViewById(R.id.manualCalibrationCheckBox);
        linked.performClick();
        for (int i = 0; i < 3; i++) click(PLUS[1]);
        // Three linked steps: R goes 511 to 512 and then stops at the bound, while G goes 430 to
        // 433 and B 410 to 413.
        assertArrayEquals(new int[]{512, 433, 413, 80}, fields());
        pick(0);
        // The link is kept per display: display 0 was never linked.
        assertFalse(linked.isChecked());
        pick(1);
        assertTrue(linked.isChecked());
    }

    @Test
    public void stepsWaitForAPickedDisplayAndAChangeBackDisablesTheButtons() {
        click(PLUS[0]);
        // With no display picked, steps change nothing and every button stays off.
        assertFalse(enabled(TEST) || enabled(RESET) || enabled(RESET_ALL) || enabled(APPLY));
        pick(0);
        click(PLUS[0]);
        click(MINUS[0]);
        // A step up and back leaves the values as they were, so the buttons turn off again.
        assertFalse(enabled(TEST) || enabled(RESET) || enabled(RESET_ALL));
        screen.findViewById(FIELDS[3]).requestFocus(); // steps wait while the backlight is typed
        click(PLUS[3]);
        // The backlight step was ignored, so every field still shows display 0's calibrated
        // values.
        assertArrayEquals(CALIBRATED[0], fields());
    }

    private RadioButton cell(int i) {
        // A 1 x N wall has one row; cell i is display i.
        ViewGroup row = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.manualCalibrationTableLayout)).getChildAt(0);
        return (RadioButton) row.getChildAt(i);
    }

    private void pick(int i) {
        cell(i).performClick();
        Host.idle();
    }

    private int[] fields() {
        // Each field is parsed as an int, so a field that is empty or holds a decimal would throw.
        // Tests call this only after the screen has rewritten the fields.
        return Arrays.stream(FIELDS).map(id -> Integer.parseInt(((EditText) screen.findViewById(id)).getText().toString())).toArray();
    }

    private boolean enabled(int id) {
        return screen.findViewById(id).isEnabled();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Host.idle();
    }

    /** Types over the field's text as the user does: it takes the focus, and the keyboard commits the text. */
    private void type(int id, String text) {
        EditText field = screen.findViewById(id);
        field.requestFocus();
        field.selectAll();
        // Committing with the whole text selected replaces it, as typing over a selection does.
        field.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
        Host.idle();
    }

    /**
     * Presses the button for ms on the looper's clock, then lets go. Frames wait for that clock
     * meanwhile: by default Robolectric moves the clock on a frame each, so idling under a running
     * button animation never ends while the repeat is held.
     */
    private void hold(int id, long ms) {
        ShadowChoreographer.setPaused(true);
        View button = screen.findViewById(id);
        long down = SystemClock.uptimeMillis();
        // The touch lands at (1, 1), inside the button, so the press is held on the button.
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The clock moves in 10 ms slices, so a 5000 ms hold runs 500 of them and the repeat timer
        // fires between slices.
        for (int i = 0; i < ms / 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        Host.idle();
    }

    /** Taps Test and waits for the exchange with the displays to end (Apply enables). */
    private void test() {
        click(TEST);
        PcModeTest.until(screen, () -> enabled(APPLY), 10000);
    }
}
