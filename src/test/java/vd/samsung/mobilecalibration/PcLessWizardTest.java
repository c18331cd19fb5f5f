/*
 * Takes the PC-less wizard through steps 1 to 4 (Display sync, wall type, matrix size, picture
 * settings) from its screen. It uses PcLessWizard to open and connect and DisplayStandIn displays
 * on 127.0.5.x, 127.0.12.x and 127.0.15.x. Most tests build a 2 x 2 loop-out wall with wall(): it
 * connects, gives the cells IDs 1 to 4 in order, syncs and steps forward. The tests then tap
 * buttons and dialogs and check DataManager and what each display recorded: pattern, Show ID time,
 * gains and settings. Helpers poll through until() for up to 20 s and find dialog cells by their
 * matrix_table_row_column tags. The target-value tests open straight at step 4 and start no
 * displays.
 */
package vd.samsung.mobilecalibration;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.DisplayStandIn;
import standin.Host;
import vd.samsung.mobilecalibration.control.DataManager;
import vd.samsung.mobilecalibration.control.Item;
import vd.samsung.mobilecalibration.control.SoketControlPCLess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** Steps 1-4 of the PC-less wizard, from the screen against DisplayStandIn on 127.0.5.x. */
@RunWith(RobolectricTestRunner.class)
public class PcLessWizardTest {
    /**
     * Set by open(), by target(), or directly where a test needs no wizard.
     */
    private DataManager dm;
    private DisplayStandIn displays;
    /**
     * The four chain displays from wall(), in chain order: index i is ID i + 1.
     */
    private List<DisplayStandIn.Display> wall;
    private PcLessWizard w;

    /** The app's sockets close first; debug and UI test mode go with the DataManager. */
    @After
    public void closeConnections() {
        DataManager.getInstance().socketAllReset();
        Host.sleep(300);
        if (displays != null) displays.stop();
        DataManager.getInstance().onDestroy();
    }

    private void until(BooleanSupplier done) {
        // Polls against the open activity with a 20 s limit.
        PcModeTest.until(w.wizard, done, 20000);
    }

    private View view(int id) {
        return w.wizard.findViewById(id);
    }

    private void open() {
        w = new PcLessWizard();
        dm = DataManager.getInstance();
    }

    /** A 2 x 2 loop-out wall on ip (ids 1-4), connected, its cells given their IDs in order, then Next up to step. */
    private void wall(String ip, int step) throws Exception {
        // ':1-4' is one address with a loop-out chain of IDs 1 to 4.
        displays = DisplayStandIn.start(ip + ":1-4");
        wall = displays.displays(ip);
        open();
        w.rs232(2, 2, ip, "1-4");
        w.connect();
        // i / 2 and i % 2 walk the cells row by row, so cell (r, c) takes ID 2r + c + 1; (1, 0),
        // for example, gets ID 3.
        for (int i = 0; i < 4; i++) tapCell(i / 2, i % 2);
        view(R.id.display_bottom_btn_sync).performClick();
        while (dm.getCurrentStep() < step) move(R.id.bt_next, dm.getCurrentStep() + 1);
    }

    /** Taps Next or Prev once it is enabled and waits for the page of that step. */
    private void move(int button, int step) {
        // Buttons can be locked for a while after a page change, so the tap waits until it is
        // enabled.
        until(() -> view(button).isEnabled());
        view(button).performClick();
        // Done once DataManager reports the expected step, not when the flipper moves.
        until(() -> dm.getCurrentStep() == step);
    }

    private void tapCell(int row, int column) {
        TableLayout grid = w.wizard.findViewById(R.id.display_tl_table);
        until(() -> grid.findViewWithTag(row + "_" + column) != null);
        grid.findViewWithTag(row + "_" + column).performClick();
    }

