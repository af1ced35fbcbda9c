/*
 * GUI tests that connect a freshly started board before each case and drive the main window: the
 * monitoring tab, the debug-variable and log-to-file checkboxes, the adjustable-variables tab, the
 * auto PID dialog and the system test. They then check chart traces, counted realtime frames,
 * spinner values and the CSV files written under the working directory's logs folder. Every Swing
 * read or change goes through AppFixture.onEdt or AppFixture.click, and timed waits use
 * AppFixture.waitFor with a deadline in milliseconds. The teardown turns both checkboxes off again
 * before disconnecting, so a case that turned them on does not leave them checked.
 */
package callalin;

import static org.junit.Assert.*;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sbgc.object.BoardParams;
import sbgc.object.BodeTest;
import sbgc.service.CommandResponseListener;
import sbgc.service.SerialCommand;
import sbgc.service.SerialCommandDispatcher;
import sbgc.ui.JPanelMonitoring;
import sbgc.ui.RCDataPanel;
import sbgc.ui.chart.JRealChart;
import sbgc.ui.chart.JRealTrace;
import sbgc.utils.Settings;

/**
 * Monitoring, realtime log, debug variables, adj. variables state, auto PID and the system test
 * with the board stand-in.
 */
public class MonitoringJobsTest {

    /**
     * The window returned by connectFreshBoard, used where a test calls view methods directly.
     */
    private CallaLinView view;

    @Before
    public void freshBoard() throws Exception {
        view = AppFixture.connectFreshBoard();
    }

    @After
    public void tearDown() throws Exception {
        // Only a selected box is clicked, so a box that is already off is not turned on; doClick
        // runs the box's own listeners as a user click would.
        for (String box : new String[] {"jCheckBoxDebugVars", "jCheckBoxLogToFile"}) {
            JCheckBox b = AppFixture.find(box);
            AppFixture.onEdt(() -> { if (b.isSelected()) b.doClick(); return null; });
        }
        AppFixture.disconnect();
    }

    /**
     * Selects the tab whose component is an instance of the given class; with no match the
     * selection stays as it was, and with several matches the last one wins.
     */
    private static void showTab(Class<?> tab) throws Exception {
        JTabbedPane tabs = AppFixture.find("jTabbedPane");
        AppFixture.onEdt(() -> {
            for (int i = 0; i < tabs.getTabCount(); i++)
                if (tab.isInstance(tabs.getComponentAt(i))) tabs.setSelectedIndex(i);
            return null;
        });
    }

    /**
     * Looks up a chart trace by its exact name and returns null when the chart has none, which is
     * why callers test for null before calling isEnabled.
     */
    private static JRealTrace trace(String name) throws Exception {
        JRealChart chart = AppFixture.find("chart");
        return AppFixture.onEdt(() -> {
            for (JRealTrace t : chart.traces) if (name.equals(t.getName())) return t;
            return null;
        });
    }

    /** Counts the realtime frames that arrive in the given time. */
    private static int framesIn(long ms) throws Exception {
        // A one-element array, because the anonymous listener may only capture effectively final
        // locals but still has to increment the count.
        int[] count = new int[1];
        CommandResponseListener counter = new CommandResponseListener(SerialCommand.CMD_REALTIME_DATA_4) {
            @Override
            public void onCommandReceived(SerialCommand cmd) {
                count[0]++;
            }
        };
        // The listener is registered only for the sleep, so frames dispatched after its removal
        // are not counted.
        SerialCommandDispatcher.getInstance().addResponseListener(counter);
        Thread.sleep(ms);
        SerialCommandDispatcher.getInstance().removeResponseListener(counter);
        return count[0];
    }

    private static void click(String name) throws Exception {
        AbstractButton b = AppFixture.find(name);
        AppFixture.onEdt(() -> { b.doClick(); return null; });
    }

    /**
     * Reads a CSV file that the application writes into logs under Settings.getWorkingDirectory.
     */
    private static List<String> log(String name) throws Exception {
        return Files.readAllLines(new File(Settings.getWorkingDirectory(), "logs/" + name).toPath());
    }

    @Test
    public void monitoringMovesWithTheBoardAndFrameRateSetsThePolling() throws Exception {
        showTab(JPanelMonitoring.class);
        JRealTrace angle = trace("ANGLE[ROLL]");
        // Gives the ROLL angle trace time to receive data before the first sample; the value after
        // the next 500 ms must differ, which only happens while the board's angle keeps changing.
        Thread.sleep(300);
        int first = angle.getLastData(0);
        Thread.sleep(500);
        assertNotEquals(first, angle.getLastData(0));
        RCDataPanel rcRoll = AppFixture.find("rcDataPanel0");
        RCDataPanel rcPitch = AppFixture.find("rcDataPanel1");
        assertNull("no input mapped to RC_ROLL", AppFixture.onEdt(() -> rcRoll.getData()));
        assertNotNull(AppFixture.onEdt(() -> rcPitch.getData()));
        JLabel battery = AppFixture.find("jLabelBatteryValue");
        assertTrue(AppFixture.onEdt(() -> battery.getText()).endsWith(" V"));

        // At 5 frames per second a 2000 ms window should hold about 10 frames, hence the 7 to 12
        // range that allows for timing jitter. At 25 per second about 50 are expected, and the
        // check only requires more than three times the slow count, for example more than 30 when
        // slow is 10.
        JSpinner rate = AppFixture.find("jSpinnerFrameRate");
        AppFixture.onEdt(() -> { rate.setValue(5); return null; });
        // The 400 ms pause lets the new polling rate take hold before counting begins.
        Thread.sleep(400);
        int slow = framesIn(2000);
        AppFixture.onEdt(() -> { rate.setValue(25); return null; });
        Thread.sleep(400);
        int fast = framesIn(2000);
        // The rate is set back to 20 before the assertions, so a failing assertion does not leave
        // the spinner at 25.
        AppFixture.onEdt(() -> { rate.setValue(20); return null; });
        assertTrue("slow " + slow, slow >= 7 && slow <= 12);
        assertTrue("fast " + fast + " slow " + slow, fast > 3 * slow);
    }

