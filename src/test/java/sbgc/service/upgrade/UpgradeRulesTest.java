/*
 * Checks with JUnit 4 how ResponseFactory turns server XML into IResponse values and how
 * FirmwareInfoComparator orders versions. It also checks which outcome
 * FirmwareUpgraderImpl.writeFirmware gives for each mix of board version, USB flag and file, and
 * how OutReaderSTM32Ld turns flash tool output into progress. The flashing test first starts the
 * app and installs the flash tools through AppFixture. The statically held BoardInfo is saved
 * before each test and set back after it.
 */
package sbgc.service.upgrade;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import callalin.AppFixture;
import callalin.CallaLinApp;
import sbgc.common.FirmwareInfoImpl;
import sbgc.common.IFirmwareInfo;
import sbgc.object.BoardInfo;
import sbgc.utils.ILogListener;
import sbgc.utils.http.IResponse;
import sbgc.utils.http.ResponseFactory;

/**
 * The server replies, the version order, the choice of flash tool and the tool output parsing
 * that the firmware upgrade rests on.
 */
public class UpgradeRulesTest {

    private BoardInfo savedInfo;

    @Before
    public void saveBoard() {
        savedInfo = BoardInfo.getBoardInfo();
    }

    @After
    public void restoreBoard() {
        BoardInfo.setBoardInfo(savedInfo);
    }

    @Test
    public void responsesWithErrorFirmwareListAndBase64FirmwareAreParsed() throws Exception {
        // An error reply carries only error_code and error_message; the code comes back as an
        // Integer.
        IResponse error = ResponseFactory.getResponse(
                "<response><error_code>3</error_code><error_message>Wrong signature</error_message></response>");
        assertEquals(Integer.valueOf(3), error.getErrorCode());
        assertEquals("Wrong signature", error.getErrorMessage());

        // A success reply: result holds a session value, firmware_info entries kept in document
        // order, and customer_info whose allow_reg of 1 reads as true.
        IResponse list = ResponseFactory.getResponse("<response><error_code>0</error_code><result>"
                + "<session>a1b2</session>"
                + "<firmware_info><version>2445</version><versionId>7</versionId><title>2.44 b5</title>"
                + "<description>Fixes</description><reg_date>2026-11-02 10:20:30</reg_date></firmware_info>"
                + "<firmware_info><version>2439</version><versionId>5</versionId><title>2.43</title>"
                + "<description>Stable</description><reg_date>2026-10-01 08:00:00</reg_date></firmware_info>"
                + "<customer_info><allow_reg>1</allow_reg><email>a@b.c</email><country>NZ</country></customer_info>"
                + "</result></response>");
        assertEquals(Integer.valueOf(0), list.getErrorCode());
        assertEquals("a1b2", list.getResultData().get("session"));
        assertEquals(2, list.getFirmwareInfo().size());
        IFirmwareInfo first = list.getFirmwareInfo().get(0);
        assertEquals(2445, first.getVersion());
        assertEquals(7, first.getVersionId());
        assertEquals("Fixes", first.getDescription());
        assertNotNull(first.getRegDate());
        assertTrue(list.isAllowReg());
        assertEquals("a@b.c", list.getEmail());
        assertEquals("NZ", list.getCountry());

        // With encoding="base64", getFirmware must return the decoded bytes, the four the assert
        // lists.
        IResponse firmware = ResponseFactory.getResponse("<response><error_code>0</error_code><result>"
                + "<firmware encoding=\"base64\">AAEC/w==</firmware></result></response>");
        assertArrayEquals(new byte[] {0, 1, 2, (byte) 255}, firmware.getFirmware());
    }

    @Test
    public void versionsAreSortedNewestFirstThenByDate() {
        // Traced order: b has the highest version, 2450, and comes first; a and c share 2439, so
        // the later date (c at 5000 ms) goes before a at 1000 ms.
        FirmwareInfoImpl a = new FirmwareInfoImpl(2439, 1, "a", "", new Date(1000));
        FirmwareInfoImpl b = new FirmwareInfoImpl(2450, 2, "b", "", new Date(1000));
        FirmwareInfoImpl c = new FirmwareInfoImpl(2439, 3, "c", "", new Date(5000));
        List<IFirmwareInfo> list = new ArrayList<IFirmwareInfo>(Arrays.asList(a, b, c));
        Collections.sort(list, new FirmwareInfoComparator());
        assertEquals(Arrays.asList(b, c, a), list);
    }