    private Item item(int row, int column) {
        // The item at that grid position, looked up in the full item list.
        return dm.getItemRowColmn(row, column, dm.getItemTotalArr());
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void ok() {
        // The OK of the matrix-style dialog most recently shown.
        ShadowDialog.getLatestDialog().findViewById(R.id.matrix_popup_bottom_btn_ok).performClick();
    }

    private boolean shows(int text) {
        return PcModeTest.shows(w.wizard, text);
    }

    /** A finger put down on the dialog's cell, moved by (1, 1) and lifted. */
    private void touch(Dialog d, int row, int column) {
        // Dialog cells live in the dialog's own window, so the search starts from its decor view,
        // not the activity.
        View cell = d.getWindow().getDecorView().findViewWithTag("matrix_table_" + row + "_" + column);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Each event carries the same times t and the position (1, 1) in the cell's own
            // coordinates, with meta state 0.
            cell.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
        }
    }

    private TextView matrixCell(int row, int column) {
        TableLayout grid = w.wizard.findViewById(R.id.matrix_tl_table);
        // The matrix table is built on the looper, so the lookup waits for the tag.
        until(() -> grid.findViewWithTag("matrix_table_" + row + "_" + column) != null);
        return grid.findViewWithTag("matrix_table_" + row + "_" + column);
    }

    /** Taps the matrix cell and gives it another ID on the dialog's keypad (key: the digit's view). */
    private void changeId(int row, int column, int key) {
        matrixCell(row, column).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Delete clears the ID shown on the keypad before the one digit goes in; OK applies it.
        d.findViewById(R.id.matrix_popup_standard_tv_del).performClick();
        d.findViewById(key).performClick();
        d.findViewById(R.id.matrix_popup_bottom_btn_ok).performClick();
    }

    /** Taps Show ID on Matrix size and waits until every display of the wall shows its ID anew. */
    private void showIdOnTheWall() {
        // The time is taken before the tap, so only a Show ID sent after it satisfies the wait,
        // not an earlier one.
        long on = System.currentTimeMillis();
        view(R.id.matrix_ll_click_show_id).performClick();
        until(() -> wall.stream().allMatch(d -> d.showIdAt > on));
    }

    private Dialog dialog(int opener) {
        view(opener).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns only once the dialog has built its first cell, so touches find their target.
        until(() -> d.getWindow().getDecorView().findViewWithTag("matrix_table_0_0") != null);
        return d;
    }

    @Test
    public void displaySyncGivesTappedCellsTheNextIdAndNextTurnsIdsOffAndThePatternOn() throws Exception {
        // '#6B' and '#61' give the two displays different models.
        displays = DisplayStandIn.start("127.0.5.2#6B", "127.0.5.3#61");
        DisplayStandIn.Display white = displays.display("127.0.5.2"), gray = displays.display("127.0.5.3");
        open();
        w.rj45(1, 2, "127.0.5.2", "127.0.5.3");
        w.connect();
        Host.sleep(1100); // past the 1 s lock of the buttons that Connect began: its end enables them all, Next too
        until(() -> white.showsId() && gray.showsId());

        // ID 1 shows on the right: its cell takes ID 1, the address and the connection of that display
        SoketControlPCLess first = item(0, 0).getsPcControl();
        tapCell(0, 1);
        // Tapped first, cell (0, 1) takes ID 1 (item id 0), the address of the display showing ID
        // 1, and the SoketControlPCLess that item (0, 0) held before.
        assertEquals(0, item(0, 1).getItemId());
        assertEquals("127.0.5.2", item(0, 1).getConnectIP());
        assertSame(first, item(0, 1).getsPcControl());
        // The untapped cell (0, 0) now holds item id 1.
        assertEquals(1, item(0, 0).getItemId());
        // The guide shows the ID that the next tap will give.
        assertEquals(" 2", text(R.id.display_bottom_guide_num));
        // Back undoes the last tap: the cell hides again and the guide returns to 1.
        view(R.id.display_bottom_btn_back).performClick();
        assertFalse(item(0, 1).isDisplayVisible());
        assertEquals(" 1", text(R.id.display_bottom_guide_num));
        tapCell(0, 1);
        view(R.id.display_bottom_btn_sync).performClick();
        // Sync with only one of the two cells tapped leaves Next disabled.
        assertFalse(view(R.id.bt_next).isEnabled());
        // Reset clears the taps, so the cell hides again.
        view(R.id.display_bottom_btn_reset).performClick();
        assertFalse(item(0, 1).isDisplayVisible());
        tapCell(0, 0);
        tapCell(0, 1);
        // Tapped in order this time, cell (0, 0) takes ID 1 and the address 127.0.5.2.
        assertEquals("127.0.5.2", item(0, 0).getConnectIP());
        assertFalse(view(R.id.bt_next).isEnabled());
        view(R.id.display_bottom_btn_sync).performClick();
        assertTrue(view(R.id.bt_next).isEnabled());

        move(R.id.bt_next, 2);
        assertTrue(shows(R.string.type));
        // The display with ID 1 shows the white pattern and the other shows gray.
        assertEquals("white", white.pattern);
        assertEquals("gray", gray.pattern);
        assertFalse(white.showId || gray.showId); // each display was sent Show ID off, not left to lapse
    }

