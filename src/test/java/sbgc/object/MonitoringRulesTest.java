/*
 * Unit tests of the parsers and loggers that the GUI features build on: realtime frames, debug
 * variables, system test data, chart trace iteration and the auto PID CSV log. Frames are written
 * with SerialCommand calls and then wrapped in a new SerialCommand over the written bytes, so each
 * parser reads them as a received payload. Results are read from the static RealtimeData,
 * DebugVars and BodeTest state or from CSV files under the working directory's logs folder.
 */
package sbgc.object;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import callalin.AppFixture;
import sbgc.service.SerialCommand;
import sbgc.ui.chart.JRealTrace;
import sbgc.utils.DataLogger;
import sbgc.utils.Settings;

/**
 * The parsers and logs that monitoring, auto PID and the system test rest on.
 */
public class MonitoringRulesTest {

    /** A realtime frame of id 23 or 25 with the given ROLL angle (14-bit units). */
    private static SerialCommand realtime(int id, int rollAngle, int missingBytes) throws IOException {
        // Writes the fields of frame 23 in order; frame 25 has the same start plus the block added
        // below.
        SerialCommand cmd = new SerialCommand(id, 0);
        cmd.writeEmptyArr(12);                          // acc, gyro
        cmd.writeWord(3);                               // COM errors
        cmd.writeWord(0);                               // error
        cmd.writeEmptyArr(4);
        // RC input values, with the second one marked undefined so the parser's handling of an
        // unmapped channel can be checked.
        cmd.writeWordArr(new int[] {100, RealtimeData.RC_DATA_UNDEF, -200, 0, 0, 0});
        cmd.writeWordArr(new int[] {rollAngle, -4096, 0});          // angles
        cmd.writeWordArr(new int[] {0, 0, 0});          // frame IMU angles
        cmd.writeWordArr(new int[] {2048, 0, 0});       // RC angles
        cmd.writeWord(800);                             // cycle time
        cmd.writeWord(0);                               // I2C errors
        cmd.writeByte(0);                               // error code
        cmd.writeWord(1234);                            // battery
        cmd.writeByte(1);                               // powered
        cmd.writeByte(1);                               // IMU
        cmd.writeByte(2);                               // profile
        cmd.writeByteArr(new int[] {120, 130, 140});    // power
        // Only id 25 and above get the frame angles, the encoder flags, the balance errors and 48
        // more empty bytes.
        if (id >= 25) {
            cmd.writeWordArr(new int[] {1024, 0, -1024});   // frame angles
            cmd.writeByte(5);                               // encoders on ROLL and YAW
            cmd.writeWordArr(new int[] {10, -20, 30});      // balance errors
            cmd.writeEmptyArr(48);
        }
        // Keeps the first len minus missingBytes written bytes, so a positive missingBytes gives a
        // truncated frame.
        return new SerialCommand(id, Arrays.copyOf(cmd.data, cmd.len - missingBytes));
    }

    @Test
    public void realtimeFramesOf23And25AreParsedAndAShortOneIsNotPublished() throws Exception {
        AppFixture.start();
        // Angles scale so that 4096 units are 90 degrees: -4096 gives -90 and the RC angle 2048
        // gives 45.
        RealtimeData.parse(realtime(23, 4096, 0));
        RealtimeData d = RealtimeData.getRealtimeData();
        assertEquals(90f, d.angle[0], 0.01f);
        assertEquals(-90f, d.angle[1], 0.01f);
        assertEquals(45f, d.rc_angle[0], 0.01f);
        assertEquals(RealtimeData.RC_DATA_UNDEF, d.rcData[1]);
        assertEquals(1234, d.bat_val);
        assertEquals(2, d.curProfile);
        assertArrayEquals(new int[] {120, 130, 140}, d.power);

        // In frame 25 a ROLL angle of 2048 gives 45 degrees and a frame angle of 1024 gives 22.5;
        // the encoder byte 5, binary 101, enables ROLL and YAW but not PITCH.
        RealtimeData.parse(realtime(25, 2048, 0));
        d = RealtimeData.getRealtimeData();
        assertEquals(45f, d.angle[0], 0.01f);
        assertEquals(22.5f, d.frameAngle[0], 0.01f);
        assertTrue(d.encoderEnabled[0]);
        assertFalse(d.encoderEnabled[1]);
        assertTrue(d.encoderEnabled[2]);
        assertArrayEquals(new int[] {10, -20, 30}, d.balanceError);

        // A frame one byte short must throw IOException and leave the earlier parsed object
        // published unchanged, still at 45 degrees.
        try {
            RealtimeData.parse(realtime(25, 1024, 1));
            fail("a short frame is refused");
        } catch (IOException expected) {
        }
        assertSame(d, RealtimeData.getRealtimeData());
        assertEquals(45f, RealtimeData.getRealtimeData().angle[0], 0.01f);
    }

    private static DebugVar var(String name, int type) {
        DebugVar v = new DebugVar();
        v.name = name;
        v.type = type;
        return v;
    }

