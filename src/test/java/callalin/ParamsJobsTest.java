/*
 * GUI tests of parameter handling, each on a freshly connected board. Values are edited in
 * spinners and combo boxes, then an action such as Read, Write, Use defaults, profile save or
 * load, or EEPROM backup and restore is triggered, and the test waits for the status line to equal
 * the matching resource string. A disconnect followed by a connect shows whether a value was
 * stored on the board and not only in the form. Dialogs raised by bad input are consumed with
 * AppFixture.takeMessageDialog or answerDialog.
 */
package callalin;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sbgc.object.BoardParams;

/**
 * Reading, writing, renaming, defaults, profile files and EEPROM backups with the board stand-in,
 * each on a freshly started board.
 */
public class ParamsJobsTest {

    private CallaLinView view;

    @Before
    public void freshBoard() throws Exception {
        view = AppFixture.connectFreshBoard();
    }

    @After
    public void tearDown() throws Exception {
        AppFixture.disconnect();
    }

    private static int spinner(String name) throws Exception {
        JSpinner s = AppFixture.find(name);
        return AppFixture.onEdt(() -> ((Number) s.getValue()).intValue());
    }

    private static void setSpinner(String name, int value) throws Exception {
        JSpinner s = AppFixture.find(name);
        AppFixture.onEdt(() -> { s.setValue(value); return null; });
    }

    private static Object selected(String combo) throws Exception {
        JComboBox c = AppFixture.find(combo);
        return AppFixture.onEdt(() -> c.getSelectedItem());
    }

    private static void select(String combo, Object item) throws Exception {
        JComboBox c = AppFixture.find(combo);
        AppFixture.onEdt(() -> { c.setSelectedItem(item); return null; });
    }

    /**
     * Clears the status line first, so a status with the same text left by an earlier action
     * cannot end the wait at once.
     */
    private static void clickAndWaitStatus(String button, String statusKey) throws Exception {
        AppFixture.onEdt(() -> { CallaLinApp.mainView.updateStatus(""); return null; });
        JButton b = AppFixture.find(button);
        AppFixture.click(() -> b.doClick());
        waitStatus(statusKey);
    }

    /**
     * Formats the resource string with the given arguments, then polls for up to 20 s until the
     * status line equals it exactly.
     */
    private static void waitStatus(String statusKey, Object... args) throws Exception {
        String expected = CallaLinApp.mainView.getResourceMap().getString(statusKey, args);
        AppFixture.waitFor(() -> expected.equals(AppFixture.status()), 20000);
    }

    private static void reconnect() throws Exception {
        AppFixture.disconnect();
        AppFixture.connect();
    }

    @Test
    public void readShowsTheBoardValuesOnAllTabs() throws Exception {
        // The edit to 99 is never written, so Read must overwrite it with the board's 25, which
        // must also equal P[1] of the current profile in BoardParams.
        setSpinner("jSpinnerPPitch", 99);
        clickAndWaitStatus("jButtonRead", "status.params_loaded");
        BoardParams params = BoardParams.getCurParams();
        assertEquals(25, spinner("jSpinnerPPitch"));
        assertEquals(params.profiles[params.curProfile].P[1], spinner("jSpinnerPPitch"));
        assertEquals(140, spinner("jSpinnerPowerYaw"));
        assertEquals(14, spinner("jSpinnerPolesRoll"));
        assertEquals("RC_PITCH - PWM", selected("jComboBoxRcMap2"));
        assertEquals("3s LiPo", selected("jComboBoxBatType"));
        assertEquals(1080, spinner("jSpinnerBatAlarm"));
    }

    @Test
    public void writtenValuesAreReadBackAfterReconnecting() throws Exception {
        setSpinner("jSpinnerPPitch", 77);
        // Choosing the battery type also fills in its alarm and motor thresholds, 1200 and 1120
        // for 4s LiFe, before anything is written.
        select("jComboBoxBatType", "4s LiFe");
        assertEquals(1200, spinner("jSpinnerBatAlarm"));
        assertEquals(1120, spinner("jSpinnerBatMotors"));
        clickAndWaitStatus("jButtonWrite", "status.profile_written");
        // After reconnecting, the values come from the board, so both the form and BoardParams
        // must show what was written.
        reconnect();
        assertEquals(77, spinner("jSpinnerPPitch"));
        assertEquals("4s LiFe", selected("jComboBoxBatType"));
        assertEquals(1200, BoardParams.getCurParams().bat_threshold_alarm);
        assertEquals(1120, BoardParams.getCurParams().bat_threshold_motors);
    }

    @Test
    public void switchingProfilesKeepsTheEditsInMemory() throws Exception {
        // The edit to profile 0 is not written; switching to profile 2 shows that profile's 25 and
        // switching back shows 66 again, so each profile's edits are held in memory.
        setSpinner("jSpinnerPPitch", 66);
        select("jComboBoxProfile", CallaLinView.getProfileName(2));
        assertEquals(2, BoardParams.getCurParams().curProfile);
        assertEquals(25, spinner("jSpinnerPPitch"));
        select("jComboBoxProfile", CallaLinView.getProfileName(0));
        assertEquals(66, spinner("jSpinnerPPitch"));
    }