    @Test
    public void aDisplayRefusingShowIdStillLetsNextTurnTheIdsOffAndShowIdRunsAgainOnASmallerMatrix() throws Exception {
        displays = DisplayStandIn.start("127.0.15.2", "127.0.15.3");
        DisplayStandIn.Display one = displays.display("127.0.15.2");
        // The second display refuses frames with command 0xB9.
        displays.display("127.0.15.3").refuses = 0xB9;
        open();
        w.rj45(1, 2, "127.0.15.2", "127.0.15.3");
        w.connect();
        w.toStep(3);
        // Reaching step 3 with one display refusing still left Show ID off on the other.
        assertFalse(one.showId);

        touch(dialog(R.id.matrix_ll_click_matrix), 0, 0);
        ok();
        long on = System.currentTimeMillis();
        view(R.id.matrix_ll_click_show_id).performClick();
        until(() -> one.showIdAt > on);
    }

    @Test
    public void pictureSettingsNextStopsAtARefusedSettingAndLeavesADisplayWithoutPictureFeaturesUnasked() throws Exception {
        // '#01' gives the second display model 01.
        displays = DisplayStandIn.start("127.0.15.4", "127.0.15.5#01");
        DisplayStandIn.Display[] refusing = {displays.display("127.0.15.4"), displays.display("127.0.15.5")};
        // the OSD that Next switches off with the picture features, then the backlight (display 1, the standard, keeps its own)
        int[] setting = {0xA3, 0x58};
        open();
        w.rj45(1, 2, "127.0.15.4", "127.0.15.5");
        w.connect();
        w.toStep(4);
        for (int i = 0; i < 2; i++) {
            // In the second round this lifts the first display's refusal, so only one setting is
            // refused at a time.
            refusing[0].refuses = -1;
            refusing[i].refuses = setting[i];
            until(() -> view(R.id.bt_next).isEnabled());
            view(R.id.bt_next).performClick();
            until(() -> PcLessWizard.answer() != null);
            assertTrue(Host.texts(w.wizard).stream().anyMatch(t -> t.endsWith("Cause erro MDC Nak")));
            PcLessWizard.answer().findViewById(R.id.unconnected_popup_ok).performClick();
            // After the NAK message the wizard stays on step 4.
            assertEquals(4, dm.getCurrentStep());
            // display 2 (model 01) was passed over: nothing read for it
            assertFalse(dm.getItemCheckID(dm.getItemArr(), 1).isDynamicBacklight());
        }
    }

