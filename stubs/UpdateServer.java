// Stand-in for the firmware update server: a replacement of the real one, which cannot be had here.
// A TLS server on 127.0.0.1 that answers the program's requests (HttpTransportSslImpl, one GET per
// connection, XML back as ResponseFactory parses it):
//     java stubs/UpdateServer.java <port> [<stubs folder>]
// The stubs folder (default: the folder of this source file) holds its key (update-server.p12; its
// certificate is src/main/resources/certificates/server.cer, the only one the program trusts), the
// firmware it offers (firmware-files/firmware_<version>[_<yyyy-MM-dd>].bin) and its record of
// upgraded devices (logs/update-server.log, replayed at start).
//   act=sbgc.firmware_info  lists the firmware files and issues a new random session for device_id;
//   act=sbgc.get_firmware   returns the asked version (base64; Intel HEX when bin_format=0) when
//                           sign = hex(SHA-256(bytes of the session)), what the board answers to
//                           command 50 [type, session bytes];
//   act=sbgc.set_firmware   with a valid sign, records the version now on device_id.
// One line per request goes to stdout.

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.text.SimpleDateFormat;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.zip.CRC32;
import javax.net.ssl.*;

/**
 * Each accepted connection runs handle on a pool thread, which reads the request line and headers
 * and writes one HTTP/1.0 reply built by answer. answer checks method and path, parses the query
 * and dispatches on act; BadParam becomes error_code 2, IOException 5, and every dispatched reply,
 * errors included, has HTTP status 200. get_firmware and set_firmware answer error_code 3 until
 * firmware_info has issued a session for the same device_id, and each firmware_info call replaces
 * that session. replayLog fills the installed map from the log before the socket opens;
 * set_firmware updates it and appends to the log under the object's lock.
 */
public class UpdateServer {
    static final String KEYSTORE = "update-server.p12";
    /** Protects only the test key in update-server.p12. */
    static final char[] KEYSTORE_PASSWORD = "update-server-test-key".toCharArray();
    static final String PATH = "/cgi-bin/main.cgi";
    static final Pattern FIRMWARE_FILE = Pattern.compile("firmware_(\\d{1,6})(?:_(\\d{4}-\\d{2}-\\d{2}))?\\.bin");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final long FLASH_BASE = 0x08000000L;
    static final int MAX_LINE = 16 * 1024, MAX_HEADERS = 100, SOCKET_TIMEOUT_MS = 15000;
    // error_code values
    static final int E_REQUEST = 1, E_PARAM = 2, E_SIGN = 3, E_VERSION = 4, E_SERVER = 5;

    record Firmware(int version, int versionId, long crc, LocalDateTime date, Path file, byte[] data) {}
    record Customer(String email, String country) {}
    record Reply(int status, String reason, String body, String summary) {}

    final Path dir, firmwareDir, logFile;
    final SecureRandom random = new SecureRandom();
    final Map<String, String> sessions = new ConcurrentHashMap<>();      // device_id -> last issued session
    final Map<String, Integer> installed = new ConcurrentHashMap<>();    // device_id -> recorded version
    final Map<String, Customer> customers = new ConcurrentHashMap<>();   // device_id -> registration data

