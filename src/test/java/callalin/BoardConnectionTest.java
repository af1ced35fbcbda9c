package callalin;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Test;

import sbgc.object.BoardInfo;
import sbgc.object.ErrorInfo;
import sbgc.service.CommandResponseListener;
import sbgc.service.ConnectThread;
import sbgc.service.SerialCommand;
import sbgc.service.SerialCommandDispatcher;
import sbgc.service.SerialCommandProcessor;
import sbgc.service.SerialPortListener;
import sbgc.service.SerialPortService;

/**
 * Connection to the board stand-in, the Board menu, debug mode, and the framing rules they rest on.
 */
public class BoardConnectionTest {

    @After
    public void tearDown() throws Exception {
        // debugMode is static and the program lives for the whole JVM, so a test that leaves it
        // set would change every later test's debug output.
        CallaLinApp.debugMode = false;
        AppFixture.disconnect();
    }

    /**
     * Label text is read on the Swing thread through onEdt, like every other widget read here.
     */
    private static String text(String name) throws Exception {
        return AppFixture.onEdt(() -> ((JLabel) AppFixture.find(name)).getText());
    }

    private static String debugText() throws Exception {
        return AppFixture.onEdt(() -> ((JTextArea) AppFixture.find("jTextAreaDebug")).getText());
    }

    @Test
    public void connectShowsBoardInfoAndNamesDisconnectAndConnectAgain() throws Exception {
        CallaLinView view = AppFixture.start();
        AppFixture.startBoard();
        // The second round shows that a disconnect leaves the program able to connect again and
        // fill the same fields.
        for (int round = 0; round < 2; round++) {
            AppFixture.connect();
            assertEquals(sbgc.service.upgrade.VersionFactory.formatBoardVersion(30), text("jLabelBoardVer"));
            assertEquals("2.43", text("jLabelFirmwareVer"));
            assertEquals(BoardInfo.getBoardInfo().getDeviceId(), text("jLabelDeviceId"));
            // Checking against "unknown" too means a fallback value shown by both BoardInfo and
            // the label still fails.
            assertFalse("unknown".equals(text("jLabelDeviceId")));
            javax.swing.JComboBox profiles = AppFixture.find("jComboBoxProfile");
            assertEquals(5, (int) AppFixture.onEdt(() -> profiles.getItemCount()));
            for (int i = 0; i < 5; i++) {
                final int index = i;
                assertEquals(CallaLinView.getProfileName(i), AppFixture.onEdt(() -> profiles.getItemAt(index)));
            }
            AppFixture.disconnect();
            assertFalse(SerialPortService.isPortOpened());
            assertFalse(view.isConnected());
            assertEquals(view.getResourceMap().getString("connection.disconnected"), text("jLabelConnection"));
        }
    }

    @Test
    public void connectWithoutBoardKeepsTryingBaudRatesAndDisconnectStopsIt() throws Exception {
        CallaLinView view = AppFixture.start();
        // With no board on the other end nothing answers, so the connect thread has to keep
        // cycling through baud rates.
        AppFixture.stopBoard();
        AppFixture.onEdt(() -> { view.connect(AppFixture.PORT, false); return null; });
        int firstBaud = SerialPortService.getBaudIndex();
        // A change of the baud index proves the thread moved on after the first rate failed.
        AppFixture.waitFor(() -> SerialPortService.getBaudIndex() != firstBaud, 10000);
        assertTrue(ConnectThread.getThread().isAlive());
        assertFalse(view.isConnected());
        AppFixture.disconnect();
        // The timed join keeps the test from hanging if disconnect does not stop the thread; the
        // assertion after it then fails instead.
        ConnectThread.getThread().join(2000);
        assertFalse(ConnectThread.getThread().isAlive());
        assertFalse(SerialPortService.isPortOpened());
    }

    @Test
    public void boardMenuCommandsShowTheirConfirmation() throws Exception {
        CallaLinView view = AppFixture.start();
        AppFixture.startBoard();
        AppFixture.connect();
        // Each row pairs a menu item's form name with the resource key of the status text it
        // should end with.
        String[][] items = {
            {"jMenuItemCalibAcc", "status.acc_calibration"},
            {"jMenuItemCalibGyro", "status.gyro_calibration"},
            {"jMenuItemCalibExtGain", "status.ext_gain_calibration"},
            {"jMenuItemCalibPoles", "status.poles_calibration"},
            {"jMenuItemCalibEncOffset", "status.encoder_calibration"},
            {"jMenuItemCalibEncFldOffset", "status.encoder_calibration"},
            {"jMenuItemMotorsOff", "status.motors_off"},
            {"jMenuItemMotorsOn", "status.motors_on"},
            {"jMenuItemReset", "status.reset"},
        };
        for (String[] item : items) {
            JMenuItem menuItem = AppFixture.find(item[0]);
            // The status is cleared first, so a text left by the previous item cannot satisfy the
            // wait; both encoder items share status.encoder_calibration, so without this the
            // second would pass at once.
            AppFixture.onEdt(() -> { view.updateStatus(""); return null; });
            assertTrue(item[0], AppFixture.onEdt(() -> menuItem.isEnabled()));
            // click does not wait for the action, so the test polls the status instead of
            // expecting it when click returns.
            AppFixture.click(() -> menuItem.doClick());
            String expected = CallaLinApp.getResourceMap().getString(item[1]);
            AppFixture.waitFor(() -> expected.equals(AppFixture.status()), 5000);
        }
        JMenuItem state = AppFixture.find("jMenuItemBoardState");
        AppFixture.click(() -> state.doClick());
        // The wait is on the encoder errors text, and the other sections are then checked in the
        // same snapshot.
        AppFixture.waitFor(() -> debugText().contains("Encoder[YAW] errors"), 5000);
        String debug = debugText();
        assertTrue(debug.contains("error:"));
        assertTrue(debug.contains("assert_line"));
        assertTrue(debug.contains("COM errors"));
        assertTrue(debug.contains("Encoder[ROLL] type"));
        AppFixture.disconnect();
        assertFalse(AppFixture.onEdt(() -> state.isEnabled()));
    }