    @Test
    public void debugVariablesBecomeChartTraces() throws Exception {
        showTab(JPanelMonitoring.class);
        // Checking the box must add debug-variable traces; the wait polls for up to 5000 ms until
        // both named traces exist and are enabled, and the box must also have set
        // Settings.REQUEST_DEBUG_VARS.
        click("jCheckBoxDebugVars");
        AppFixture.waitFor(() -> trace("RMS_ERR_R") != null && trace("RMS_ERR_R").isEnabled()
                && trace("FREQ_Y") != null && trace("FREQ_Y").isEnabled(), 5000);
        assertTrue(Settings.is(Settings.REQUEST_DEBUG_VARS));
    }

    @Test
    public void realtimeLogHasTheHeaderAndRowsWithDebugVariables() throws Exception {
        showTab(JPanelMonitoring.class);
        click("jCheckBoxDebugVars");
        // Logging starts only once a debug trace is enabled, so the rows can carry the debug
        // columns that the assertions look for.
        AppFixture.waitFor(() -> trace("RMS_ERR_R") != null && trace("RMS_ERR_R").isEnabled(), 5000);
        click("jCheckBoxLogToFile");
        // About 1.5 s of logging; the second click turns logging off before the file is read.
        Thread.sleep(1500);
        click("jCheckBoxLogToFile");
        List<String> lines = log("realtime_data_log.csv");
        List<String> header = Arrays.asList(lines.get(0).split(";"));
        assertEquals("TIME", header.get(0));
        assertEquals(32, header.size());
        assertTrue(lines.size() > 10);
        // The limit of -1 keeps trailing empty fields, so a row that ends in empty columns still
        // splits into all 32 values; the last line is the most recent row.
        String[] row = lines.get(lines.size() - 1).split(";", -1);
        assertEquals(32, row.length);
        // The parse calls fail the test with a NumberFormatException when the column holds no
        // number: the angle must be a decimal and the frequency an integer.
        Float.parseFloat(row[header.indexOf("ANGLE[PITCH]")]);
        assertFalse(row[header.indexOf("RMS_ERR[ROLL]")].isEmpty());
        Integer.parseInt(row[header.indexOf("FREQ[YAW]")]);
    }

    @Test
    public void adjVariablesTabShowsTheLiveState() throws Exception {
        // Binds analog adjustable variable 0 to source channel 2 with range 0 to 250 and trigger 0
        // to channel 5. It then has the view take them up through updateBoardParams, writes them
        // to the board and waits up to 10 s for the profile-written status.
        BoardParams params = BoardParams.getCurParams();
        params.adj_vars_analog[0].src_ch = 2;
        params.adj_vars_analog[0].min_val = 0;
        params.adj_vars_analog[0].max_val = 250;
        params.adj_vars_trigger[0].src_ch = 5;
        AppFixture.onEdt(() -> { view.updateBoardParams(); return null; });
        AppFixture.onEdt(() -> { ((AbstractButton) AppFixture.find("jButtonWrite")).doClick(); return null; });
        AppFixture.waitFor(() -> CallaLinApp.getResourceMap().getString("status.profile_written").equals(AppFixture.status()), 10000);
        showTab(sbgc.ui.JPanelAdjVars.class);
        JLabel value = AppFixture.find("jLabelAnalogCurVal");
        // The label must first show a plain number and then change to another within 5 s, so a
        // fixed value fails the test.
        AppFixture.waitFor(() -> value.getText().matches("\\d+"), 3000);
        String first = AppFixture.onEdt(() -> value.getText());
        AppFixture.waitFor(() -> !first.equals(value.getText()), 5000);
        JLabel action = AppFixture.find("jLabelTriggerActiveAction");
        assertFalse(AppFixture.onEdt(() -> action.getText()).isEmpty());
    }