    UpdateServer(Path dir) {
        this.dir = dir;
        this.firmwareDir = dir.resolve("firmware-files");
        this.logFile = dir.resolve("logs").resolve("update-server.log");
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java UpdateServer.java <port> [<stubs folder>]");
            System.exit(2);
        }
        int port;
        try {
            port = Integer.parseInt(args[0]);
            if (port < 1 || port > 65535) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            System.err.println("UpdateServer: not a port number: " + args[0]);
            System.exit(2);
            return;
        }
        Path dir = args.length > 1 ? Paths.get(args[1]) : findStubsDir();
        if (dir == null || !Files.isRegularFile(dir.resolve(KEYSTORE))) {
            System.err.println("UpdateServer: " + KEYSTORE + " not found" + (dir != null ? " in " + dir.toAbsolutePath() : "")
                    + "; give the stubs folder as the second argument");
            System.exit(2);
        }
        new UpdateServer(dir.toAbsolutePath().normalize()).serve(port);
    }

    /** The folder of this source file (java UpdateServer.java ... names it), else stubs/ or the working dir. */
    static Path findStubsDir() {
        for (String token : System.getProperty("sun.java.command", "").split("\\s+")) {
            if (token.endsWith("UpdateServer.java")) {
                Path parent = Paths.get(token).toAbsolutePath().getParent();
                if (parent != null && Files.isRegularFile(parent.resolve(KEYSTORE))) return parent;
            }
        }
        for (Path p : List.of(Paths.get("stubs"), Paths.get(".")))
            if (Files.isRegularFile(p.resolve(KEYSTORE))) return p;
        return null;
    }

    void serve(int port) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve(KEYSTORE))) {
            ks.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);

        replayLog();
        Files.createDirectories(firmwareDir);
        SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "request");
            t.setDaemon(true);
            return t;
        });
        say("listening on https://127.0.0.1:" + port + PATH + ", firmware from " + firmwareDir
                + ", " + installed.size() + " device(s) on record");
        while (true) {
            Socket s = server.accept();
            pool.execute(() -> handle(s));
        }
    }

    // ---- HTTP over TLS: one request per connection

    void handle(Socket socket) {
        String peer = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
        try (Socket s = socket) {
            s.setSoTimeout(SOCKET_TIMEOUT_MS);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null) {
                say(peer + " closed without a request");
                return;
            }
            for (int n = 0; ; n++) {                 // headers (the program sends none), up to the empty line
                String header = readLine(in);
                if (header == null || header.isEmpty()) break;
                if (n >= MAX_HEADERS) throw new IOException("too many header lines");
            }
            while (in.available() > 0) in.read();    // the program's extra line break after the empty line
            Reply reply = answer(requestLine);
            byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
            String head = "HTTP/1.0 " + reply.status() + " " + reply.reason() + "\r\n"
                    + "Content-Type: " + (reply.status() == 200 ? "text/xml" : "text/plain") + "; charset=UTF-8\r\n"
                    + "Content-Length: " + body.length + "\r\n"
                    + "Connection: close\r\n\r\n";
            OutputStream out = s.getOutputStream();
            out.write(head.getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
            say(peer + " " + reply.summary());
        } catch (Exception e) {
            say(peer + " failed: " + e);
        }
    }

    /** A line ended by LF (CR before it dropped); null at end of stream before any byte. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (line.size() >= MAX_LINE) throw new IOException("line longer than " + MAX_LINE + " bytes");
            line.write(b);
        }
        if (b == -1 && line.size() == 0) return null;
        String s = line.toString(StandardCharsets.ISO_8859_1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    Reply answer(String requestLine) {
        String[] parts = requestLine.split(" ");
        if (parts.length != 3 || !parts[2].startsWith("HTTP/"))
            return new Reply(400, "Bad Request", "Bad request line\n", "400 bad request line: " + shorten(requestLine));
        if (!parts[0].equals("GET"))
            return new Reply(405, "Method Not Allowed", "Only GET\n", "405 " + parts[0]);
        String target = parts[1];
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        if (!path.equals(PATH))
            return new Reply(404, "Not Found", "No such path: " + path + "\n", "404 " + shorten(path));
        Map<String, String> params;
        try {
            params = parseQuery(q < 0 ? "" : target.substring(q + 1));
        } catch (IllegalArgumentException e) {
            return new Reply(400, "Bad Request", "Bad query: " + e.getMessage() + "\n", "400 bad query");
        }
        String act = params.get("act");
        Result r;
        try {
            if (act == null) r = error(E_REQUEST, "Parameter act is missing");
            else switch (act) {
                case "sbgc.firmware_info": r = firmwareInfo(params); break;
                case "sbgc.get_firmware": r = getFirmware(params); break;
                case "sbgc.set_firmware": r = setFirmware(params); break;
                default: r = error(E_REQUEST, "Unknown action: " + act);
            }
        } catch (BadParam e) {
            r = error(E_PARAM, e.getMessage());
        } catch (IOException e) {
            r = error(E_SERVER, "Server error: " + e.getMessage());
        }
        return new Reply(200, "OK", r.xml, "act=" + act + " device_id=" + params.get("device_id")
                + " -> error_code=" + r.code + (r.note.isEmpty() ? "" : " " + r.note));
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.put(name, value);
        }
        return params;
    }

    // ---- the three actions

    static class BadParam extends Exception {
        BadParam(String message) { super(message); }
    }

    /** XML answer, its error_code and a note for the stdout line. */
    record Result(int code, String xml, String note) {}

    Result firmwareInfo(Map<String, String> p) throws BadParam, IOException {
        String device = required(p, "device_id");
        List<Firmware> list = scanFirmware();
        byte[] s = new byte[16];
        random.nextBytes(s);
        String session = hex(s);
        sessions.put(device, session);

        StringBuilder x = new StringBuilder();
        x.append("    <session>").append(session).append("</session>\n");
        for (Firmware f : list) {
            x.append("    <firmware_info>\n")
             .append("      <version>").append(f.version()).append("</version>\n")
             .append("      <versionId>").append(f.versionId()).append("</versionId>\n")
             .append("      <title>").append(esc(versionName(f.version()))).append("</title>\n")
             .append("      <description>").append(esc(description(f))).append("</description>\n")
             .append("      <reg_date>").append(f.date().format(DATE)).append("</reg_date>\n")
             .append("    </firmware_info>\n");
        }
        Customer c = customers.get(device);
        x.append("    <customer_info>\n      <allow_reg>1</allow_reg>\n");
        if (c != null && c.email() != null) x.append("      <email>").append(esc(c.email())).append("</email>\n");
        if (c != null && c.country() != null) x.append("      <country>").append(esc(c.country())).append("</country>\n");
        x.append("    </customer_info>\n");
        Integer rec = installed.get(device);
        return ok(x.toString(), list.size() + " version(s), board_ver=" + p.get("board_ver") + " firmware_ver="
                + p.get("firmware_ver") + (rec != null ? " (recorded " + rec + ")" : "") + ", session " + session);
    }

    Result getFirmware(Map<String, String> p) throws BadParam, IOException {
        String device = required(p, "device_id");
        int version = intParam(p, "version", true);
        int versionId = intParam(p, "versionId", false);
        Result bad = checkSign(device, p.get("sign"));
        if (bad != null) return bad;
        Firmware f = find(version, versionId);
        if (f == null) return error(E_VERSION, "Unknown firmware version " + version + (versionId > 0 ? " (id " + versionId + ")" : ""));
        if (p.containsKey("email") || p.containsKey("country")) {
            Customer old = customers.get(device);
            customers.put(device, new Customer(p.getOrDefault("email", old != null ? old.email() : null),
                    p.getOrDefault("country", old != null ? old.country() : null)));
        }
        boolean hexFormat = "0".equals(p.get("bin_format"));
        byte[] data = hexFormat ? intelHex(f.data(), FLASH_BASE) : f.data();
        String x = "    <firmware encoding=\"base64\">" + Base64.getEncoder().encodeToString(data) + "</firmware>\n";
        return ok(x, "sent " + f.file().getFileName() + (hexFormat ? " as Intel HEX" : "") + " (" + data.length
                + " bytes) os=" + p.get("os"));
    }

    Result setFirmware(Map<String, String> p) throws BadParam, IOException {
        String device = required(p, "device_id");
        int version = intParam(p, "version", true);
        int versionId = intParam(p, "versionId", false);
        Result bad = checkSign(device, p.get("sign"));
        if (bad != null) return bad;
        Firmware f = find(version, versionId);
        if (f == null) return error(E_VERSION, "Unknown firmware version " + version + (versionId > 0 ? " (id " + versionId + ")" : ""));
        Integer before = installed.put(device, version);
        String line = LocalDateTime.now().format(DATE) + " set_firmware device_id=" + device + " mcu_id=" + p.get("mcu_id")
                + " version=" + version + " versionId=" + f.versionId() + (before != null ? " previous=" + before : "");
        synchronized (this) {
            Files.createDirectories(logFile.getParent());
            Files.writeString(logFile, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        String x = "    <device_id>" + esc(device) + "</device_id>\n    <version>" + version + "</version>\n";
        return ok(x, "recorded version " + version + " (" + versionName(version) + ") for the device in " + logFile);
    }

    /** null when sign is the lowercase hex SHA-256 of the bytes of the session issued to the device. */
    Result checkSign(String device, String sign) {
        String session = sessions.get(device);
        if (session == null) return error(E_SIGN, "No session for this device: check the versions first");
        if (sign == null || sign.isEmpty()) return error(E_SIGN, "Signature is missing");
        String expected = hex(sha256(fromHex(session)));
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII), sign.getBytes(StandardCharsets.US_ASCII)))
            return error(E_SIGN, "Wrong signature");
        return null;
    }

    static String required(Map<String, String> p, String name) throws BadParam {
        String v = p.get(name);
        if (v == null || v.isEmpty()) throw new BadParam("Parameter " + name + " is missing");
        return v;
    }

    /** The parameter as an int; -1 when it is optional and absent. */
    static int intParam(Map<String, String> p, String name, boolean required) throws BadParam {
        String v = p.get(name);
        if (v == null || v.isEmpty()) {
            if (required) throw new BadParam("Parameter " + name + " is missing");
            return -1;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new BadParam("Parameter " + name + " is not a number: " + shorten(v));
        }
    }

    // ---- firmware files

    /** firmware-files/firmware_<version>[_<yyyy-MM-dd>].bin, newest version first. */
    List<Firmware> scanFirmware() throws IOException {
        List<Firmware> list = new ArrayList<>();
        if (!Files.isDirectory(firmwareDir)) return list;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(firmwareDir)) {
            for (Path file : files) {
                Matcher m = FIRMWARE_FILE.matcher(file.getFileName().toString());
                if (!m.matches() || !Files.isRegularFile(file)) continue;
                byte[] data = Files.readAllBytes(file);
                CRC32 crc = new CRC32();
                crc.update(data);
                LocalDateTime date = m.group(2) != null ? LocalDate.parse(m.group(2)).atStartOfDay()
                        : LocalDateTime.ofInstant(Files.getLastModifiedTime(file).toInstant(), ZoneId.systemDefault())
                                .withNano(0);
                list.add(new Firmware(Integer.parseInt(m.group(1)), (int) (crc.getValue() & 0x7FFFFFFF), crc.getValue(), date, file, data));
            }
        }
        list.sort(Comparator.comparingInt(Firmware::version).reversed()
                .thenComparing(Comparator.comparing(Firmware::date).reversed()));
        return list;
    }

    /** The newest file of the version, and of the versionId when one (> 0) is asked. */
    Firmware find(int version, int versionId) throws IOException {
        for (Firmware f : scanFirmware())
            if (f.version() == version && (versionId <= 0 || f.versionId() == versionId)) return f;
        return null;
    }

    /** As the program names versions (FirmwareInfoImpl): 2452 is "2.45 b2", a last digit 9 is stable. */
    static String versionName(int v) {
        return v / 1000 + "." + String.format("%02d", v % 1000 / 10) + (v % 10 == 9 ? "" : " b" + v % 10);
    }

    static String description(Firmware f) {
        return "Firmware " + versionName(f.version()) + (f.version() % 10 == 9 ? " (stable)" : " (beta)")
                + ", released " + f.date().toLocalDate() + ". File " + f.file().getFileName() + ", "
                + f.data().length + " bytes, CRC32 " + String.format("%08x", f.crc()) + "."
                + " Placeholder image of the stand-in update server.";
    }

    /** Intel HEX of the image at base: extended linear address records, 16 data bytes a line, EOF. */
    static byte[] intelHex(byte[] data, long base) {
        StringBuilder sb = new StringBuilder();
        int upper = -1;
        for (int off = 0; off < data.length; off += 16) {
            long addr = base + off;
            int hi = (int) (addr >>> 16);
            if (hi != upper) {
                hexRecord(sb, 0, 4, new byte[] {(byte) (hi >>> 8), (byte) hi});
                upper = hi;
            }
            hexRecord(sb, (int) (addr & 0xFFFF), 0, Arrays.copyOfRange(data, off, Math.min(off + 16, data.length)));
        }
        hexRecord(sb, 0, 1, new byte[0]);
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    static void hexRecord(StringBuilder sb, int addr, int type, byte[] bytes) {
        int sum = bytes.length + (addr >>> 8) + (addr & 0xFF) + type;
        sb.append(String.format(":%02X%04X%02X", bytes.length, addr, type));
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
            sum += b & 0xFF;
        }
        sb.append(String.format("%02X\r\n", -sum & 0xFF));
    }

    // ---- record of upgraded devices

    void replayLog() throws IOException {
        if (!Files.isRegularFile(logFile)) return;
        for (String line : Files.readAllLines(logFile, StandardCharsets.UTF_8)) {
            if (!line.contains(" set_firmware ")) continue;
            String device = null;
            Integer version = null;
            for (String token : line.split(" ")) {
                if (token.startsWith("device_id=")) device = token.substring(10);
                else if (token.startsWith("version=")) {
                    try { version = Integer.valueOf(token.substring(8)); } catch (NumberFormatException ignore) {}
                }
            }
            if (device != null && version != null) installed.put(device, version);
        }
    }

    // ---- XML and helpers

    static Result ok(String resultXml, String note) {
        return new Result(0, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>\n  <error_code>0</error_code>\n"
                + "  <result>\n" + resultXml + "  </result>\n</response>\n", note);
    }

    static Result error(int code, String message) {
        return new Result(code, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>\n  <error_code>" + code
                + "</error_code>\n  <error_message>" + esc(message) + "</error_message>\n</response>\n", "(" + message + ")");
    }

    static String esc(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                default: b.append(c < 0x20 && c != '\n' && c != '\t' ? ' ' : c);
            }
        }
        return b.toString();
    }

    static String shorten(String s) {
        return s.length() <= 80 ? s : s.substring(0, 80) + "...";
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] data) {
        StringBuilder b = new StringBuilder(data.length * 2);
        for (byte x : data) b.append(String.format("%02x", x & 0xFF));
        return b.toString();
    }

    static byte[] fromHex(String hex) {
        byte[] r = new byte[hex.length() / 2];
        for (int i = 0; i < r.length; i++) r[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return r;
    }

    static void say(String line) {
        System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " UpdateServer: " + line);
    }
}