    @Test
    public void theWallTypeIsKeptAndPrevTurnsThePatternOffAndShowsTheIdsAgain() throws Exception {
        wall("127.0.5.4", 2);
        view(R.id.radio_port).performClick();
        move(R.id.bt_next, 3);
        move(R.id.bt_pre, 2);
        assertTrue(((RadioButton) view(R.id.radio_port)).isChecked());
        // The port button stays checked across Next and Prev, and the wall type reads 1.
        assertEquals(1, dm.getWallType());
        // Going back from step 3 to 2 leaves the gray pattern on every display.
        for (DisplayStandIn.Display d : wall) assertEquals("gray", d.pattern);

        long back = System.currentTimeMillis();
        // Going back to step 1 turns the pattern off and sends Show ID again to every display.
        move(R.id.bt_pre, 1);
        for (DisplayStandIn.Display d : wall) assertEquals("off", d.pattern);
        until(() -> wall.stream().allMatch(d -> d.showIdAt > back));
    }

    @Test
    public void matrixSizeStartIdAndACellsIdChooseTheDisplaysThatShowId() throws Exception {
        wall("127.0.5.5", 3);
        // Touching cell (0, 1) makes a 1 x 2 window.
        touch(dialog(R.id.matrix_ll_click_matrix), 0, 1);
        ok();
        assertEquals("1*2", text(R.id.matrix_tv_inputSize_b));
        // The start moves to cell (1, 0), ID 3, so the window covers IDs 3 and 4.
        touch(dialog(R.id.matrix_click_startID), 1, 0);
        ok();
        assertEquals("3", text(R.id.matrix_tv_startID));

        // the cell of ID 4 takes ID 2: display 2 moves into the row, display 4 out
        changeId(0, 1, R.id.matrix_popup_standard_tv_2);
        assertEquals("ID 2", matrixCell(0, 1).getText().toString());

        long on = System.currentTimeMillis();
        view(R.id.matrix_ll_click_show_id).performClick();
        // Show ID reaches only the window's displays, ID 3 (index 2) and now ID 2 (index 1), and
        // turns their pattern off while they show.
        until(() -> wall.get(1).showIdAt > on && wall.get(2).showIdAt > on);
        assertEquals("off", wall.get(1).pattern);
        assertEquals("off", wall.get(2).pattern);
        // IDs 1 and 4 were sent nothing after the tap, and ID 4 keeps its gray pattern.
        assertTrue(wall.get(0).showIdAt < on && wall.get(3).showIdAt < on);
        assertEquals(w.wizard.getString(R.string.matrix_show_id_off), text(R.id.tv_showId));
        assertEquals("gray", wall.get(3).pattern);

        // A second tap turns Show ID off and brings the gray pattern back on those two.
        view(R.id.matrix_ll_click_show_id).performClick();
        until(() -> "gray".equals(wall.get(1).pattern) && "gray".equals(wall.get(2).pattern));
        until(() -> !wall.get(1).showsId() && !wall.get(2).showsId());
    }

    @Test
    public void theStandardDisplayKeepsItsGainsWhileNextSetsTheOthersToDefaults() throws Exception {
        wall("127.0.5.6", 4);
        for (DisplayStandIn.Display d : wall) {
            // A raw gain[0] of 300 * 128 reads back as R gain 300; backlight 80 is set on all
            // four.
            d.gain[0] = 300 * 128;
            d.backlight = 80;
        }
        Dialog d = dialog(R.id.pictureSettings_ll_standardID);
        // Cell 1_1 of the 2 x 2 picker is ID 4, wall index 3.
        d.getWindow().getDecorView().findViewWithTag("matrix_table_1_1").performClick();
        d.findViewById(R.id.pictureSettings_popup_bottom_btn_ok).performClick();
        assertEquals("4", text(R.id.pictureSettings_tv_standardId));

        until(() -> view(R.id.bt_next).isEnabled());
        view(R.id.bt_next).performClick();
        // the calibration page slides in; the test stops there, before its camera starts
        until(() -> w.pages.getDisplayedChild() == 5);
        // itemFirstArr keeps what was read before Next changed anything: ID 1 still shows 300 and
        // 80 there, though the display itself now has 512 and 100.
        assertEquals(300, dm.getItemCheckID(dm.itemFirstArr, 0).getRGain());
        assertEquals(80, dm.getItemCheckID(dm.itemFirstArr, 0).getBackLight());
        for (int i = 0; i < 3; i++) {
            // The three displays other than the standard are set to R gain 512 and backlight 100.
            assertEquals(512, wall.get(i).rGain());
            assertEquals(100, wall.get(i).backlight);
        }
        assertEquals(300, wall.get(3).rGain());
        assertEquals(80, wall.get(3).backlight);
        // Every display, the standard too, gets these picture feature values.
        for (DisplayStandIn.Display x : wall) {
            assertEquals(0, x.pictureEnhancement);
            assertEquals(0, x.dynamicBacklight);
            assertEquals(1, x.colorExpert);
            assertEquals(0, x.ecoSensor);
            assertEquals(0, x.osdDisplay);
        }
    }

