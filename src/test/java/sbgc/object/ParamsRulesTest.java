/*
 * Checks with JUnit 4 that a BoardParams written into commands parses back to the same values when
 * those bytes come back as read replies. It also checks that saved params join into current params
 * by profile slot, that validate reshapes arrays to a reference's lengths, and that FileUtil's
 * backup files round-trip and refuse damaged content. Every test runs with board info parsed from
 * a fixed reply, set in boardV3 and put back in restore, because BoardInfo is reached through
 * static getters and setters.
 */
package sbgc.object;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sbgc.service.SerialCommand;
import sbgc.utils.FileUtil;

/**
 * The rules that reading, writing, saving and restoring params rest on.
 */
public class ParamsRulesTest {

    /**
     * The BoardInfo current before the test; restore hands it back so later tests don't see the
     * one parsed here.
     */
    private BoardInfo savedInfo;

    @Before
    public void boardV3() throws Exception {
        savedInfo = BoardInfo.getBoardInfo();
        // An 18-byte board-info payload: first byte 30, then 2439 as a little-endian word (low
        // byte 135, high byte 9); the rest stays zero.
        byte[] info = new byte[18];
        info[0] = 30;
        info[1] = (byte) (2439 & 0xFF);
        info[2] = (byte) (2439 >> 8);
        // Id 86 marks the board-info reply; parse is static, so what it reads stands until restore
        // sets the saved info again.
        BoardInfo.parse(new SerialCommand(86, info));
    }

    @After
    public void restore() {
        BoardInfo.setBoardInfo(savedInfo);
    }

    /**
     * Values differ per profile (P[0], I[1], D[2], power[1], invert[2]), so comparing two profiles
     * tells them apart; board-wide fields and two adj-var slots are set once, outside the loop.
     */
    private static BoardParams sample() {
        BoardParams p = new BoardParams();
        for (int i = 0; i < 5; i++) {
            BoardProfile prof = p.profiles[i];
            prof.P = new int[] {10 + i, 20, 30};
            prof.I = new int[] {11, 21 + i, 31};
            prof.D = new int[] {12, 22, 32 + i};
            prof.power = new int[] {100, 110 + i, 120};
            prof.invert = new boolean[] {true, false, i % 2 == 0};
            prof.poles = new int[] {14, 16, 18};
            prof.rcVirtMode = 1;
            prof.rcMap = new int[] {1, 2, 5, 0, 33, 0x45};
            prof.servoOut = new int[] {0, 3, 7, 32};
            prof.notchFreq1 = new int[] {100, 120, 140};
            prof.notchWidth1 = new int[] {10, 20, 30};
            prof.lpfFreq = new int[] {300, 400, 500};
            prof.lpfEnabled = new boolean[] {true, false, true};
        }
        p.rcCmd = new int[] {1, 6, 14};
        p.menuCmd = new int[] {2, 3, 7, 10, 15, 19};
        p.outputMap = new int[] {1, 2, 3};
        p.bat_threshold_alarm = 1080;
        p.bat_threshold_motors = 990;
        p.encoder_type = 2;
        p.adj_vars_trigger[3].src_ch = 33;
        p.adj_vars_trigger[3].action = new int[] {1, 2, 3, 14, 15};
        p.adj_vars_analog[7].src_ch = 0x45;
        p.adj_vars_analog[7].var_id = 12;
        p.adj_vars_analog[7].min_val = 20;
        p.adj_vars_analog[7].max_val = 200;
        return p;
    }

    /** A written block as the board sends it back under the read command's id. */
    private static SerialCommand reply(int id, SerialCommand written) {
        // Only the first len bytes are copied, so the reply holds just what the write command
        // filled and is read from its start.
        return new SerialCommand(id, Arrays.copyOf(written.data, written.len));
    }

    @Test
    public void mainExtendedAndAdjVarsBlocksSurviveWriteAndParse() throws Exception {
        BoardParams written = sample();
        BoardParams read = new BoardParams();

        // The false flag picks the main block, written under id 22 and read back under 21; true
        // picks the extended block, 34 and 33.
        SerialCommand main = written.formatWriteCommand(2, false);
        assertEquals(22, main.id);
        SerialCommand back = reply(21, main);
        // Each profile block begins with its profile number; it is taken off here before parse
        // reads the rest into slot 2.
        assertEquals(2, back.readByte());
        read.parse(back, 2);
        back.checkFinished();

        SerialCommand ext = written.formatWriteCommand(2, true);
        assertEquals(34, ext.id);
        back = reply(33, ext);
        assertEquals(2, back.readByte());
        read.parse(back, 2);
        back.checkFinished();

        SerialCommand adj = written.formatAdjVarsWriteCmd();
        assertEquals(44, adj.id);
        // Unlike the profile blocks, no leading byte is read off before parseAdjVarsReadCmd.
        read.parseAdjVarsReadCmd(reply(43, adj));
        assertArrayEquals(written.adj_vars_trigger, read.adj_vars_trigger);
        assertArrayEquals(written.adj_vars_analog, read.adj_vars_analog);

        assertTrue(written.compare(read, 2));
        assertArrayEquals(written.profiles[2].notchFreq1, read.profiles[2].notchFreq1);
        assertArrayEquals(written.profiles[2].lpfFreq, read.profiles[2].lpfFreq);
        // read's profile 1 was never parsed, while sample gave written's profile 1 its own values;
        // the false result shows parse(…, 2) filled only slot 2.
        assertFalse("other profiles are untouched", written.compare(read, 1));
    }

