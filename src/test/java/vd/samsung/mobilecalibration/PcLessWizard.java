/*
 * Works the PC-less wizard activity from its screen, as a user would, for the tests of every step.
 * The constructor clears DataManager and launches CalibrationPCLessActivity at a chosen step. rj45
 * or rs232 then fill page 0, connect taps Connect, and result waits for either the next page or a
 * dialog and returns the texts on screen. toStep and next carry on through Display sync and the
 * later pages. Every wait goes through waitFor, which polls with a 30 s limit; freshApp and
 * stopCamera clear static singletons that the app keeps between tests.
 */
package vd.samsung.mobilecalibration;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.ViewFlipper;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Host;
import vd.samsung.mobilecalibration.control.CalibrationProcess;
import vd.samsung.mobilecalibration.control.DataManager;
import vd.samsung.mobilecalibration.control.MCCamera;

/** The PC-less wizard opened fresh, page 0 filled and Connect tapped, and the later pages gone through, as a user would. */
class PcLessWizard {
    /**
     * The per-row octet fields of the RJ45 IP list, in address order.
     */
    private static final int[] ROW_IP = {R.id.ValueEditText_1, R.id.ValueEditText_2, R.id.ValueEditText_3, R.id.ValueEditText_4};
    /**
     * The single shared address fields of the RS232 loop-out layout, in octet order.
     */
    private static final int[] SHARED_IP = {R.id.settings_input_ip_edit_1, R.id.settings_input_ip_edit_2,
            R.id.settings_input_ip_edit_3, R.id.settings_input_ip_edit_4};
    final CalibrationPCLessActivity wizard;
    final ViewFlipper pages;

    PcLessWizard() {
        this(0);
    }

    /** Opened at that step's page, as the wizard comes back to the step it was at. */
    PcLessWizard(int step) {
        // Whatever an earlier test left is cleared first, and the mode and step are set before the
        // launch so that the activity opens with them.
        DataManager.getInstance().onDestroy();
        DataManager.getInstance().setPCMode(false);
        DataManager.getInstance().setCurrentStep(step);
        // Wi-Fi is reported on before the launch; tests that lose it switch it off through Host
        // later.
        Host.wifi(true);
        wizard = Host.launch(CalibrationPCLessActivity.class, null);
        pages = wizard.findViewById(R.id.flipper_container);
    }

    /** The app's singletons outlive a test: stops the camera loop so that the next test starts afresh. */
    static void freshApp() {
        stopCamera();
        // DataManager's static instance field is nulled by reflection after the camera loop has
        // stopped.
        ReflectionHelpers.setStaticField(DataManager.class, "instance", null);
    }

    static void stopCamera() {
        // A CalibrationProcess is destroyed only if one exists.
        if (CalibrationProcess.getInstance() != null) CalibrationProcess.getInstance().onDestroy();
        ReflectionHelpers.setStaticField(MCCamera.class, "instance", null);
    }

    void matrix(int rows, int columns) {
        // Rows first, then columns; type idles after each, so the IP list rebuilds before the next
        // entry.
        type(wizard.findViewById(R.id.settings_input_matrix_row), String.valueOf(rows));
        type(wizard.findViewById(R.id.settings_input_matrix_column), String.valueOf(columns));
    }

    /** RJ45: the matrix, then one address a row of the IP list. */
    void rj45(int rows, int columns, String... ips) {
        // Choosing the cable first switches page 0 to the RJ45 layout, which has one row of octets
        // for each address.
        wizard.findViewById(R.id.settings_rj45_cable).performClick();
        matrix(rows, columns);
        ListView list = wizard.findViewById(R.id.settings_listView);
        for (int i = 0; i < ips.length; i++) {
            // Limit -1 keeps empty octets: '127.0..8' yields four parts and the third is typed
            // empty. Fewer than four parts would throw on the index.
            String[] octets = ips[i].split("\\.", -1);
            for (int k = 0; k < 4; k++) type(list.getChildAt(i).findViewById(ROW_IP[k]), octets[k]);
        }
    }