    @Test
    public void prevTurnsIdsOffAtStep3AndAtStep1AlsoDropsTheConnections() throws Exception {
        wall("127.0.5.7", 3);
        // Show ID is on before stepping back, so its turning off can be seen.
        showIdOnTheWall();

        move(R.id.bt_pre, 2);
        // Step 3 back to 2 turns every ID off but keeps the gray pattern and the connections.
        until(() -> wall.stream().noneMatch(DisplayStandIn.Display::showsId));
        for (DisplayStandIn.Display d : wall) assertEquals("gray", d.pattern);
        assertTrue(displays.connections() > 0);

        move(R.id.bt_pre, 1);
        // Prev at step 1 closes every connection and returns to the Connect page.
        move(R.id.bt_pre, 0);
        until(() -> displays.connections() == 0 && wall.stream().noneMatch(DisplayStandIn.Display::showsId));
        for (Item i : dm.getItemTotalArr()) assertFalse(i.isConnected());
        assertTrue(shows(R.string.connect));
    }

    @Test
    public void prevAfterANextWhosePatternFailedAtMatrixSizeStillGoesBack() throws Exception {
        wall("127.0.12.3", 3);
        showIdOnTheWall();
        until(() -> view(R.id.bt_next).isEnabled());
        // Next from step 3 first has to end Show ID before the pattern goes out.
        view(R.id.bt_next).performClick();
        while (dm.getDisplayControl().isShowing()) Host.sleep(20); // show-ID ends; the pattern waits for the looper
        wall.get(0).loopOut = false; // the chain cut after the first display: the pattern gets no answer
        until(() -> PcLessWizard.answer() != null);
        PcLessWizard.answer().findViewById(R.id.unconnected_popup_ok).performClick();
        // The chain is restored so that the Show ID below reaches all four.
        wall.get(0).loopOut = true;

        showIdOnTheWall();
        until(() -> view(R.id.bt_pre).isEnabled());
        view(R.id.bt_pre).performClick();
        until(() -> dm.getCurrentStep() != 3);
        // The step must settle at 2, not anywhere else.
        assertEquals(2, dm.getCurrentStep());
    }

