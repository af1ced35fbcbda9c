// Stand-in for the 3-axis gimbal controller board (the real device cannot be had here).
// It runs on the board end of a socat pty pair (see start.sh) and answers the program's frames:
//     java stubs/BoardSimulator.java /tmp/ttySIM0 [--usb]
// Frames both ways: '>' id len (id+len)&0xFF payload... sum(payload)&0xFF, values little endian.
// One byte array is its EEPROM: the profiles' blocks, the adj. variables and the profile names live
// in it, so what the program writes is what it reads back, and an EEPROM restore changes the params.

import java.io.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ThreadLocalRandom;

public class BoardSimulator {

    // ---- EEPROM layout (byte offsets); each block is stored exactly as it travels in its command.
    static final int EEPROM_SIZE = 2048, PROFILES = 5;
    static final int MAIN_BASE = 0x000, MAIN_STRIDE = 0x90, MAIN_SIZE = 133; // 0x000..0x2CF
    static final int EXT_BASE = 0x300, EXT_STRIDE = 0x70, EXT_SIZE = 103;    // 0x300..0x52F
    static final int ADJ_BASE = 0x540, ADJ_SIZE = 120;                      // 10 x (1+5) + 15 x 4 (128 kept)
    static final int NAMES_BASE = 0x600, NAME_SIZE = 48;                    // 0x600..0x6EF
    // Fields the program keeps once per board (BoardParams, not BoardProfile), as {offset, length}
    // inside a block: written with one profile, they are copied into all five blocks.
    static final int[][] MAIN_GLOBAL = {{66, 31}, {106, 6}, {124, 2}, {131, 2}};
    static final int[][] EXT_GLOBAL = {{27, 33}};
    static final int CUR_PROFILE = 132, CUR_IMU = 131, RC_MAP = 55, ENCODER_TYPE = 48;

    static final int RC_UNDEF = -8500;
    static final Set<Integer> FREQUENT = Set.of(23, 25, 46, 254);
    static final Map<Integer, String> NAMES = Map.ofEntries(
            Map.entry(0, "empty"), Map.entry(86, "board info"), Map.entry(20, "board info 3"),
            Map.entry(28, "read profile names"), Map.entry(29, "write profile names"),
            Map.entry(21, "read params"), Map.entry(82, "read params"), Map.entry(22, "write params"),
            Map.entry(33, "read ext. params"), Map.entry(34, "write ext. params"),
            Map.entry(43, "read adj. vars"), Map.entry(44, "write adj. vars"), Map.entry(253, "debug vars info"),
            Map.entry(70, "use defaults"), Map.entry(35, "auto PID"), Map.entry(37, "bode test start/stop"),
            Map.entry(48, "EEPROM read"), Map.entry(47, "EEPROM write"), Map.entry(52, "system state"),
            Map.entry(50, "sign message"), Map.entry(65, "calibrate ACC"), Map.entry(103, "calibrate gyro"),
            Map.entry(71, "calibrate ext. gain"), Map.entry(80, "calibrate poles"),
            Map.entry(26, "calibrate encoder offset"), Map.entry(27, "calibrate encoder field offset"),
            Map.entry(77, "motors on"), Map.entry(109, "motors off"), Map.entry(114, "reset"));
    // Debug variables: name, type (1 u8, 2 i8, 3 u16, 4 i16, 5 u32, 6 i32, 7 float), axis 0..2.
    static final String[] DEBUG_NAMES = {"RMS_ERR_R", "FREQ_R", "RMS_ERR_P", "FREQ_P", "RMS_ERR_Y", "FREQ_Y"};
    static final int[] DEBUG_TYPES = {3, 1, 7, 4, 5, 6};
    // Auto PID result at gain 127, per axis {P, I, D}; scaled by (64 + gain) / 191.
    static final int[][] TUNED_PID = {{22, 12, 18}, {26, 14, 20}, {30, 16, 24}};

