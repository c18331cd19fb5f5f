/*
 * Exercises CalibrationProcess and CoreDataProcess directly, with no screens. wall builds a
 * DataManager panel list, and fresh replaces the DataManager singleton before each test. rounds
 * feeds the process's private MDC_CallbackHandler a successful write acknowledgement for each
 * round and counts the rounds until the view handler receives message 2. goesOn calls the private
 * isMaxDeltaECheck by reflection.
 */
package vd.samsung.mobilecalibration.control;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules a PC-less run rests on: when its rounds go on or end, and the first round's backlight scaling. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationRoundsTest {
    private DataManager dm;
    private CalibrationProcess process;
    /**
     * Holds the obj of every message with what 2 that reaches the view handler: 1 when a run ends
     * normally, 0 for a failure.
     */
    private final List<Object> ends = new ArrayList<>();

    /** A wall of rows x columns, ids row by row, each at backlight 100; the reference is id 0 (top left). */
    private void wall(int rows, int columns) {
        dm.setRow(rows);
        dm.setColumn(columns);
        ArrayList<Item> items = new ArrayList<>();
        for (int id = 0; id < rows * columns; id++) {
            Item item = new Item(id);
            // For example, in a 2 x 3 wall, id 4 sits at row 1, column 1.
            item.setRow(id / columns);
            item.setColumn(id % columns);
            item.setBackLight(100);
            items.add(item);
        }
        dm.setItemArr(items);
        dm.setDefaultId(0);
    }

    @Before
    public void fresh() {
        // Clearing the static field makes getInstance build a new DataManager, so no earlier
        // test's settings remain.
        ReflectionHelpers.setStaticField(DataManager.class, "instance", null);
        dm = DataManager.getInstance();
        wall(2, 3);
        process = new CalibrationProcess(RuntimeEnvironment.getApplication());
        // The handler records only what 2 and returns true for it; every other message falls
        // through as unhandled.
        process.setCalibrationViewHandler(new Handler(Looper.getMainLooper(), m -> m.what == 2 && ends.add(m.obj)));
    }

    /** Answers each round's gain write as the displays do (what 11, done) until the run ends; the rounds it took. */
    private int rounds() {
        ends.clear();
        process.reset();
        Handler displays = ReflectionHelpers.getField(process, "MDC_CallbackHandler");
        // Gives up after 10 rounds and returns -1.
        for (int round = 1; round <= 10; round++) {
            Message written = Message.obtain();
            written.what = 11;
            written.obj = 1;
            // Called directly and synchronously; anything it posts runs in the idle that follows.
            displays.handleMessage(written);
            shadowOf(Looper.getMainLooper()).idle();
            if (!ends.isEmpty()) {
                assertEquals(1, ends.get(0));
                return round;
            }
        }
        return -1;
    }

    @Test
    public void aFailedReadOrWriteOnTheDisplaysPausesTheRunAndReportsTheFailure() {
        Handler displays = ReflectionHelpers.getField(process, "MDC_CallbackHandler");
        for (int what : new int[]{12, 11}) { // the gain read, the gain write
            ends.clear();
            process.reset();
            // The flag is forced on so the test can see the failure clear it.
            ReflectionHelpers.setField(process, "isDataCommunicationg", true);
            Message failed = Message.obtain();
            failed.what = what;
            failed.obj = 0;
            displays.handleMessage(failed);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList(0), ends); // the page's error popup, whose OK resets the run
            assertTrue(process.cameraPause);
            assertFalse(process.isDataCommunicationg()); // Back and Finish act at once again
        }
    }

    /** Whether a frame whose cells measure these ΔE (row by row) keeps the run going. */
    private boolean goesOn(float... deltaE) {
        ArrayList<float[]> cells = new ArrayList<>();
        // Each cell's ΔE goes in slot 6; the six slots before it are zero.
        for (float e : deltaE) cells.add(new float[]{0, 0, 0, 0, 0, 0, e});
        return ReflectionHelpers.callInstanceMethod(process, "isMaxDeltaECheck", ClassParameter.from(ArrayList.class, cells));
    }

    @Test
    public void targetModeRunsUpToTheIterationLimitAndCalModeAlwaysFourRounds() {
        dm.setCalMode(false);
        dm.setMaxIteration(3);
        assertEquals(3, rounds());
        // retryCnt starts at 0, so three rounds leave it at 2.
        assertEquals(2, process.retryCnt); // the page's last "attempt" number was retryCnt + 1
        dm.setMaxIteration(1);
        assertEquals(1, rounds());
        dm.setCalMode(true);
        // Cal mode ignores the iteration limit: it runs four rounds with a limit of 1 and also
        // with a limit of 8.
        assertEquals(4, rounds());
        dm.setMaxIteration(8);
        assertEquals(4, rounds());
    }

    @Test
    public void targetModeEndsOnceEveryCellIsBelowMaxEAndCalModeGoesOnWhatever() {
        dm.setCalMode(false);
        dm.setMaxE(2.0);
        assertFalse(goesOn(1.9f, 1.9f, 1.9f, 1.9f, 1.9f, 1.9f));
        // The comparison is strict: a cell at exactly 2.0 is not below maxE, so the run goes on.
        assertTrue(goesOn(1.9f, 1.9f, 1.9f, 2.0f, 1.9f, 1.9f));
        assertTrue(goesOn(1.9f, 1.9f, 1.9f, 1.9f, 1.9f, 9f));
        dm.setCalMode(true);
        assertTrue(goesOn(0, 0, 0, 0, 0, 0));
    }

    @Test
    public void theFirstRoundRaisesGainsUpTo450To500AndLowersTheBacklightAlikeSparingTheReferenceInCalMode() {
        wall(2, 2);
        dm.setCalMode(true);
        ArrayList<float[]> gains = new ArrayList<>();
        // A cell's largest gain of 450 or less is raised to 500 and the backlight is lowered by
        // the same factor. Cell 1: 500/450 ≈ 1.111 gives 333.3, 444.4, 500 and a backlight of
        // 100/1.111 = 90. Cell 3: 500/225 ≈ 2.222 gives 500, 444.4, 222.2 and a backlight of 45.
        // Cell 2's 451 is left alone, and cell 0 is the reference.
        for (float[] g : new float[][]{{300, 400, 450}, {300, 400, 450}, {451, 300, 200}, {225, 200, 100}}) {
            gains.add(new float[]{0, 0, 0, g[0], g[1], g[2], 5});
        }
        new CoreDataProcess(dm).BacklightCalculation(gains);
        float[][] now = {{300, 400, 450}, {333.3f, 444.4f, 500}, {451, 300, 200}, {500, 444.4f, 222.2f}};
        int[] backlight = {100, 90, 100, 45};
        for (int i = 0; i < 4; i++) {
            assertArrayEquals(now[i], new float[]{gains.get(i)[3], gains.get(i)[4], gains.get(i)[5]}, 0.1f);
            assertEquals(backlight[i], dm.getItemToID(i).getBackLight());
        }
        dm.setCalMode(false);
        new CoreDataProcess(dm).BacklightCalculation(gains);
        // In target mode the reference is scaled as well: its unchanged 450 becomes 500 and its
        // backlight becomes 90.
        assertEquals(500, gains.get(0)[5], 0.01f);
        assertEquals(90, dm.getItemToID(0).getBackLight());
    }
}