    /** RJ45: displays without a connection of their own each keep the one the pattern opens, so a second run reaches both. */
    @Test
    public void thePatternOnRj45DisplaysWithoutAConnectionLeavesEachItsOwnForTheNextRun() throws Exception {
        displays = DisplayStandIn.start("127.0.15.6", "127.0.15.7");
        dm = DataManager.getInstance();
        // The items get addresses only; nothing here connects them.
        dm.setAllConnect(true);
        ArrayList<Item> items = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            items.add(new Item(i));
            items.get(i).setConnectIP("127.0.15." + (6 + i));
        }
        List<Object> results = new CopyOnWriteArrayList<>();
        Handler listener = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) { results.add(msg.what + ":" + msg.obj); }
        };
        dm.sendPetternWhite(items, listener);
        CalibrationRunTest.until(() -> results.size() == 1);
        dm.sendPetternOff(items, listener);
        CalibrationRunTest.until(() -> results.size() == 2);
        // Each call posts one message to listener, recorded as what:obj: white, then off, both
        // with obj 1.
        assertEquals(List.of("9:1", "10:1"), results);
        // The second run reached both displays and turned both patterns off.
        for (Item it : items) assertEquals("off", displays.display(it.getConnectIP()).pattern);
    }

    @Test
    public void wifiLostShowsItsMessageWifiBackClosesItAndItsOkEndsTheAppWithThePatternOff() throws Exception {
        wall("127.0.5.8", 4);
        // Wi-Fi is lost at step 4 and one message shows.
        Host.wifiSwitch(false);
        assertTrue(shows(R.string.wifi_disconnect_2));
        PcLessWizard.answer().findViewById(R.id.unconnected_popup_ok).performClick();
        // OK closes that message and leaves the app running.
        assertNull(PcLessWizard.answer());
        Host.wifiSwitch(true);

        move(R.id.bt_pre, 3);
        Host.wifiSwitch(false);
        // At step 3 losing Wi-Fi shows the other message.
        assertTrue(shows(R.string.wifi_disconnect_1));
        Host.wifiSwitch(true);
        // Wi-Fi coming back closes it without an OK.
        assertNull(PcLessWizard.answer());
        Host.wifiSwitch(false);
        // Host.ended is cleared so that the assert below sees only this ending.
        Host.ended = false;
        PcLessWizard.answer().findViewById(R.id.unconnected_popup_ok).performClick();
        // the patterns go off, then the app ends its activities and its process
        assertThrows(SecurityException.class, () -> until(() -> false));
        assertTrue(Host.ended);
        for (DisplayStandIn.Display d : wall) assertEquals("off", d.pattern);
        assertTrue(w.wizard.isFinishing());
        // The displays see their connections closed after the app has ended.
        until(() -> displays.connections() == 0);
    }

    @Test
    public void sixTapsOnTheTitleTurnDebugModeOnAndItsSwitchLetsThePagesAdvanceWithoutDisplays() {
        open();
        // Five taps are not enough: the debug switch then leaves UI mode off.
        for (int i = 0; i < 5; i++) view(R.id.tv_title).performClick();
        view(R.id.debug_mode).performClick();
        assertFalse(dm.isUIMode());
        // The sixth tap turns debug mode on and shows the toast.
        view(R.id.tv_title).performClick();
        assertEquals("Debug Mode On", ShadowToast.getTextOfLatestToast());
        view(R.id.debug_mode).performClick();
        assertTrue(dm.isUIMode());
        // With UI mode on, Next passes steps 1 to 4 with no displays started.
        for (int step = 1; step <= 4; step++) move(R.id.bt_next, step);
        assertTrue(shows(R.string.picturesetting));
    }

    @Test
    public void theDialogsKeepTheGridInsideTheWallAndACellTakesTheIdTypedWithTheStartFollowingIt() throws Exception {
        wall("127.0.5.9", 3);
        // Cell (2, 2) is outside the 2 x 2 wall, so the size stays 2*2.
        touch(dialog(R.id.matrix_ll_click_matrix), 2, 2);
        ok();
        assertEquals("2*2", text(R.id.matrix_tv_inputSize_b));
        touch(dialog(R.id.matrix_ll_click_matrix), 0, 1);
        ok();
        // a 1 x 2 window dragged to the last cell is pulled back inside the wall to start at ID 3;
        // the standard, ID 1, has left it, so ID 3 becomes the standard
        touch(dialog(R.id.matrix_click_startID), 1, 1);
        ok();
        assertEquals("3", text(R.id.matrix_tv_startID));
        // Default id 2 is ID 3.
        assertEquals(2, dm.getDefaultId());

        // the start cell takes ID 1 and the window follows it: ID 1 and ID 4 now, ID 1 the standard
        changeId(0, 0, R.id.matrix_popup_standard_tv_1);
        assertEquals("1", text(R.id.matrix_tv_startID));
        assertEquals("ID 1", matrixCell(0, 0).getText().toString());
        assertEquals("ID 4", matrixCell(0, 1).getText().toString());
        // ID 1 is the standard again, id 0.
        assertEquals(0, dm.getDefaultId());
    }

    /**
     * In the order of enter()'s k and of the rows of cases below.
     */
    private static final int[] TARGET = {R.id.pictureSettings_et_luminence, R.id.pictureSettings_et_maxDeltaE,
            R.id.pictureSettings_et_maxIteration, R.id.pictureSettings_et_colorTemperature_K,
            R.id.pictureSettings_et_colorTemperature_X, R.id.pictureSettings_et_colorTemperature_Y};

    /** The picture settings page in target mode. */
    private void target() {
        w = new PcLessWizard(4);
        dm = DataManager.getInstance();
        // Checking target mode enables the six target fields.
        view(R.id.pictureSettings_cb_target).performClick();
    }

    /** Types into target field k and moves on as the keyboard's Next does (Done on the last); returns what it shows. */
    private String enter(int k, String typed) {
        EditText field = (EditText) view(TARGET[k]);
        // The field takes focus before the text changes, as when the user starts typing.
        field.requestFocus();
        field.setText(typed);
        // Moving focus to the next field, or Done on the last, is what makes the field apply and
        // clamp the value.
        if (k < 5) view(TARGET[k + 1]).requestFocus();
        else field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return field.getText().toString();
    }

    @Test
    public void eachTargetValueIsClampedToItsRangeOnEntry() {
        target();
        // Each row holds a value under the range, what it becomes, a value over it and what that
        // becomes; luminance 50 becomes 100 and 2000 becomes 1500.
        String[][] cases = {{"50", "100", "2000", "1500"}, {"0.1", "0.5", "9", "4.0"}, {"0", "1", "9", "8"},
                {"1000", "2800", "20000", "15000"}, {"0.1", "0.2637", "0.9", "0.4508"}, {"0.1", "0.2672", "0.9", "0.4097"}};
        for (int k = 0; k < 6; k++) {
            assertEquals(cases[k][1], enter(k, cases[k][0]));
            assertEquals(cases[k][3], enter(k, cases[k][2]));
        }
        // The last entries were the over-range ones, so DataManager holds each maximum.
        assertEquals(1500, dm.getLuminence());
        assertEquals(4.0, dm.getMaxE(), 0);
        assertEquals(8, dm.getMaxIteration());
        assertEquals(15000, dm.getColorTemperature());
        assertEquals(0.4508, dm.getColorTemperatureX(), 0);
        assertEquals(0.4097, dm.getColorTemperatureY(), 0);
    }

    @Test
    public void aColourTemperatureGivesItsXAndYWithoutItsFraction() {
        target();
        // 6500.7 loses its fraction, and X and Y fill in from 6500.
        assertEquals("6500", enter(3, "6500.7"));
        assertEquals("0.3135", text(TARGET[4]));
        assertEquals("0.3237", text(TARGET[5]));
        assertEquals(6500, dm.getColorTemperature());
        assertEquals(0.3135, dm.getColorTemperatureX(), 0);
        assertEquals(0.3237, dm.getColorTemperatureY(), 0);
        // 15000 gives the same X and Y as the clamped maximum in the test above.
        enter(3, "15000");
        assertEquals("0.2637", text(TARGET[4]));
        assertEquals("0.2672", text(TARGET[5]));
    }

    @Test
    public void aColourTemperatureOutOfRangeTypedWhileXIsEmptyIsClampedAndRefillsX() {
        target();
        EditText x = (EditText) view(TARGET[4]);
        x.requestFocus();
        // X is emptied while it has focus.
        x.setText("");
        // 20000 clamps to 15000 and the empty X is refilled with 0.2637.
        assertEquals("15000", enter(3, "20000"));
        assertEquals("0.2637", x.getText().toString());
        assertEquals(0.2637, dm.getColorTemperatureX(), 0);
    }
}