    /** Opens the auto PID dialog from the menu, sets its axes and log option, presses a button. */
    private void runAutoPIDDialog(boolean roll, boolean pitch, boolean yaw, boolean log, String button) throws Exception {
        AbstractButton item = AppFixture.find("jMenuItemAutoPID");
        // Only windows that are DialogAutoPID instances and currently showing are taken; if
        // several match, the last one found is used.
        AppFixture.click(() -> item.doClick());
        JDialog[] dialog = new JDialog[1];
        AppFixture.waitFor(() -> {
            for (java.awt.Window w : java.awt.Window.getWindows())
                if (w instanceof DialogAutoPID && w.isShowing()) dialog[0] = (JDialog) w;
            return dialog[0] != null;
        }, 5000);
        AppFixture.onEdt(() -> {
            // Only direct children of the content pane are searched by name. The checkboxes are
            // set in a first pass, so the button clicked in the second pass sees the new
            // selection, and a name that matches no component is simply skipped.
            for (Component c : dialog[0].getContentPane().getComponents()) {
                if ("jCheckBoxROLL".equals(c.getName())) ((AbstractButton) c).setSelected(roll);
                if ("jCheckBoxPITCH".equals(c.getName())) ((AbstractButton) c).setSelected(pitch);
                if ("jCheckBoxYAW".equals(c.getName())) ((AbstractButton) c).setSelected(yaw);
                if ("jCheckBoxLogFile".equals(c.getName())) ((AbstractButton) c).setSelected(log);
            }
            for (Component c : dialog[0].getContentPane().getComponents())
                if (button.equals(c.getName())) ((AbstractButton) c).doClick();
            return null;
        });
    }

    private static int spinner(String name) throws Exception {
        JSpinner s = AppFixture.find(name);
        return AppFixture.onEdt(() -> ((Number) s.getValue()).intValue());
    }

    @Test
    public void autoPIDTunesTheCheckedAxesAndLogsEachStep() throws Exception {
        // Tunes ROLL and YAW with logging on; the wait ends when P of ROLL reaches 22 and D of YAW
        // reaches 24, within 10 s.
        runAutoPIDDialog(true, false, true, true, "jButtonStart");
        AppFixture.waitFor(() -> spinner("jSpinnerPRoll") == 22 && spinner("jSpinnerDYaw") == 24, 10000);
        // The extra 600 ms lets more rows reach the log before the dialog is opened again from the
        // menu to press Stop.
        Thread.sleep(600);
        runAutoPIDDialog(true, false, true, true, "jButtonStop");
        // PITCH was not checked, so its P keeps 25.
        assertEquals(25, spinner("jSpinnerPPitch"));
        List<String> lines = log("auto_pid_log.csv");
        assertTrue(lines.get(0).startsWith("P[ROLL];I[ROLL];D[ROLL]"));
        // The header plus at least two rows are required, and the last row's first field, P of
        // ROLL, must hold the final tuned value 22.
        assertTrue(lines.size() >= 3);
        assertEquals("22", lines.get(lines.size() - 1).split(";")[0]);

        AppFixture.onEdt(() -> { ((AbstractButton) AppFixture.find("jButtonRead")).doClick(); return null; });
        AppFixture.waitFor(() -> !sbgc.service.SerialCommandProcessor.isReadParamsThreadActive()
                && CallaLinApp.getResourceMap().getString("status.params_loaded").equals(AppFixture.status()), 10000);
        assertEquals(22, spinner("jSpinnerPRoll"));
        assertEquals(24, spinner("jSpinnerDYaw"));
        assertEquals(16, spinner("jSpinnerIYaw"));
    }

    @Test
    public void autoPIDWithNoAxisChangesNothing() throws Exception {
        // With no axis checked the run still reports it has started, but after 2.5 s P of ROLL
        // stays 20 and D of YAW stays 25.
        runAutoPIDDialog(false, false, false, false, "jButtonStart");
        AppFixture.waitFor(() -> CallaLinApp.getResourceMap().getString("status.auto_pid_started").equals(AppFixture.status()), 5000);
        Thread.sleep(2500);
        assertEquals(20, spinner("jSpinnerPRoll"));
        assertEquals(25, spinner("jSpinnerDYaw"));
    }

    @Test
    public void systemTestLogsEverySampleAndStopEndsIt() throws Exception {
        // The test must be active as soon as the call returns; this first run is left to finish on
        // its own within 30 s, must log exactly BodeTest.TEST_DURATION_CNT rows, and the status
        // must name the log file.
        AppFixture.onEdt(() -> { view.startSystemTest(1, 6, 10, 100); return null; });
        assertTrue(BodeTest.isActive());
        AppFixture.waitFor(() -> !BodeTest.isActive(), 30000);
        assertEquals(BodeTest.TEST_DURATION_CNT, log("bode_test_log.csv").size());
        assertTrue(AppFixture.status().contains("bode_test_log.csv"));

        // The second run is stopped after 800 ms through the system-test menu item, so its log
        // must be non-empty but shorter than a full run.
        AppFixture.onEdt(() -> { view.startSystemTest(1, 6, 10, 100); return null; });
        Thread.sleep(800);
        click("jMenuItemSystemTest");
        AppFixture.waitFor(() -> !BodeTest.isActive(), 5000);
        int rows = log("bode_test_log.csv").size();
        assertTrue(rows > 0 && rows < BodeTest.TEST_DURATION_CNT);
    }
}
