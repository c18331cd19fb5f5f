/*
 * Drives step 0 of the PC-less wizard through PcLessWizard, against displays that DisplayStandIn
 * serves on loopback addresses. Each test gets a fresh wizard from the @Before method and starts
 * the displays it needs. It then fills the Connect page for RJ45 or RS232 and taps Connect.
 * Finally it checks the dialog texts, the page shown, the DataManager items and what each display
 * recorded. Some tests talk to SoketControlPCLess directly, with a plain ServerSocket as the
 * display, to check framing, checksums and how a lost connection is reported. The @After method
 * resets the app's sockets and waits 300 ms before it stops the displays.
 */
package vd.samsung.mobilecalibration;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.DisplayStandIn;
import standin.Host;
import vd.samsung.mobilecalibration.control.DataManager;
import vd.samsung.mobilecalibration.control.Item;
import vd.samsung.mobilecalibration.control.SoketControlPCLess;
import vd.samsung.mobilecalibration.dialog.DialogConnectionSettings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Step 0 of the PC-less wizard: the Connect page against DisplayStandIn on loopback. */
@RunWith(RobolectricTestRunner.class)
public class PcLessConnectTest {
    private DisplayStandIn displays;
    private PcLessWizard page0;
    private CalibrationPCLessActivity wizard;
    private ViewFlipper pages;

    @Before
    public void openConnectPage() {
        // A new PcLessWizard clears DataManager and launches the activity at step 0; its activity
        // and flipper are kept for the asserts.
        page0 = new PcLessWizard();
        wizard = page0.wizard;
        pages = page0.pages;
    }

    /** The app's sockets close first, then the displays. */
    @After
    public void closeConnections() {
        DataManager.getInstance().socketAllReset();
        Host.sleep(300);
        if (displays != null) displays.stop();
    }

    @Test
    public void rj45ReadsEachDisplayOnItsOwnAddressAndMovesToDisplaySync() throws IOException {
        // A '#61' suffix sets the model a display reports; each item's second model byte is
        // compared with it below.
        displays = DisplayStandIn.start("127.0.0.2#61", "127.0.0.3#6B");
        page0.rj45(1, 2, "127.0.0.2", "127.0.0.3");

        assertTrue(page0.connect().contains(wizard.getString(R.string.confirm_display_id)));
        Host.sleep(2500); // past the 2 s wait for a display's greeting: the connections stay as they are
        Host.idle();
        // Child 1 of the flipper is Display sync: both displays answered, so the wizard moved on
        // by itself.
        assertEquals(1, pages.getDisplayedChild());
        int[] models = {0x61, 0x6B};
        for (int i = 0; i < 2; i++) {
            Item item = DataManager.getInstance().getItemTotalArr().get(i);
            assertTrue(item.isConnected());
            assertEquals(models[i], item.getDevcieModelNumber()[1]);
            DisplayStandIn.Display d = displays.display("127.0.0." + (2 + i));
            // Connecting left each display with input source 0x25 and acmInit at 1, as
            // DisplayStandIn recorded them.
            assertEquals(0x25, d.inputSource);
            assertEquals(1, d.acmInit);
        }
    }

    @Test
    public void rs232ReadsTheLoopOutChainByIdOverOneAddress() throws IOException {
        // ':1-4' puts a loop-out chain of IDs 1 to 4 behind one address, one display for each cell
        // of the 2 x 2 matrix.
        displays = DisplayStandIn.start("127.0.0.4:1-4");
        page0.rs232(2, 2, "127.0.0.4", "1-4");

        assertTrue(page0.connect().contains(wizard.getString(R.string.confirm_display_id)));
        // Every display on the chain got its ACM init by ID over the single address.
        for (DisplayStandIn.Display d : displays.displays("127.0.0.4")) assertEquals(1, d.acmInit);
        for (Item item : DataManager.getInstance().getItemTotalArr()) assertTrue(item.isConnected());
    }