    /** RS232 loop-out: the matrix, the shared address and the ID ranges, a row each (Add for each further one). */
    void rs232(int rows, int columns, String ip, String... ranges) {
        wizard.findViewById(R.id.settings_rs232_cable).performClick();
        matrix(rows, columns);
        String[] octets = ip.split("\\.", -1);
        for (int k = 0; k < 4; k++) type(wizard.findViewById(SHARED_IP[k]), octets[k]);
        ListView list = wizard.findViewById(R.id.listview_add_id_range);
        for (int i = 0; i < ranges.length; i++) {
            // Add is tapped only where row i shows it, and the idle lets the ListView lay out any
            // row it adds before getChildAt is used again.
            if (list.getChildAt(i).findViewById(R.id.bt_add_ID).isShown()) {
                list.getChildAt(i).findViewById(R.id.bt_add_ID).performClick();
                Host.idle();
            }
            type(list.getChildAt(i).findViewById(R.id.et_id_range), ranges[i]);
        }
    }

    static void type(View field, String text) {
        ((EditText) field).setText(text);
        Host.idle();
    }

    /** Taps Connect once it is enabled, as a user can, and waits for the wizard's answer. */
    List<String> connect() {
        View next = wizard.findViewById(R.id.bt_next);
        // The wizard can hold Connect disabled for a while, so the tap waits until it is enabled.
        waitFor(next::isEnabled);
        next.performClick();
        return result();
    }

    /** Types the PIN into the PIN dialog, taps OK and waits for the wizard's answer. */
    List<String> pin(String pin) {
        // answer() here is the PIN dialog that connect returned on.
        type(answer().findViewById(R.id.pin_row_ValueEditText_1), pin);
        answer().findViewById(R.id.input_pin_popup_bottom_btn_ok).performClick();
        return result();
    }

    /** Waits until the wizard shows Display sync or a dialog asks or tells something; returns the screen's texts. */
    List<String> result() {
        // The wait ends when a page other than 0 shows or a dialog other than the spinner is up,
        // whichever comes first.
        waitFor(() -> pages.getDisplayedChild() != 0 || answer() != null);
        // Host.slides and an idle run before the texts are read, so the texts come from the screen
        // as it has settled.
        Host.slides(wizard);
        Host.idle();
        return Host.texts(wizard);
    }

    /** The dialog showing on top, other than the progress spinner; null if none. */
    static Dialog answer() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The progress spinner shows while the wizard works, so it never counts as an answer; a
        // dismissed dialog doesn't count either.
        return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
    }

    /** After connect: Display sync's cells tapped row by row (each gets the next ID), Sync, then Next up to page step. */
    void toStep(int step) {
        DataManager dm = DataManager.getInstance();
        TableLayout grid = wizard.findViewById(R.id.display_tl_table);
        for (int i = 0; i < dm.getTotalRow() * dm.getTotalColumn(); i++) {
            // Cell tags are row_column: with 2 columns, i = 3 gives '1_1', and tapping in this
            // order gives IDs 1, 2, 3 and so on.
            String cell = i / dm.getTotalColumn() + "_" + i % dm.getTotalColumn();
            // The grid's cells are built on the looper, so each tap waits for its cell to exist.
            waitFor(() -> grid.findViewWithTag(cell) != null);
            grid.findViewWithTag(cell).performClick();
        }
        wizard.findViewById(R.id.display_bottom_btn_sync).performClick();
        while (dm.getCurrentStep() < step) next();
    }

    /** Taps Next once it is enabled and waits for the page after. */
    void next() {
        int step = DataManager.getInstance().getCurrentStep();
        View next = wizard.findViewById(R.id.bt_next);
        waitFor(next::isEnabled);
        next.performClick();
        // Waits for the step number rather than the flipper, so the next call starts from the new
        // step.
        waitFor(() -> DataManager.getInstance().getCurrentStep() == step + 1);
    }

    void waitFor(BooleanSupplier done) {
        // Delegates to PcModeTest.until against this activity, with a 30 s limit.
        PcModeTest.until(wizard, done, 30000);
    }
}
