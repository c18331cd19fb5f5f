package vd.samsung.mobilecalibration;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;

import standin.DisplayStandIn;
import standin.Host;
import vd.samsung.mobilecalibration.control.DataManager;
import vd.samsung.mobilecalibration.control.Item;

/**
 * A 1 x N RJ45 wall of DisplayStandIn displays connected through the PC-less wizard, and DataManager
 * as the wizard's steps 1-4 and a calibration run leave it when CompleteActivity's Manual button opens
 * ManualCalibrationActivity.
 */
class CalibratedWall {
    /** R, G, B gain and backlight the calibration run left on each display. */
    static final int[][] CALIBRATED = {{400, 380, 360, 90}, {450, 430, 410, 80}};
    final DisplayStandIn displays;
    /**
     * Addresses in the order given. Index i picks CALIBRATED[i], item i of the total array, and
     * held(i).
     */
    private final String[] ips;

    /**
     * At most two addresses can be given, one per CALIBRATED row; a third would go past the end of
     * the array at the loop below.
     */
    CalibratedWall(String... ips) throws IOException {
        this.ips = ips;
        displays = DisplayStandIn.start(ips);
        PcLessWizard page0 = new PcLessWizard();
        page0.rj45(1, ips.length, ips);
        page0.connect();
        DataManager dm = DataManager.getInstance();
        // Display sync's Next ends its show-ID round before the wizard goes on
        dm.sendEndID();
        // Waits until the show-ID overlay that sendEndID closes is gone, so the later steps start
        // from a quiet display control.
        page0.waitFor(() -> !dm.getDisplayControl().isShowing());
        // ViewFlipperMatrixSize's first init: the matrix is the whole wall
        dm.setRow(dm.getTotalRow());
        // For a 1 x 2 wall this sets both the row and the column count to the wall's totals, 1 and
        // 2.
        dm.setColumn(dm.getTotalColumn());
        // step 4's read (flag 1) keeps the values from before the default gains
        dm.itemFirstArr = dm.cloneArray(dm.getItemTotalArr());
        // the calibration run wrote its values to the displays, and its read (flag 0) left copies in itemArr
        for (int i = 0; i < ips.length; i++) {
            int[] v = CALIBRATED[i];
            DisplayStandIn.Display d = displays.display(ips[i]);
            for (int c = 0; c < 3; c++) d.gain[c] = v[c] * 128;
            d.backlight = v[3];
            // This relies on item i of the total array being the display at ips[i], the order the
            // wizard connected them in.
            Item item = dm.getItemTotalArr().get(i);
            item.setRGain(v[0]);
            item.setGGain(v[1]);
            item.setBGain(v[2]);
            item.setBackLight(v[3]);
        }
        dm.setItemArr(dm.cloneArray(dm.getItemTotalArr()));
        // Step 5 is the calibration step, the one the wizard had reached when the Manual button is
        // offered.
        dm.setCurrentStep(5);
    }

    /** Opens the screen with the intent CompleteActivity's Manual button starts; the controller turns it. */
    ActivityController<ManualCalibrationActivity> open() {
        ActivityController<ManualCalibrationActivity> screen = Robolectric.buildActivity(ManualCalibrationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ManualCalibrationActivity.class)).setup();
        // Lets the screen's startup work, such as its first reads from the displays, finish before
        // the test touches it.
        Host.idle();
        return screen;
    }

    /** R, G, B gain and backlight display i holds, on the app's scale. */
    int[] held(int i) {
        DisplayStandIn.Display d = displays.display(ips[i]);
        return new int[]{d.rGain(), d.gGain(), d.bGain(), d.backlight};
    }

    /** The app's sockets close first: a display hanging up under an open one leaves its reader spinning. */
    void close() {
        DataManager.getInstance().socketAllReset();
        // Gives the app's socket readers time to see their sockets closed before the displays
        // stop.
        Host.sleep(300);
        displays.stop();
        DataManager.getInstance().onDestroy(); // the next test starts from a fresh DataManager at step 0
    }
}