    @Test
    public void autoSetIdGivesTheChainItsIdsFromTheStartingIdThenConnects() throws IOException {
        displays = DisplayStandIn.start("127.0.0.5:1-2");
        page0.rs232(1, 2, "127.0.0.5");
        // Checking Auto set ID opens a confirmation dialog; its positive button accepts, and only
        // then is the starting ID typed.
        wizard.findViewById(R.id.cb_auto_set_id).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PcLessWizard.type(wizard.findViewById(R.id.et_starting_id), "7");

        assertTrue(page0.connect().contains(wizard.getString(R.string.confirm_display_id)));
        List<DisplayStandIn.Display> chain = displays.displays("127.0.0.5");
        for (int i = 0; i < 2; i++) {
            // Starting ID 7 numbers the two displays 7 and 8 in chain order.
            assertEquals(7 + i, chain.get(i).id);
            assertEquals(1, chain.get(i).acmInit);
        }
    }

    @Test
    public void aSecureDisplayAsksForItsPinRefusesAWrongOneAndConnectsWithTheRightOne() throws IOException {
        displays = DisplayStandIn.start("127.0.0.6", "127.0.0.7@1234");
        page0.rj45(1, 2, "127.0.0.6", "127.0.0.7");

        // The wizard's answer is the PIN dialog, and it names ID 2, the second address.
        assertTrue(page0.connect().contains("ID 2"));
        assertTrue(page0.pin("9999").contains(wizard.getString(R.string.unconnected_pc_less_popup)));
        PcLessWizard.answer().findViewById(R.id.unconnected_popup_ok).performClick();
        // After the wrong PIN the display never got its ACM init.
        assertEquals(0, displays.display("127.0.0.7").acmInit);

        // Connect is tapped again from page 0; this time the right PIN connects and the ACM init
        // arrives.
        assertTrue(page0.connect().contains("ID 2"));
        assertTrue(page0.pin("1234").contains(wizard.getString(R.string.confirm_display_id)));
        assertEquals(1, displays.display("127.0.0.7").acmInit);
    }

    @Test
    public void entriesThatFailTheCheckAndAnAddressWithoutADisplayShowTheirMessages() {
        String check = wizard.getString(R.string.unconnected_pc_less_idip_popup);
        // With limit -1, '127.0..8' still splits into four octets, the third one empty, and the
        // entry check rejects it.
        page0.rs232(2, 2, "127.0..8", "1-4");
        assertTrue(page0.connect().contains(check));
        PcLessWizard.answer().findViewById(R.id.unconnected_popup_ok).performClick();
        // Range 1-3 gives three IDs for the four cells of a 2 x 2 matrix, so the check fails
        // again.
        page0.rs232(2, 2, "127.0.0.8", "1-3");
        assertTrue(page0.connect().contains(check));
        PcLessWizard.answer().findViewById(R.id.unconnected_popup_ok).performClick();
        // The same address on both RJ45 rows fails the check too.
        page0.rj45(1, 2, "127.0.0.8", "127.0.0.8");
        assertTrue(page0.connect().contains(check));
        PcLessWizard.answer().findViewById(R.id.unconnected_popup_ok).performClick();

        // Two distinct, well-formed addresses pass the check, but no display answers there: the
        // connect failure shows and page 0 stays.
        page0.rj45(1, 2, "127.0.0.8", "127.0.0.9");
        assertTrue(page0.connect().contains(wizard.getString(R.string.unconnected_pc_less_popup)));
        assertEquals(0, pages.getDisplayedChild());
    }

    @Test
    public void idRangesExpandIntoOneIdACellWhateverTheirOrderAndOverlap() {
        // Ranges 3-4 and 1-3 come in reverse order and overlap at 3; together they cover IDs 1 to
        // 4, one for each cell of the 2 x 2 matrix.
        page0.rs232(2, 2, "127.0.0.10", "3-4", "1-3");
        assertTrue(DataManager.getInstance().saveCheckConnectInfo());
        int[] ids = DataManager.getInstance().getItemTotalArr().stream().mapToInt(Item::getItemId).toArray();
        // Item ids are the display IDs less one: IDs 1 to 4 become 0 to 3, each once and in
        // ascending order.
        assertArrayEquals(new int[]{0, 1, 2, 3}, ids);
    }

