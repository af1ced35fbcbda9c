/*
 * GUI tests of firmware version checks and upgrades. Before each case the application is started,
 * the flash tools are installed, the update server is started and a fresh board is connected.
 * check clicks the Check button and waits for the versions-checked status, after which the version
 * combo and the session signature in Settings are filled. upgradeTo builds on check, and the text
 * of the resulting message dialog tells whether the upgrade worked. Failures are provoked by a
 * replaced signature or a stopped server.
 */
package callalin;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sbgc.common.IFirmwareInfo;
import sbgc.object.BoardInfo;
import sbgc.utils.Settings;

/**
 * Version check, upgrade, local file flashing and their failures with the board, update server
 * and flash tool stand-ins.
 */
public class UpgradeJobsTest {

    private CallaLinView view;

    @Before
    public void standIns() throws Exception {
        AppFixture.start();
        AppFixture.installFlashTools();
        AppFixture.startUpdateServer();
        view = AppFixture.connectFreshBoard();
    }

    @After
    public void tearDown() throws Exception {
        AppFixture.disconnect();
    }

    private static String upgradeLog() throws Exception {
        JTextArea log = AppFixture.find("jTextAreaUpgradeLog");
        return AppFixture.onEdt(() -> log.getText());
    }

    /** Checks the versions as the Check button does and waits until the session is signed. */
    private void check() throws Exception {
        // The signature is cleared first, so the 64-character value asserted later must come from
        // this check.
        Settings.set(Settings.TEMPORARY_SIGNATURE, "");
        JButton check = AppFixture.find("jButtonCheckVersions");
        AppFixture.click(() -> check.doClick());
        String done = view.getResourceMap().getString("status.versions_checked");
        AppFixture.waitFor(() -> done.equals(AppFixture.status()), 15000);
    }

    private static IFirmwareInfo version(int index) throws Exception {
        JComboBox versions = AppFixture.find("jComboBoxVersions");
        return AppFixture.onEdt(() -> (IFirmwareInfo) versions.getItemAt(index));
    }

    @Test
    public void checkListsTheServerVersionsNewestFirstAndSignsTheSession() throws Exception {
        check();
        JComboBox versions = AppFixture.find("jComboBoxVersions");
        int count = AppFixture.onEdt(() -> versions.getItemCount());
        // One entry is expected for each file in the firmware-files folder, and each entry's
        // version must be strictly greater than the next one's, newest first.
        assertEquals(new File(AppFixture.STUBS, "firmware-files").list().length, count);
        for (int i = 1; i < count; i++) assertTrue(version(i - 1).getVersion() > version(i).getVersion());
        JLabel latest = AppFixture.find("jLabelLatestVersion");
        // The latest-version label must show the first entry's version as formatted by
        // VersionImpl.
        assertEquals(new sbgc.service.upgrade.VersionImpl(version(0).getVersion()).toString(),
                AppFixture.onEdt(() -> latest.getText()));
        assertEquals(64, Settings.get(Settings.TEMPORARY_SIGNATURE).length());
    }

    /**
     * Selects the version at the given index after a fresh check, presses Upgrade and returns the
     * text of the message dialog that ends the job.
     */
    private String upgradeTo(int index) throws Exception {
        check();
        JComboBox versions = AppFixture.find("jComboBoxVersions");
        AppFixture.onEdt(() -> { versions.setSelectedIndex(index); return null; });
        JButton upgrade = AppFixture.find("jButtonUpgrade");
        AppFixture.click(() -> upgrade.doClick());
        return AppFixture.takeMessageDialog();
    }