    @Test
    public void usbBoardResetMakesTheProgramReconnect() throws Exception {
        CallaLinView view = AppFixture.start();
        AppFixture.startBoard("--usb");
        AppFixture.connect();
        BoardInfo before = BoardInfo.getBoardInfo();
        assertEquals(BoardInfo.CONNECTION_FLAG_USB, before.connectionFlags);
        JMenuItem reset = AppFixture.find("jMenuItemReset");
        AppFixture.click(() -> reset.doClick());
        // BoardInfo is compared by reference: a new object means the program read the board info
        // again after the reset.
        AppFixture.waitFor(() -> BoardInfo.getBoardInfo() != before && view.isConnected(), 20000);
        // The board is restarted without --usb so later tests see the default board.
        AppFixture.startBoard();
    }

    @Test
    public void debugModeListsReceivedCommands() throws Exception {
        AppFixture.start();
        AppFixture.startBoard();
        // Set before connecting so the commands received while connecting are written to the debug
        // area.
        CallaLinApp.debugMode = true;
        AppFixture.connect();
        String debug = debugText();
        assertTrue(debug.contains("<< V [86,18]"));
        // The assertion message gives the reason realtime data must not be listed.
        assertFalse("realtime data is heavy-duty", debug.contains("[25,"));
    }

    /**
     * All frames are joined into one stream and read in a single serialEvent call, as if the bytes
     * arrived together; the event argument is null.
     */
    private static void feed(byte[]... frames) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] f : frames) out.write(f);
        new SerialCommandProcessor.SerialReader(new ByteArrayInputStream(out.toByteArray())).serialEvent(null);
    }

    /**
     * Builds a command with id 67 and one data byte, the id being confirmed.
     */
    private static byte[] confirm(int id) throws Exception {
        SerialCommand cmd = new SerialCommand(67, 1);
        cmd.writeByte(id);
        return cmd.getBytes();
    }

    @Test
    public void framingErrorsSetAndGoodFramesClearErrorFlags() throws Exception {
        AppFixture.start();
        // Frames are fed here without a connection, so the dispatcher is set as the listener by
        // hand.
        SerialCommandProcessor.setCommandListener(SerialCommandDispatcher.getInstance());

        byte[] badHeader = confirm(65);
        // Bumping byte 3 breaks the header, and bumping the last byte breaks the data; each sets
        // ERR_SERIAL_DATA_CORRUPTED, and one good confirm frame clears it.
        badHeader[3]++;
        feed(badHeader);
        assertTrue(ErrorInfo.checkError(ErrorInfo.ERR_SERIAL_DATA_CORRUPTED));
        feed(confirm(65));
        assertFalse(ErrorInfo.checkError(ErrorInfo.ERR_SERIAL_DATA_CORRUPTED));

        byte[] badData = confirm(65);
        badData[badData.length - 1]++;
        feed(badData);
        assertTrue(ErrorInfo.checkError(ErrorInfo.ERR_SERIAL_DATA_CORRUPTED));
        feed(confirm(65));
        assertFalse(ErrorInfo.checkError(ErrorInfo.ERR_SERIAL_DATA_CORRUPTED));

        // a system state too short to be parsed is a command the program cannot take
        feed(new SerialCommand(52, 0).getBytes());
        assertTrue(ErrorInfo.checkError(ErrorInfo.ERR_GUI_VERSION));
        feed(confirm(65));
        assertFalse(ErrorInfo.checkError(ErrorInfo.ERR_GUI_VERSION));
    }

    @Test
    public void portListenerKeepsEveryPendingByte() throws Exception {
        AppFixture.start();
        // 26 bytes are waiting; one serialEvent must return every one of them.
        SerialPortListener listener = new SerialPortListener(new ByteArrayInputStream("0123456789abcdefghijKLMNOP".getBytes()));
        listener.serialEvent(null);
        assertEquals("0123456789abcdefghijKLMNOP", listener.getCode());
    }

    @Test
    public void confirmationWakesTheListenerOfTheConfirmedCommand() throws Exception {
        AppFixture.start();
        SerialCommandProcessor.setCommandListener(SerialCommandDispatcher.getInstance());
        SerialCommand[] received = new SerialCommand[2];
        // Both threads wait at once: the one for id 80 may wait 5000 ms, the one for 65 only 1000
        // ms, after which it ends with null.
        Thread waiter = new Thread(() -> received[0] = CommandResponseListener.waitFor(80, 5000));
        Thread other = new Thread(() -> received[1] = CommandResponseListener.waitFor(65, 1000));
        waiter.start();
        other.start();
        // The pause lets both waiters register before the confirmation arrives.
        Thread.sleep(300);
        feed(confirm(80));
        waiter.join(3000);
        other.join(3000);
        assertNotNull(received[0]);
        // The waiter receives the confirm command itself, id 67, not a command with id 80.
        assertEquals(67, received[0].id);
        assertNull(received[1]);
    }
}