    @Test
    public void aFrameWithoutReplyIsSentOnceMoreAfter3sThenTheConnectFails() throws IOException {
        // The chain holds IDs 1 to 3 while the range asks for 1 to 4, so ID 4 never answers.
        displays = DisplayStandIn.start("127.0.0.11:1-3");
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // DisplayStandIn writes every frame it receives to log, so the frames meant for ID 4 can
        // be counted afterwards.
        displays.log = new PrintStream(seen, true);
        page0.rs232(2, 2, "127.0.0.11", "1-4");

        long start = System.currentTimeMillis();
        assertTrue(page0.connect().contains(wizard.getString(R.string.unconnected_pc_less_popup)));
        // One 3 s wait after the first frame and another after the resend make at least 6000 ms.
        assertTrue(System.currentTimeMillis() - start >= 6000);
        // AA 00 04 00 04 is command 0x00 to ID 4 with no data, checksum 0x00 + 0x04 + 0x00 = 0x04.
        // Splitting with limit -1 and subtracting one counts its occurrences: exactly two.
        assertEquals(2, seen.toString().split("<- AA 00 04 00 04", -1).length - 1);
        // Display 3, which comes before the missing ID, still got its ACM init.
        assertEquals(1, displays.display("127.0.0.11", 3).acmInit);
    }

    @Test
    public void framesCarryTheirChecksumAndRepliesParseIntoAckCommandAndValues() throws IOException {
        displays = DisplayStandIn.start("127.0.0.12:3");
        List<Integer> connected = new CopyOnWriteArrayList<>();
        List<byte[]> replies = new CopyOnWriteArrayList<>();
        // Every message's obj is collected as a connection state; the wait below is for the value
        // 1 before anything is sent.
        SoketControlPCLess socket = new SoketControlPCLess(msg -> connected.add((Integer) msg.obj));
        socket.socketConnect("127.0.0.12", DisplayStandIn.PORT);
        page0.waitFor(() -> connected.contains(1));
        socket.setReceiveCallback(new SoketControlPCLess.SocketPCLReceiveData() {
            public void onReceiveTLSData(String result) { }
            public void onReceiveData(byte[] data) { replies.add(data); }
            public void onReceiveDataException(IOException e) { }
        });
        byte[] name = {(byte) 0xAA, (byte) 0x8A, 3, 0, 0};
        // The checksum is the low byte of the sum of the bytes after 0xAA: 0x8A + 3 + 0 = 0x8D.
        name[4] = DataManager.getInstance().getChecksum(name);
        assertEquals((byte) 0x8D, name[4]);
        socket.sendMDC(name);
        page0.waitFor(() -> replies.size() == 1);
        // The checksum becomes 0x8E and no longer matches, so the display replies with 'N' instead
        // of 'A'.
        name[4]++;
        socket.sendMDC(name);
        page0.waitFor(() -> replies.size() == 2);
        socket.onDestroy();

        // data (A or N, command, values) and the checksum of AA FF id len data
        assertArrayEquals(new byte[]{'A', (byte) 0x8A, 'Q', 'M', '5', '5', 'R', 0x2E}, replies.get(0));
        // Likewise FF + 03 + len 03 + 4E + 8A + 01 = 0x1DE, low byte 0xDE.
        assertArrayEquals(new byte[]{'N', (byte) 0x8A, 0x01, (byte) 0xDE}, replies.get(1));
    }

    @Test
    public void aMatrixCountTypedKeyByKeyIsClampedAndRebuildsTheIpList() {
        page0.rj45(1, 2);
        EditText rows = wizard.findViewById(R.id.settings_input_matrix_row);
        // Appending fires the field's watcher the way a key press does; 19 rows is over the limit,
        // so the field is set back to 15.
        rows.getText().append("9"); // as the keyboard edits the field: "19"
        Host.idle();
        assertEquals("15", rows.getText().toString());
        // 15 rows x 2 columns gives 30 items, and the IP list has 30 rows.
        assertEquals(30, DataManager.getInstance().getItemTotalArr().size());
        assertEquals(30, ((ListView) wizard.findViewById(R.id.settings_listView)).getAdapter().getCount());
    }

    @Test
    public void theFirstOctetOfARowTakesTheFocusFromAnotherOctetOfThatRow() {
        page0.rj45(1, 2);
        ListView list = wizard.findViewById(R.id.settings_listView);
        EditText first = list.getChildAt(0).findViewById(R.id.ValueEditText_1), second = list.getChildAt(0).findViewById(R.id.ValueEditText_2);
        // Focus goes to the second octet and then to the first octet of the same row; afterwards
        // the first must hold it alone.
        second.requestFocus();
        first.requestFocus();
        assertTrue(first.hasFocus());
        assertFalse(second.hasFocus());
    }