    @Test
    public void joinPutsOneProfileIntoTheShownSlotOrReplacesAll() throws Exception {
        BoardParams file = sample();
        BoardParams current = new BoardParams();

        // Saved data holding profile 0 is joined into slot 3: that profile lands in slot 3,
        // curProfile becomes 3, slot 0 keeps current's values and board-wide fields such as
        // menuCmd come from the file. Clones keep file and current as they were for the asserts.
        BoardParams joined = new BoardParamsSavedData(file.clone(), 0, null).join(current.clone(), 3);
        assertEquals(3, joined.curProfile);
        assertArrayEquals(file.profiles[0].P, joined.profiles[3].P);
        assertArrayEquals(current.profiles[0].P, joined.profiles[0].P);
        assertArrayEquals(file.menuCmd, joined.menuCmd);

        // With -1 as the profile, every slot of the result must equal the file's, whatever slot is
        // passed to join.
        joined = new BoardParamsSavedData(file.clone(), -1, null).join(current.clone(), 1);
        for (int i = 0; i < 5; i++) assertTrue(file.compare(joined, i));

        BoardParamsSavedData empty = new BoardParamsSavedData(file.clone(), 0, null);
        // With profile set to null, join must throw, and the message must name the missing profile
        // data.
        empty.profile = null;
        try {
            empty.join(current.clone(), 0);
            fail("a file without profile data is refused");
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("no profile data"));
        }
    }

    @Test
    public void validateKeepsTheReferenceArrayLengths() throws Exception {
        BoardParams loaded = sample();
        // Lengths unlike a fresh BoardParams: menuCmd too short (2 of 6), rcCmd too long (5 of 3),
        // adj_vars_trigger cut to 4 of 10.
        loaded.menuCmd = new int[] {9, 9};
        loaded.rcCmd = new int[] {4, 5, 6, 7, 8};
        loaded.adj_vars_trigger = Arrays.copyOf(loaded.adj_vars_trigger, 4);
        BoardParams ref = new BoardParams();
        // validate must pad with zeros, truncate, and fill added trigger slots with non-null
        // objects, keeping loaded values that fit, such as slot 3's src_ch 33.
        BoardParams res = (BoardParams) BoardParamsSavedData.validate(loaded, ref);
        assertArrayEquals(new int[] {9, 9, 0, 0, 0, 0}, res.menuCmd);
        assertArrayEquals(new int[] {4, 5, 6}, res.rcCmd);
        assertEquals(10, res.adj_vars_trigger.length);
        assertEquals(33, res.adj_vars_trigger[3].src_ch);
        assertNotNull(res.adj_vars_trigger[9]);
    }

    @Test
    public void readBackupDataRefusesCorruptedFiles() throws Exception {
        byte[] image = new byte[2048];
        // Bytes 0..255 repeated eight times, so every position holds a known value.
        for (int i = 0; i < image.length; i++) image[i] = (byte) i;
        File f = File.createTempFile("eeprom", ".bin");
        f.deleteOnExit();
        FileUtil.saveBackupData(FileUtil.BACKUP_DATA_EEPROM_IMAGE, f, image);
        assertArrayEquals(image, FileUtil.readBackupData(FileUtil.BACKUP_DATA_EEPROM_IMAGE, f));

        byte[] bytes = Files.readAllBytes(f.toPath());
        // One bit flipped ten bytes before the end must be enough for the read to refuse the file.
        bytes[bytes.length - 10] ^= 1;
        Files.write(f.toPath(), bytes);
        assertCorrupted(f);

        // Plain text in place of a backup must get the same refusal.
        Files.write(f.toPath(), "just some text".getBytes());
        assertCorrupted(f);
    }

    /**
     * Fails unless readBackupData throws with exactly this message.
     */
    private static void assertCorrupted(File f) {
        try {
            FileUtil.readBackupData(FileUtil.BACKUP_DATA_EEPROM_IMAGE, f);
            fail("corrupted file accepted");
        } catch (Exception e) {
            assertEquals("Data is corrupted or wrong file is selected", e.getMessage());
        }
    }
}