    final byte[] eeprom = new byte[EEPROM_SIZE];
    final String port;
    final boolean usb;
    final Object writeLock = new Object();
    final long t0 = System.nanoTime();
    OutputStream out;
    volatile boolean motorsOn = true;
    volatile Thread autoPid, bode;
    volatile long bodeSent;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java BoardSimulator.java <pty path> [--usb]");
            System.exit(2);
        }
        try {
            new BoardSimulator(args[0], Arrays.asList(args).contains("--usb")).run();
        } catch (IOException e) {
            log("port " + args[0] + " lost: " + e.getMessage());
            System.exit(1);
        }
    }

    BoardSimulator(String port, boolean usb) {
        this.port = port;
        this.usb = usb;
        for (int p = 0; p < PROFILES; p++) {
            write(mainOfs(p), defaultMainBlock(), 0, MAIN_SIZE);
            write(extOfs(p), defaultExtBlock(), 0, EXT_SIZE);
        }
        // the first two profiles come named, the others unnamed
        byte[] names = "Walking\0Flying".getBytes();
        write(NAMES_BASE, names, 0, 7);
        write(NAMES_BASE + NAME_SIZE, names, 8, 6);
    }

    static void log(String s) { System.err.println("board: " + s); }

    static int mainOfs(int p) { return MAIN_BASE + p * MAIN_STRIDE; }

    static int extOfs(int p) { return EXT_BASE + p * EXT_STRIDE; }

    double seconds() { return (System.nanoTime() - t0) / 1e9; }

    // ---- serial link

    void run() throws IOException {
        try (PushbackInputStream in = new PushbackInputStream(new BufferedInputStream(new FileInputStream(port)), 3);
             OutputStream o = new FileOutputStream(port)) {
            out = o;
            log("on " + port + (usb ? " (USB)" : "") + ", EEPROM " + EEPROM_SIZE + " bytes");
            while (true) {
                int c = in.read();
                if (c < 0) throw new EOFException("port closed");
                if (c != '>') continue;
                int id = in.read(), len = in.read(), hcs = in.read();
                if ((id | len | hcs) < 0) throw new EOFException("port closed");
                if (((id + len) & 0xFF) != hcs) {
                    log("bad header checksum, resync");
                    in.unread(new byte[] {(byte) id, (byte) len, (byte) hcs});
                    continue;
                }
                byte[] payload = in.readNBytes(len);
                int cs = in.read();
                if (payload.length < len || cs < 0) throw new EOFException("port closed");
                if (checksum(payload) != cs) {
                    log("bad checksum, frame " + id + " ignored");
                    continue;
                }
                try {
                    handle(id, payload);
                } catch (Exception e) {
                    log("command " + id + " failed: " + e);
                }
            }
        }
    }

    static int checksum(byte[] a) {
        int s = 0;
        for (byte b : a) s += b & 0xFF;
        return s & 0xFF;
    }

    static byte[] frame(int id, byte[] payload) {
        byte[] f = new byte[payload.length + 5];
        f[0] = '>';
        f[1] = (byte) id;
        f[2] = (byte) payload.length;
        f[3] = (byte) (id + payload.length);
        System.arraycopy(payload, 0, f, 4, payload.length);
        f[f.length - 1] = (byte) checksum(payload);
        return f;
    }

    /** Answers a few ms later, as a board on a wire does; one lock keeps frames whole. */
    void send(int id, byte[] payload) {
        try {
            Thread.sleep(2 + ThreadLocalRandom.current().nextInt(4));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        writeRaw(frame(id, payload));
    }

    void writeRaw(byte[] bytes) {
        synchronized (writeLock) {
            try {
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                log("write failed: " + e);
            }
        }
    }

    void confirm(int id) { send(67, new byte[] {(byte) id}); }

    void later(long ms, Runnable r) {
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(ms);
                r.run();
            } catch (InterruptedException ignore) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    // ---- commands

    void handle(int id, byte[] p) throws Exception {
        if (!FREQUENT.contains(id))
            log("<- " + id + " " + NAMES.getOrDefault(id, "unknown, ignored") + " (" + p.length + " bytes)");
        int arg = p.length > 0 ? p[0] & 0xFF : 0;
        switch (id) {
            case 0: break;
            case 86: send(86, new Out().b(30).w(2439).b(0).w(7).b(usb ? 1 : 0).zeros(11).get()); break;
            case 20: send(20, new Out().bytes("SIM-00001".getBytes("US-ASCII"))
                    .bytes(new byte[] {0x34, 0x12, 0x47, 0x05, 0x36, 0x31, 0x43, 0x38, 0x20, 0x39, 0x22, 0x0F})
                    .dw(EEPROM_SIZE).zeros(44).get()); break;
            case 28: send(28, read(NAMES_BASE, PROFILES * NAME_SIZE)); break;
            case 29: write(NAMES_BASE, p, 0, Math.min(p.length, PROFILES * NAME_SIZE)); confirm(29); break;
            case 21: case 82: {
                int prof = arg < PROFILES ? arg : activeProfile();
                send(21, new Out().b(prof).bytes(read(mainOfs(prof), MAIN_SIZE)).get());
                break;
            }
            case 22: if (storeProfileBlock(p, MAIN_BASE, MAIN_STRIDE, MAIN_SIZE, MAIN_GLOBAL)) confirm(22); break;
            case 33: {
                int prof = arg < PROFILES ? arg : activeProfile();
                send(33, new Out().b(prof).bytes(read(extOfs(prof), EXT_SIZE)).get());
                break;
            }
            case 34: if (storeProfileBlock(p, EXT_BASE, EXT_STRIDE, EXT_SIZE, EXT_GLOBAL)) confirm(34); break;
            case 43: send(43, read(ADJ_BASE, ADJ_SIZE)); break;
            case 44: write(ADJ_BASE, p, 0, Math.min(p.length, ADJ_SIZE)); confirm(44); break; // 8 pad bytes dropped
            case 23: case 25: send(id, realtime(id)); break;
            case 46: send(46, adjVarsState(p)); break;
            case 253: send(253, debugVarsInfo()); break;
            case 254: send(254, debugVarsValues()); break;
            case 70: useDefaults(p.length > 0 ? arg : 255); confirm(70); later(300, () -> send(114, new byte[0])); break;
            case 35: autoPid(p); break;
            case 37: bodeTest(p); break;
            case 48: {
                long addr = u32(p, 0);
                int a = (int) Math.min(addr, EEPROM_SIZE);
                int n = Math.min(Math.min(u16(p, 4), EEPROM_SIZE - a), 251);
                send(48, new Out().dw(addr).bytes(read(a, n)).get());
                break;
            }
            case 47: {
                long addr = u32(p, 0);
                if (addr < EEPROM_SIZE)
                    write((int) addr, p, 4, Math.min(p.length - 4, EEPROM_SIZE - (int) addr));
                send(67, new Out().b(47).dw(addr).get());
                break;
            }
            case 52: send(52, systemState()); break;
            case 50: send(50, MessageDigest.getInstance("SHA-256").digest(Arrays.copyOfRange(p, 1, p.length))); break;
            case 77: motorsOn = true; confirm(id); break;
            case 109: motorsOn = false; confirm(id); break;
            case 65: case 103: case 71: case 80: case 26: case 27: confirm(id); break;
            case 114: confirm(id); later(200, this::reset); break;
            default:
        }
    }

    /** Stores [profile, block]; the board-wide fields go into every profile's block. */
    boolean storeProfileBlock(byte[] p, int base, int stride, int size, int[][] global) {
        int prof = p.length > 0 ? p[0] & 0xFF : -1;
        if (p.length != size + 1 || prof >= PROFILES) {
            log("   rejected: " + p.length + " bytes for profile " + prof + ", want " + (size + 1));
            return false;
        }
        synchronized (eeprom) {
            System.arraycopy(p, 1, eeprom, base + prof * stride, size);
            for (int q = 0; q < PROFILES; q++)
                for (int[] r : global) System.arraycopy(p, 1 + r[0], eeprom, base + q * stride + r[0], r[1]);
        }
        return true;
    }

    /** One profile gets the default values but keeps the board-wide fields; 255 resets all. */
    void useDefaults(int prof) {
        for (int q = 0; q < PROFILES; q++) {
            if (prof < PROFILES && q != prof) continue;
            byte[] main = defaultMainBlock(), ext = defaultExtBlock();
            synchronized (eeprom) {
                if (prof < PROFILES) {
                    for (int[] r : MAIN_GLOBAL) System.arraycopy(eeprom, mainOfs(q) + r[0], main, r[0], r[1]);
                    for (int[] r : EXT_GLOBAL) System.arraycopy(eeprom, extOfs(q) + r[0], ext, r[0], r[1]);
                }
                write(mainOfs(q), main, 0, MAIN_SIZE);
                write(extOfs(q), ext, 0, EXT_SIZE);
            }
        }
        log("   defaults written to " + (prof < PROFILES ? "profile " + prof : "all profiles"));
    }

    void reset() {
        stop(autoPid);
        stop(bode);
        motorsOn = true;
        log("reset done");
        send(114, new byte[0]);
    }

    static void stop(Thread t) {
        if (t != null) {
            t.interrupt();
            try {
                t.join(2000);
            } catch (InterruptedException ignore) {
            }
        }
    }

    // ---- EEPROM access

    byte[] read(int addr, int n) {
        synchronized (eeprom) {
            return Arrays.copyOfRange(eeprom, addr, addr + n);
        }
    }

    void write(int addr, byte[] src, int from, int n) {
        synchronized (eeprom) {
            System.arraycopy(src, from, eeprom, addr, n);
        }
    }

    int activeProfile() { return Math.min(read(mainOfs(0) + CUR_PROFILE, 1)[0] & 0xFF, PROFILES - 1); }

    // ---- default blocks, field by field in the order of BoardParams.parse

    static byte[] defaultMainBlock() {
        Out o = new Out();
        int[][] pidPower = {{20, 10, 15, 120}, {25, 12, 20, 130}, {30, 15, 25, 140}};
        for (int a = 0; a < 3; a++)  // P, I, D, power, invert, poles
            o.b(pidPower[a][0]).b(pidPower[a][1]).b(pidPower[a][2]).b(pidPower[a][3]).b(a == 2 ? 1 : 0).b(14);
        o.b(0).b(10).b(10);                                  // angleAccLimit, extFCGain[2]
        int[] rcAngle = {30, 90, 180};
        for (int a = 0; a < 3; a++)                          // rcMin/MaxAngle, rcMode, rcLPF, rcSpeed, rcFollow
            o.w(-rcAngle[a]).w(rcAngle[a]).b(a == 2 ? 1 : 0).b(5).b(30).b(0);
        o.b(100).b(0).b(1).b(0);                             // gyroTrust, useModel, pwmFreq high, serialSpeed
        o.zeros(3).b(10).b(0).b(0);                          // rcTrim[3], rcDeadband, rcExpoRate, rcVirtMode
        o.b(0).b(2).b(5).b(0).b(0).b(0).zeros(2);            // rcMap: -, RC_PITCH, RC_YAW, -, -, -; rcMix[2]
        o.b(0).b(50).b(0);                                   // followMode, followDeadband, followExpoRate
        o.zeros(3).b(3).b(1).b(3).b(1).b(0);                 // followOffset[3], axisTop/Right, frameAxisTop/Right, frame_imu_pos
        o.b(0).b(0).b(1).b(0);                               // gyroLPF, gyroSens, i2c_pullups, skip_gyro_cal
        o.zeros(3).b(1).b(2).b(3).b(9).b(6).b(10);           // rcCmd[3], menuCmd[6]
        o.b(1).b(2).b(3);                                    // outputMap[3]
        o.w(1080).w(990).w(1260).b(15);                      // battery alarm, motors off, comp. ref (3s LiPo); beeper
        o.b(40).b(20).zeros(3).b(20).b(30).b(30).b(1);       // roll mix start/range, boosterPower[3], followSpeed[3], frameAngleFromMotors
        o.zeros(6).zeros(4).b(25);                           // rcMemory[3] (words), servoOut[4], servoRate/10
        o.b(0).b(70).b(50).b(5).b(2).b(2).b(2);              // adaptive PID enabled/threshold/rate/recovery, followLPF[3]
        o.w(1).w(0).zeros(3).b(1).b(0);                      // general_flags1, profile_flags1, reserved[3], curIMU, curProfile
        return o.get();
    }

    static byte[] defaultExtBlock() {
        Out o = new Out();
        o.b(40).b(40).b(40).b(10).b(10).b(10);               // notchFreq1 (half of the Hz the program shows), notchWidth1
        o.b(60).b(60).b(60).b(10).b(10).b(10);               // notch 2
        o.b(90).b(90).b(90).b(10).b(10).b(10);               // notch 3
        o.w(400).w(400).w(400);                              // lpfFreq
        o.b(0x08).b(0x09).b(0x08);                           // per axis: notch 1..3 enabled bits 0..2, LPF bit 3
        o.zeros(6).zeros(6).zeros(3);                        // encoder_offset, encoder_fld_offset, manual_set_time
        o.b(50).b(50).b(50).b(10).b(10).b(10);               // motor_heating_factor, motor_cooling_factor
        o.b(2).b(0).b(2).zeros(3).zeros(6);                  // encoder_type AS5048B, cfg, lpf, mag_link[3], motor_gear[3]
        o.zeros(43);                                         // reserved_ext
        return o.get();
    }

    // ---- realtime data (RealtimeData.parse: 63 bytes for id 23, 124 for id 25)

    static final double[] AMP = {2, 10, 30}, FREQ = {0.5, 0.2, 0.05}, OFS = {0, 5, 0};

    static int angle14(double deg) { return (int) Math.round(deg * 16384 / 360); }

    int rcSignal(int src, double t) {
        return src == 0 ? RC_UNDEF : (int) Math.round(500 * Math.sin(2 * Math.PI * 0.1 * t + src));
    }

    byte[] realtime(int id) {
        double t = seconds();
        int prof = activeProfile();
        byte[] main = read(mainOfs(prof), MAIN_SIZE), ext = read(extOfs(prof), EXT_SIZE);
        double[] cam = new double[3], frame = new double[3], rate = new double[3];
        for (int a = 0; a < 3; a++) {
            double w = 2 * Math.PI * FREQ[a];
            cam[a] = OFS[a] + AMP[a] * Math.sin(w * t + a);
            rate[a] = AMP[a] * w * Math.cos(w * t + a);
            frame[a] = 3 * Math.sin(2 * Math.PI * 0.3 * t + a);
        }
        double r = Math.toRadians(cam[0]), p = Math.toRadians(cam[1]);
        int[] acc = {(int) (-512 * Math.sin(p)), (int) (512 * Math.sin(r) * Math.cos(p)), (int) (512 * Math.cos(r) * Math.cos(p))};
        Out o = new Out();
        for (int a = 0; a < 3; a++) o.w(acc[a]).w((int) (rate[a] * 16.384));
        o.w(0).w(0).zeros(4);                                // COM errors, error code, 4 undocumented bytes
        for (int ch = 0; ch < 6; ch++) o.w(main[RC_MAP + ch] != 0 ? rcSignal(ch + 1, t) : RC_UNDEF);
        for (int a = 0; a < 3; a++) o.w(angle14(cam[a]));
        if (id >= 23) for (int a = 0; a < 3; a++) o.w(angle14(frame[a]));
        for (int a = 0; a < 3; a++) o.w(angle14(OFS[a]));    // target angles
        o.w(800 + ThreadLocalRandom.current().nextInt(20)).w(0).b(0);  // cycle time us, I2C errors, error
        o.w(1200 + (int) Math.round(4 * Math.sin(0.2 * t))).b(motorsOn ? 1 : 0);  // battery 0.01 V
        if (id >= 23) o.b(main[CUR_IMU]);
        o.b(prof);
        for (int a = 0; a < 3; a++) o.b(motorsOn ? main[a * 6 + 3] : 0);
        if (id >= 25) {
            for (int a = 0; a < 3; a++) o.w(angle14(cam[a] - frame[a]));
            o.b((ext[ENCODER_TYPE] & 0x0F) != 0 ? 7 : 0);
            for (int a = 0; a < 3; a++) o.w(motorsOn ? (int) (40 * Math.sin(2 * Math.PI * 0.25 * t + a)) : 0);
            o.zeros(48);
        }
        return o.get();
    }

    /** 46 [trigger slot, analog slot, 6 zero]: signal and action of the trigger, signal and value of the analog slot. */
    byte[] adjVarsState(byte[] p) {
        double t = seconds();
        byte[] adj = read(ADJ_BASE, ADJ_SIZE);
        int ts = p.length > 0 ? p[0] & 0xFF : 0, as = p.length > 1 ? p[1] & 0xFF : 0;
        Out o = new Out();
        int sig = ts < 10 ? rcSignal(adj[ts * 6] & 0xFF, t) : RC_UNDEF;
        int pos = Math.min(4, (sig + 500) * 5 / 1001);       // 5 switch positions over -500..500
        o.w(sig).b(sig == RC_UNDEF ? 0 : adj[ts * 6 + 1 + pos]);
        int base = 60 + Math.min(as, 14) * 4, min = adj[base + 2] & 0xFF, max = adj[base + 3] & 0xFF;
        sig = as < 15 ? rcSignal(adj[base] & 0xFF, t) : RC_UNDEF;
        return o.w(sig).dw(sig == RC_UNDEF ? min : min + (long) (sig + 500) * (max - min) / 1000).get();
    }

    byte[] debugVarsInfo() throws IOException {
        Out o = new Out().b(DEBUG_NAMES.length);
        for (int i = 0; i < DEBUG_NAMES.length; i++)          // name, type | (axis+1) << 4, array size
            o.b(DEBUG_NAMES[i].length()).bytes(DEBUG_NAMES[i].getBytes("US-ASCII")).b(DEBUG_TYPES[i] | (i / 2 + 1) << 4).w(1);
        return o.get();
    }

    byte[] debugVarsValues() {
        double t = seconds();
        Out o = new Out();
        for (int i = 0; i < DEBUG_NAMES.length; i++) {
            int axis = i / 2;
            double v = i % 2 == 0 ? (motorsOn ? 40 + 15 * Math.sin(t + axis) : 0) : 20 + 5 * axis + 3 * Math.sin(0.5 * t + axis);
            switch (DEBUG_TYPES[i]) {
                case 1: case 2: o.b((int) v); break;
                case 3: case 4: o.w((int) v); break;
                case 5: case 6: o.dw((long) v); break;
                default: o.f((float) v);
            }
        }
        return o.get();
    }

    byte[] systemState() {
        int type = read(extOfs(0) + ENCODER_TYPE, 1)[0] & 0x0F;
        Out o = new Out().w(0).w(0).zeros(32).w(0);          // error, assert line, assert file, COM errors
        for (int a = 0; a < 3; a++)                          // encoder type, magnitude, diagnostic, auto-gain, -, errors
            o.b(type).b(type == 0 ? 0 : 118 + a).b(0).b(type == 0 ? 0 : 40).b(0).w(0);
        return o.get();
    }

    // ---- auto PID: 35 [profile, cfg (1,2,4 axes, 8 send to GUI, 16 keep current), gain]

    void autoPid(byte[] p) {
        int prof = p.length > 0 && (p[0] & 0xFF) < PROFILES ? p[0] & 0xFF : activeProfile();
        int cfg = p.length > 1 ? p[1] & 0xFF : 0, gain = p.length > 2 ? p[2] & 0xFF : 127;
        confirm(35);
        stop(autoPid);
        if ((cfg & 7) == 0) {
            log("   auto PID stopped");
            return;
        }
        byte[] main = read(mainOfs(prof), MAIN_SIZE);
        int[][] from = new int[3][3], to = new int[3][3];
        for (int a = 0; a < 3; a++)
            for (int k = 0; k < 3; k++) {
                from[a][k] = (cfg & (1 << a)) == 0 || (cfg & 16) != 0 ? main[a * 6 + k] & 0xFF : 0;
                to[a][k] = (cfg & (1 << a)) == 0 ? from[a][k] : Math.max(1, Math.min(255, TUNED_PID[a][k] * (64 + gain) / 191));
            }
        log("   auto PID on profile " + prof + ", axes " + (cfg & 7) + ", gain " + gain);
        Thread t = new Thread(() -> {
            int steps = 5;
            int[][] cur = new int[3][3];
            try {
                for (int s = 1; s <= steps; s++) {
                    Thread.sleep(400);
                    for (int a = 0; a < 3; a++)
                        for (int k = 0; k < 3; k++) cur[a][k] = from[a][k] + (to[a][k] - from[a][k]) * s / steps;
                    if ((cfg & 8) != 0) send(35, autoPidInfo(cur, cfg, s, s == steps));
                }
            } catch (InterruptedException e) {
                return;  // stopped: nothing stored
            }
            synchronized (eeprom) {
                for (int a = 0; a < 3; a++)
                    if ((cfg & (1 << a)) != 0)
                        for (int k = 0; k < 3; k++) eeprom[mainOfs(prof) + a * 6 + k] = (byte) cur[a][k];
            }
            log("auto PID done, stored P/I/D " + Arrays.deepToString(cur) + " in profile " + prof);
        });
        t.setDaemon(true);
        autoPid = t;
        t.start();
    }

    /** AutoPIDInfo.parse: P[3], I[3], D[3], per axis rms_err and freq words, good_cnt[3], state[3], 30 bytes. */
    static byte[] autoPidInfo(int[][] cur, int cfg, int step, boolean last) {
        Out o = new Out();
        for (int k = 0; k < 3; k++) for (int a = 0; a < 3; a++) o.b(cur[a][k]);
        for (int a = 0; a < 3; a++) o.w((cfg & (1 << a)) != 0 ? 400 / step : 0).w(20 + 5 * a);
        for (int a = 0; a < 3; a++) o.b((cfg & (1 << a)) != 0 ? step : 0);
        for (int a = 0; a < 3; a++) o.b((cfg & (1 << a)) != 0 && !last ? 1 : 0);
        return o.zeros(30).get();
    }

    // ---- bode test: 37 [axis, stimulus, gain word, system, samples dword]; all zero = stop

    void bodeTest(byte[] p) {
        boolean stopReq = true;
        for (byte b : p) stopReq &= b == 0;
        stop(bode);
        if (stopReq || p.length < 9) {
            log("   bode test stopped after " + bodeSent + " samples");
            send(37, new Out().dw(bodeSent).get());
            return;
        }
        int gain = u16(p, 2);
        long n = Math.min(u32(p, 5), 100_000);
        double fs = 1250, rate = Math.max(fs, n / 4.0);       // asked samples, sent within ~4 s
        log("   bode test axis " + p[0] + ", system " + p[4] + ": " + n + " samples");
        bodeSent = 0;
        Thread t = new Thread(() -> {
            double phase = 0, y = 0, v = 0, w = 2 * Math.PI * 40, zeta = 0.3, amp = Math.max(gain, 1) * 0.01;
            long i = 0;
            try {
                while (i < n) {
                    ByteArrayOutputStream batch = new ByteArrayOutputStream();
                    for (long end = Math.min(n, i + (long) (rate * 0.02)); i < end; i++) {
                        double f = 1 * Math.pow(300.0, (double) i / n); // chirp 1..300 Hz
                        phase += 2 * Math.PI * f / fs;
                        double in = amp * Math.sin(phase);
                        v += (w * w * (in - y) - 2 * zeta * w * v) / fs;  // plant: 2nd order low pass, 40 Hz
                        y += v / fs;
                        batch.writeBytes(frame(38, new Out().b((int) i).f((float) in).f((float) y).get()));
                    }
                    writeRaw(batch.toByteArray());
                    bodeSent = i;
                    Thread.sleep(20);
                }
            } catch (InterruptedException e) {
                return;
            }
            log("bode test done, " + n + " samples");
            send(37, new Out().dw(n).get());
        });
        t.setDaemon(true);
        bode = t;
        t.start();
    }

    // ---- little-endian helpers

    static int u16(byte[] a, int i) { return i + 2 <= a.length ? (a[i] & 0xFF) | (a[i + 1] & 0xFF) << 8 : 0; }

    static long u32(byte[] a, int i) { return u16(a, i) | (long) u16(a, i + 2) << 16; }

    static final class Out {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        Out b(int v) { buf.write(v); return this; }

        Out w(int v) { return b(v).b(v >> 8); }

        Out dw(long v) { return w((int) v).w((int) (v >> 16)); }

        Out f(float v) { return dw(Float.floatToIntBits(v)); }

        Out bytes(byte[] a) { buf.writeBytes(a); return this; }

        Out zeros(int n) { return bytes(new byte[n]); }

        byte[] get() { return buf.toByteArray(); }
    }
}