    /**
     * Only boardVer and connectionFlags are set; the outcomes below rest on these two and on the
     * file.
     */
    private static BoardInfo board(int boardVer, int connectionFlags) {
        BoardInfo info = new BoardInfo();
        info.boardVer = boardVer;
        info.connectionFlags = connectionFlags;
        return info;
    }

    /** Writes the file for the board and returns what the tool printed, or the error. */
    private static String write(BoardInfo info, File firmware) {
        // Every log level lands in one buffer, one message per line, so a test can search all that
        // the tool printed.
        StringBuffer log = new StringBuffer();
        ILogListener logListener = new ILogListener() {
            public void trace(String message) { log.append(message).append('\n'); }
            public void debug(String message) { trace(message); }
            public void info(String message) { trace(message); }
            public void warn(String message) { trace(message); }
            public void error(String message) { trace(message); }
        };
        // The progress callback always returns true and the end callback ignores its argument; the
        // outcome is read from the log or from the exception writeFirmware throws.
        FirmwareUpgraderImpl upgrader = new FirmwareUpgraderImpl(info, 0, 0, AppFixture.PORT, new IFirmwareUpgradeListener() {
            public boolean onProgressChange(int percent) { return true; }
            public void onFirmwareUpgradeEnd(Exception e) { }
        }, logListener, null, firmware, CallaLinApp.getResourceMap());
        try {
            upgrader.writeFirmware(firmware);
            return log.toString();
        } catch (Exception e) {
            return "error: " + e.getMessage();
        }
    }

    @Test
    public void theFlashToolFollowsBoardVersionUsbFlagAndFileType() throws Exception {
        // The app and its flash tools must be in place before any write is tried.
        AppFixture.start();
        AppFixture.installFlashTools();
        File bin = File.createTempFile("firmware", ".bin");
        // The .bin holds 2048 zero bytes; the .hex is left empty and missing-firmware.bin is never
        // created.
        Files.write(bin.toPath(), new byte[2048]);
        File hex = File.createTempFile("firmware", ".hex");
        File missing = new File("missing-firmware.bin");
        int usb = BoardInfo.CONNECTION_FLAG_USB;

        // Board version 30 without USB must log 100% progress; with the USB flag the log must
        // instead report a finished download.
        assertTrue(write(board(30, 0), bin).contains("Progress: 100%"));
        assertTrue(write(board(30, usb), bin).contains("File downloaded successfully"));
        // A .hex is refused over USB as an unsupported format; without USB the expected message
        // assumes the test runs outside Windows.
        assertTrue(write(board(30, usb), hex).startsWith("error: Unsupported file format"));
        assertTrue(write(board(30, 0), hex).startsWith("error: *.hex file can be flashed only under Windows"));
        // A file that does not exist gives an error with and without the USB flag.
        assertTrue(write(board(30, 0), missing).startsWith("error: "));
        assertTrue(write(board(30, usb), missing).startsWith("error: "));
        // boards before version 3.0 take the AVR tool, which is not installed here
        assertTrue(write(board(20, 0), bin).startsWith("error: "));
    }

    @Test
    public void toolOutputPercentsBecomeProgress() throws Exception {
        List<Integer> seen = new ArrayList<Integer>();
        // Only the progress callback is supplied; the other two writer arguments are null.
        FirmwareWriterSTM32LdImpl writer = new FirmwareWriterSTM32LdImpl(null, percent -> seen.add(percent), null);
        OutReaderSTM32Ld reader = new OutReaderSTM32Ld(false,
                new ByteArrayInputStream("Writing 25%\r50%\r\nno number %\nWriting 100%\n".getBytes()), writer, writer);
        // run is called on this thread, so every progress value is in seen before the assert. Both
        // \r and \n end a piece of output. The expected list fits 10 + percent × 80 / 100: 25
        // gives 30, 50 gives 50, 60 gives 58 and 100 gives 90.
        reader.run();
        // the tool's 25, 50, 60 (no number: +10), 100 and the end of stream map into 10..90
        assertEquals(Arrays.asList(30, 50, 58, 90, 90), seen);
    }
}
