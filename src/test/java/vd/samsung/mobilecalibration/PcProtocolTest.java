/*
 * Checks the pieces below the PC-mode screens: SoketControl's framing of replies read from a
 * loopback socket, the panel-list JSON parsing in CalibrationActivity and DataManager, the reply
 * codes from DataManager and SocketDataProcess, and how SoketControl replaces its singleton during
 * shutdown. Frames are built by hand: the start byte 0xAA, a control byte, a 16-bit payload length
 * low byte first, two zero bytes, then the payload. Parsed JSON gives 0, the one-character replies
 * "1" and "2" give 1 and 2, and any other malformed reply gives 2.
 */
package vd.samsung.mobilecalibration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Host;
import vd.samsung.mobilecalibration.control.DataManager;
import vd.samsung.mobilecalibration.control.Item;
import vd.samsung.mobilecalibration.control.SocketDataProcess;
import vd.samsung.mobilecalibration.control.SoketControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

/** The rules PC mode rests on: reply frames, the panel list, the reply codes. */
@RunWith(RobolectricTestRunner.class)
public class PcProtocolTest {

    /**
     * Builds one reply frame; for example, control 1 with payload "42" gives AA 01 02 00 00 00 '4'
     * '2'.
     */
    private static byte[] frame(int ctrl, String payload) {
        int n = payload.length();
        // Arrays.copyOf pads the 6-byte header with zeros up to 6 + n; the two length bytes can
        // hold lengths only up to 65535.
        byte[] f = Arrays.copyOf(new byte[]{(byte) 0xAA, (byte) ctrl, (byte) n, (byte) (n >> 8), 0, 0}, 6 + n);
        // getBytes uses the default charset; every payload here is ASCII, so it gives exactly n
        // bytes.
        System.arraycopy(payload.getBytes(), 0, f, 6, n);
        return f;
    }