    @Test
    public void renamedProfileShowsEverywhereAndTooLongNameIsRefused() throws Exception {
        // A rename must update the profile combo and the RC command combo's entry built from the
        // cmd.use_profile resource, and it must still hold after reconnecting.
        AppFixture.onEdt(() -> { view.renameProfile(1, "Tilt cam"); return null; });
        JComboBox profiles = AppFixture.find("jComboBoxProfile");
        JComboBox rcCmd = AppFixture.find("jComboBoxRcCmd1");
        String useEntry = CallaLinApp.getResourceMap().getString("cmd.use_profile", "Tilt cam");
        assertEquals("Tilt cam", AppFixture.onEdt(() -> profiles.getItemAt(1)));
        assertTrue(AppFixture.onEdt(() -> {
            for (int i = 0; i < rcCmd.getItemCount(); i++) if (useEntry.equals(rcCmd.getItemAt(i))) return true;
            return false;
        }));
        reconnect();
        assertEquals("Tilt cam", AppFixture.onEdt(() -> profiles.getItemAt(1)));

        // A 60-character name made of x letters, because every one of the new array's 60 null
        // chars is replaced. The rename must be refused with a dialog, leaving the old name both
        // locally and on the board.
        String tooLong = new String(new char[60]).replace('\0', 'x');
        AppFixture.click(() -> view.renameProfile(1, tooLong));
        assertTrue(AppFixture.takeMessageDialog().contains("name is too long"));
        assertEquals("Tilt cam", AppFixture.onEdt(() -> profiles.getItemAt(1)));
        reconnect();
        assertEquals("Tilt cam", AppFixture.onEdt(() -> profiles.getItemAt(1)));
    }

    @Test
    public void useDefaultsRestoresTheBoardDefaultsOfTheShownProfile() throws Exception {
        // The write and reconnect put 88 on the board first, so the later 25 can only come from
        // the defaults and not from an untouched board.
        setSpinner("jSpinnerPPitch", 88);
        clickAndWaitStatus("jButtonWrite", "status.profile_written");
        reconnect();
        assertEquals(88, spinner("jSpinnerPPitch"));
        JMenuItem defaults = AppFixture.find("jMenuItemUseDefaults");
        AppFixture.onEdt(() -> { view.updateStatus(""); return null; });
        // The confirmation dialog is answered with YES, after which the parameters are loaded
        // again and P of PITCH returns to 25.
        AppFixture.click(() -> defaults.doClick());
        AppFixture.answerDialog(JOptionPane.YES_OPTION);
        waitStatus("status.params_loaded");
        assertEquals(25, spinner("jSpinnerPPitch"));
    }

    @Test
    public void savedProfilesLoadBackAndGoToTheBoard() throws Exception {
        // Two temporary files, both saved while P of PITCH is 61: the first with all profiles, the
        // second with only the shown profile.
        File all = File.createTempFile("all", ".xml");
        File one = File.createTempFile("one", ".xml");
        setSpinner("jSpinnerPPitch", 61);
        AppFixture.onEdt(() -> { view.saveProfiles(all, true); view.saveProfiles(one, false); return null; });
        setSpinner("jSpinnerPPitch", 55);
        // Loading the all-profiles file replaces the unsaved 55 with 61; writing and reconnecting
        // then shows that the loaded value reached the board.
        AppFixture.onEdt(() -> { view.loadProfile(all); return null; });
        assertEquals(61, spinner("jSpinnerPPitch"));
        clickAndWaitStatus("jButtonWrite", "status.profile_written");
        reconnect();
        assertEquals(61, spinner("jSpinnerPPitch"));

        // Profile 3 still shows 25. Loading the single-profile file applies it to the shown
        // profile, so curProfile stays 3 and P of PITCH becomes 61.
        select("jComboBoxProfile", CallaLinView.getProfileName(3));
        assertEquals(25, spinner("jSpinnerPPitch"));
        AppFixture.onEdt(() -> { view.loadProfile(one); return null; });
        assertEquals(3, BoardParams.getCurParams().curProfile);
        assertEquals(61, spinner("jSpinnerPPitch"));

        File text = File.createTempFile("text", ".xml");
        Files.write(text.toPath(), "not a configuration".getBytes());
        // A file that is not a configuration raises a dialog naming the file and leaves the form
        // as it was.
        AppFixture.click(() -> view.loadProfile(text));
        assertTrue(AppFixture.takeMessageDialog().contains(text.getName()));
        assertEquals(61, spinner("jSpinnerPPitch"));
    }

    @Test
    public void restoredEEPROMBackupBringsBackTheOldValues() throws Exception {
        // The backup is taken on the fresh board. Then 45 is written and confirmed by
        // reconnecting, so the restore must bring P of PITCH back to 25.
        File backup = File.createTempFile("eeprom", ".bin");
        AppFixture.onEdt(() -> { view.backupEEPROM(backup); return null; });
        waitStatus("status.EEPROM_saved", backup.getName());
        setSpinner("jSpinnerPPitch", 45);
        clickAndWaitStatus("jButtonWrite", "status.profile_written");
        reconnect();
        assertEquals(45, spinner("jSpinnerPPitch"));

        // The status is cleared before the restore, so only the new params-loaded status can end
        // the wait.
        AppFixture.onEdt(() -> { view.updateStatus(""); view.restoreEEPROM(backup); return null; });
        waitStatus("status.params_loaded");
        assertEquals(25, spinner("jSpinnerPPitch"));

        File text = File.createTempFile("text", ".bin");
        Files.write(text.toPath(), "not a backup".getBytes());
        // A file that is not a backup is refused with exactly this message.
        AppFixture.click(() -> view.restoreEEPROM(text));
        assertEquals("Data is corrupted or wrong file is selected", AppFixture.takeMessageDialog());
    }
}