    @Test
    public void upgradeDownloadsWritesRecordsAndReconnects() throws Exception {
        String message = upgradeTo(1);
        IFirmwareInfo chosen = version(1);
        assertEquals(view.getResourceMap().getString("upgrade.done"), message);
        // The downloaded file lands in the firmware folder, relative to the process working
        // directory.
        File[] downloaded = new File("firmware").listFiles();
        assertNotNull(downloaded);
        // The downloaded name is matched on _v plus the formatted version, in which every
        // character that is not a letter, digit or underscore becomes an underscore; the served
        // file is found by the raw numeric version instead.
        String versionName = new sbgc.service.upgrade.VersionImpl(chosen.getVersion()).toString().replaceAll("[\\W]", "_");
        File firmware = null;
        for (File f : downloaded) if (f.getName().contains("_v" + versionName + "_")) firmware = f;
        assertNotNull(firmware);
        File original = null;
        for (File f : new File(AppFixture.STUBS, "firmware-files").listFiles())
            if (f.getName().contains("_" + chosen.getVersion())) original = f;
        // The flashed file must be byte for byte what the server holds, the log must reach 100%,
        // and the server's last log line must record the chosen version.
        assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(firmware.toPath()));
        assertTrue(upgradeLog().contains("Progress: 100%"));
        List<String> record = Files.readAllLines(new File(AppFixture.STUBS, "logs/update-server.log").toPath());
        assertTrue(record.get(record.size() - 1).contains("version=" + chosen.getVersion()));
        AppFixture.waitFor(() -> view.isConnected(), 20000);
    }

    @Test
    public void usbBoardIsUpgradedThroughDfu() throws Exception {
        // Reconnects the board with the --usb argument, so its connection flags must report USB,
        // and the upgrade to the first entry must finish and log that the file was downloaded.
        AppFixture.connectFreshBoard("--usb");
        assertEquals(BoardInfo.CONNECTION_FLAG_USB, BoardInfo.getBoardInfo().connectionFlags);
        assertEquals(view.getResourceMap().getString("upgrade.done"), upgradeTo(0));
        assertTrue(upgradeLog().contains("File downloaded successfully"));
        AppFixture.waitFor(() -> view.isConnected(), 20000);
        // Ends by disconnecting and starting the board again without an argument.
        AppFixture.disconnect();
        AppFixture.startBoard();
    }

    @Test
    public void localFileIsFlashedWithoutDownload() throws Exception {
        File bin = File.createTempFile("local", ".bin");
        // 4096 zero bytes serve as the local image; the upgrade must flash it to 100% and log no
        // Downloading line.
        Files.write(bin.toPath(), new byte[4096]);
        AppFixture.click(() -> view.startUpgrade(0, 0, bin));
        assertEquals(view.getResourceMap().getString("upgrade.done"), AppFixture.takeMessageDialog());
        String log = upgradeLog();
        assertTrue(log.contains("Progress: 100%"));
        assertFalse(log.contains("Downloading"));
        AppFixture.waitFor(() -> view.isConnected(), 20000);
    }

    @Test
    public void wrongSignatureIsRefusedAndNothingIsFlashed() throws Exception {
        check();
        // The signature obtained by the check is overwritten, so the upgrade must be refused
        // before any progress is logged, and the board must reconnect afterwards.
        Settings.set(Settings.TEMPORARY_SIGNATURE, "00");
        JButton upgrade = AppFixture.find("jButtonUpgrade");
        AppFixture.click(() -> upgrade.doClick());
        assertTrue(AppFixture.takeMessageDialog().contains("Wrong signature"));
        assertFalse(upgradeLog().contains("Progress:"));
        AppFixture.waitFor(() -> view.isConnected(), 20000);
    }

    @Test
    public void checkWithTheServerStoppedShowsTheConnectionError() throws Exception {
        AppFixture.stopUpdateServer();
        JButton check = AppFixture.find("jButtonCheckVersions");
        AppFixture.click(() -> check.doClick());
        String message = AppFixture.takeMessageDialog();
        // With the server down, the message must begin with the error.version_check text formatted
        // with an empty argument and must carry the Connection refused cause; the server is
        // restarted for the cases that follow.
        assertTrue(message, message.startsWith(view.getResourceMap().getString("error.version_check", "")));
        assertTrue(message, message.contains("Connection refused"));
        AppFixture.startUpdateServer();
    }
}