    @Test
    public void debugVarsAreReadByTheirType() throws Exception {
        // DebugVars holds its list in static state, so the list in use is saved and put back in
        // finally for the tests that follow.
        DebugVar[] saved = DebugVars.getVars();
        try {
            DebugVar[] vars = {var("u8", DebugVar.VAR_TYPE_UINT8), var("i8", DebugVar.VAR_TYPE_INT8),
                    var("u16", DebugVar.VAR_TYPE_UINT16), var("i16", DebugVar.VAR_TYPE_INT16),
                    var("u32", DebugVar.VAR_TYPE_UINT32), var("i32", DebugVar.VAR_TYPE_INT32),
                    var("f", DebugVar.VAR_TYPE_FLOAT)};
            DebugVars.setVars(vars);
            // One value per type in the declared order: bytes for the 8-bit types, words for
            // 16-bit, double words for 32-bit and for the float's bit pattern.
            SerialCommand cmd = new SerialCommand(254, 0);
            cmd.writeByte(200);
            cmd.writeByteSigned(-5);
            cmd.writeWord(60000);
            cmd.writeWord(-300);
            cmd.writeDWord(70000L);
            cmd.writeDWord(-70000L);
            cmd.writeDWord(Float.floatToIntBits(12.7f));
            DebugVars.parse(new SerialCommand(254, Arrays.copyOf(cmd.data, cmd.len)));
            int[] values = new int[vars.length];
            for (int i = 0; i < vars.length; i++) values[i] = vars[i].value;
            // Each value is read with its own width and sign: 60000 stays positive as an unsigned
            // 16-bit value, -300 and -70000 keep their sign, and the float 12.7 is stored as the
            // int 12.
            assertArrayEquals(new int[] {200, -5, 60000, -300, 70000, -70000, 12}, values);

            // A type value of 9 is not one of the known types and must make parse throw
            // IOException.
            DebugVars.setVars(new DebugVar[] {var("bad", 9)});
            try {
                DebugVars.parse(new SerialCommand(254, new byte[4]));
                fail("unknown type refused");
            } catch (IOException expected) {
            }
        } finally {
            DebugVars.setVars(saved);
        }
    }

    /**
     * Builds a system test data packet: a one-byte packet counter followed by the input and output
     * samples as float bit patterns.
     */
    private static SerialCommand bodeData(int cnt, float in, float out) throws IOException {
        SerialCommand cmd = new SerialCommand(38, 0);
        cmd.writeByte(cnt);
        cmd.writeDWord(Float.floatToIntBits(in));
        cmd.writeDWord(Float.floatToIntBits(out));
        return new SerialCommand(38, Arrays.copyOf(cmd.data, cmd.len));
    }

    @Test
    public void systemTestFillsSkippedPacketsAndChecksTheCount() throws Exception {
        AppFixture.start();
        // Only packets 0, 1 and 4 arrive, and the stop packet reports 5 samples. The log must
        // still hold five rows, with the lost 2 and 3 filled on the straight line between packets
        // 1 and 4, for example 2 and -2.
        BodeTest.start(1, 10, 100, 6);
        assertTrue(BodeTest.isActive());
        BodeTest.parse_data(bodeData(0, 0f, 0f));
        BodeTest.parse_data(bodeData(1, 1f, -1f));
        BodeTest.parse_data(bodeData(4, 4f, -4f));   // packets 2 and 3 were lost
        SerialCommand stop = new SerialCommand(37, 0);
        stop.writeDWord(5);
        BodeTest.parse_stop(new SerialCommand(37, Arrays.copyOf(stop.data, stop.len)));
        assertFalse(BodeTest.isActive());

        List<String> rows = Files.readAllLines(new File(Settings.getWorkingDirectory(), "logs/bode_test_log.csv").toPath());
        assertEquals(Arrays.asList("0E0;0E0", "1E0;-1E0", "2E0;-2E0", "3E0;-3E0", "4E0;-4E0"), rows);
    }

    @Test
    public void chartTraceIsReadNewestFirstWithForEach() {
        JRealTrace trace = new JRealTrace("ROLL", true);
        // With a buffer of 3 and only two values added, iteration yields the newest first, 2 then
        // 1, and the slot never written reads as 0.
        trace.setBufSize(3);
        trace.addData(1);
        trace.addData(2);
        List<Integer> seen = new ArrayList<Integer>();
        for (int value : trace) seen.add(value);
        assertEquals(Arrays.asList(2, 1, 0), seen);
    }

    @Test
    public void autoPIDRowsMatchTheirHeader() throws Exception {
        DataLogger log = new DataLogger("auto_pid_rules.csv", false);
        // The header is written first, then one row holding P, RMS error and good count for each
        // axis; finish is called before the file is read.
        AutoPIDInfo.log_header(log);
        AutoPIDInfo info = new AutoPIDInfo();
        info.P = new int[] {1, 2, 3};
        info.rms_err = new int[] {40, 50, 60};
        info.good_cnt = new int[] {7, 8, 9};
        info.log_data(log);
        log.finish();
        List<String> lines = Files.readAllLines(new File(Settings.getWorkingDirectory(), "logs/auto_pid_rules.csv").toPath());
        // Exactly one header and one row, both with 21 fields, and each value must sit under its
        // named column, for example P of YAW 3, RMS error of PITCH 50 and good count of ROLL 7.
        assertEquals(2, lines.size());
        List<String> header = Arrays.asList(lines.get(0).split(";"));
        List<String> row = Arrays.asList(lines.get(1).split(";"));
        assertEquals(21, header.size());
        assertEquals(header.size(), row.size());
        assertEquals("3", row.get(header.indexOf("P[YAW]")));
        assertEquals("50", row.get(header.indexOf("RMS_ERR[PITCH]")));
        assertEquals("7", row.get(header.indexOf("GOOD_CNT[ROLL]")));
    }
}