    @Test
    public void theTotalMatrixDialogKeepsTheDefaultIdOnTheGrid() {
        // A 2 x 2 matrix has ids 0 to 3; default id 4 lies off the grid, and OK in the dialog
        // brings it back to 3, the last cell.
        page0.matrix(2, 2);
        DataManager.getInstance().setDefaultId(4);
        DialogConnectionSettings d = new DialogConnectionSettings(wizard, new Handler(Looper.getMainLooper()));
        d.show();
        d.findViewById(R.id.matrix_popup_bottom_btn_ok).performClick();
        assertEquals(3, DataManager.getInstance().getDefaultId());
    }

    @Test
    public void aDisplayHangingUpBeforeItsGreetingIsReportedLostAtOnce() throws IOException {
        List<Integer> lost = new CopyOnWriteArrayList<>();
        // Only messages with what 6 are collected, as losses; the callback returns the && result.
        SoketControlPCLess socket = new SoketControlPCLess(msg -> msg.what == 6 && lost.add(6));
        // Port 0 takes a free port on an address of the test's own, with a backlog of 1.
        try (ServerSocket display = new ServerSocket(0, 1, InetAddress.getByName("127.0.13.2"))) {
            socket.socketConnect("127.0.13.2", display.getLocalPort());
            try (Socket s = display.accept()) {
                // The greeting is cut short, and the socket closes as the try block ends.
                s.getOutputStream().write("MDCSTART<<NOR".getBytes());
            }
            // The time is taken right after the display side has closed.
            long closed = System.currentTimeMillis();
            page0.waitFor(() -> !lost.isEmpty());
            assertTrue(System.currentTimeMillis() - closed < 1000); // not when the 2 s wait for a greeting ends
        } finally {
            socket.onDestroy();
        }
    }

    @Test
    public void repliesAfterAStrayStartByteArriveWholeEachInItsOwnBufferAndAHangUpIsReportedLost() throws IOException {
        List<Integer> connected = new CopyOnWriteArrayList<>(), lost = new CopyOnWriteArrayList<>();
        List<String> replies = new CopyOnWriteArrayList<>();
        SoketControlPCLess socket = new SoketControlPCLess(msg -> msg.what == 6 ? lost.add(6) : connected.add((Integer) msg.obj));
        socket.setReceiveCallback(new SoketControlPCLess.SocketPCLReceiveData() {
            public void onReceiveTLSData(String result) { }
            public void onReceiveData(byte[] data) { replies.add(Arrays.toString(data)); }
            public void onReceiveDataException(IOException e) { }
        });
        try (ServerSocket display = new ServerSocket(0, 1, InetAddress.getByName("127.0.13.3"))) {
            socket.socketConnect("127.0.13.3", display.getLocalPort());
            try (Socket greeting = display.accept()) {
                // This is a complete greeting; the display side then closes this first connection.
                greeting.getOutputStream().write("MDCSTART<<NORMAL>>".getBytes());
            }
            try (Socket mdc = display.accept()) { // the app connects again for MDC
                page0.waitFor(() -> connected.contains(1));
                // After the two stray bytes come two whole frames. The first is FF 01 03 'A' 12 32
                // with checksum 0x88 (sum 0x188), the second FF 01 02 'A' 11 with checksum 0x54
                // (sum 0x154).
                mdc.getOutputStream().write(new byte[]{(byte) 0xAA, 0x00, // a start byte without the control byte
                        (byte) 0xAA, (byte) 0xFF, 1, 3, 'A', 0x12, 50, (byte) 0x88, (byte) 0xAA, (byte) 0xFF, 1, 2, 'A', 0x11, 0x54});
                page0.waitFor(() -> replies.size() == 2);
            }
            page0.waitFor(() -> lost.size() == 2); // the greeting's connection, then the MDC one
        } finally {
            socket.onDestroy();
        }
        // Each reply arrives as its data plus checksum, so 0x88 prints as -120 once signed;
        // comparing sets leaves out the order in which the two arrived.
        assertEquals(new HashSet<>(Arrays.asList("[65, 18, 50, -120]", "[65, 17, 84]")), new HashSet<>(replies));
    }
}