    @Test
    public void replyFramesEndAtTheirLengthWhateverBytesTheyHoldAndControl3CarriesAOneByteCode() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        String big = new String(new char[5000]).replace('\0', 'x'); // more than the first 4096-byte buffer
        String aa = big.substring(0, 170); // its size byte is AA, the start byte
        SoketControl control = new SoketControl(message -> false);
        control.setReceiveCallback(got::add);
        // Backlog 1, bound to loopback only; the single connection comes from SoketControl.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            control.socketConnect("127.0.0.1", server.getLocalPort());
            try (Socket pc = server.accept()) {
                OutputStream out = pc.getOutputStream();
                out.write(frame(1, aa));
                out.write(frame(1, "42"));
                out.write(frame(1, big));
                out.write(new byte[]{(byte) 0xAA, 3, 1, 0, 0, 0, 1}); // control 3, byte 1: "1"
                out.write(new byte[]{(byte) 0xAA, 3, 1, 0, 0, 0, 0}); // control 3, byte 0: nothing
                out.write(frame(2, "2"));
                long end = System.currentTimeMillis() + 5000;
                while (got.size() < 5 && System.currentTimeMillis() < end) Host.sleep(20);
                // Six frames give five entries because the control-3 frame carrying byte 0 yields
                // nothing; the 170-byte and 5000-byte payloads both come through whole.
                assertEquals(Arrays.asList(aa, "42", big, "1", "2"), got);
            }
        } finally {
            control.onDestroy();
        }
    }

    @Test
    public void thePanelListIsKeptZeroBasedWithTheWallSizeAndBadJsonGives2() {
        DataManager dm = DataManager.getInstance();
        // PC mode at step 0 makes the launched activity the PC wizard on its connection page.
        dm.setPCMode(true);
        dm.setCurrentStep(0);
        CalibrationActivity a = Host.launch(CalibrationActivity.class, null);
        // Numbers are accepted both as JSON strings and as JSON ints, as "2", "7" and "1" show.
        assertEquals(0, a.allPanelDataParcel("{\"COLUMN\":\"2\",\"ROW\":1,\"ITEM\":["
                + "{\"ID\":\"7\",\"COLUMN\":2,\"ROW\":\"1\"},{\"ID\":3,\"COLUMN\":1,\"ROW\":1}]}"));
        assertEquals(2, dm.getTotalColumn());
        assertEquals(1, dm.getTotalRow());
        assertEquals(2, dm.getColumn());
        // ID 7 at row 1, column 2 is kept as id 6 at (0, 1), because both the id and the position
        // become 0-based.
        assertEquals(6, dm.getIDToRowColmn(0, 1));
        assertEquals(2, dm.getIDToRowColmn(0, 0));
        // A reply with no ITEM array, or one that is not JSON at all, gives 2.
        assertEquals(2, a.allPanelDataParcel("{\"COLUMN\":2,\"ROW\":1}"));
        assertEquals(2, a.allPanelDataParcel("no panels"));
        String noId = "{\"COLUMN\":2,\"ROW\":1,\"ITEM\":[{\"COLUMN\":1,\"ROW\":1}]}";
        // An item without an ID is rejected by both parsers.
        assertEquals(2, dm.allPanelReciveDataParcel(noId));
        assertEquals(2, a.allPanelDataParcel(noId));
    }

    @Test
    public void repliesOneAndTwoGiveTheirCodesAndGainsJsonGives0AndUpdatesThePanels() {
        DataManager dm = DataManager.getInstance();
        dm.setItemArr(new ArrayList<>(Arrays.asList(new Item(0), new Item(1))));
        // The bare replies "1" and "2" come back as their own codes.
        assertEquals(1, dm.socketReciveDataParcel("1"));
        assertEquals(2, dm.socketReciveDataParcel("2"));
        assertEquals(2, dm.socketReciveDataParcel("{\"COLUMN\":1}"));
        assertEquals(2, dm.socketReciveDataParcel("busy"));
        // A single item missing any of the gain fields makes the whole reply give 2.
        assertEquals(2, dm.socketReciveDataParcel("{\"ITEM\":[{\"ID\":2,\"RGain\":300}]}")); // no GGain
        assertEquals(0, dm.socketReciveDataParcel("{\"ITEM\":[{\"ID\":2,\"RGain\":300,\"GGain\":301,\"BGain\":302,\"BackLight\":80},"
                + "{\"ID\":5,\"RGain\":1,\"GGain\":2,\"BGain\":3,\"BackLight\":4}]}"));
        Item second = dm.getItemToID(1);
        assertEquals(Arrays.asList(300, 301, 302, 80),
                Arrays.asList(second.getRGain(), second.getGGain(), second.getBGain(), second.getBackLight()));
        // PC id 5 becomes item 4 and is added to the list.
        assertEquals(4, dm.getItemToID(4).getBackLight()); // an id the app had not: added

        SocketDataProcess process = new SocketDataProcess();
        assertEquals(1, process.setManualReadData("1"));
        assertEquals(2, process.setManualReadData("2"));
        // An empty ITEM list still counts as parsed JSON and gives 0.
        assertEquals(0, process.setManualReadData("{\"ITEM\":[]}"));
        assertEquals(1, process.setFirstReadData("1"));
        assertEquals(2, process.setFirstReadData("2"));
    }

    @Test
    public void getInstanceRightAfterOnDestroyGivesANewControlNotTheOneShuttingDown() {
        SoketControl old = SoketControl.getInstance(message -> false), fresh;
        // While the test holds this lock, old's shutdown cannot finish, so getInstance runs during
        // that shutdown and must not hand back old.
        synchronized (ReflectionHelpers.<Object>getField(old, "mAsync")) { // its shutdown not done yet
            old.onDestroy();
            fresh = SoketControl.getInstance(message -> false);
        }
        assertNotSame(old, fresh);
        fresh.onDestroy();
    }
}
