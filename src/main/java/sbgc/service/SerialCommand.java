/*
 * Builds and parses the payload of one serial protocol command and frames it for sending. A
 * command holds an id, a byte buffer, a write end len and a read cursor pos: write methods append
 * little-endian values at len, read methods consume from pos up to len, and both throw IOException
 * rather than cross that limit. getBytes wraps the first len bytes in a frame with a start byte,
 * id, length and two checksums. Outgoing commands start with an empty 512-byte buffer and are
 * filled; received ones wrap an existing array and are read, and checkFinished confirms every byte
 * was consumed.
 */
package sbgc.service;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

import sbgc.utils.HexUtil;

public class SerialCommand {

    /**
     * Sign types, sent as the first payload byte of a sign-message command.
     */
    public static final int SIGN_TYPE_FULL = 1;
    public static final int SIGN_TYPE_FIRMWARE_UPDATE = 2;
    public static final int SIGN_TYPE_AUTH_GUI = 3;
    public static final int SIGN_TYPE_CHECK_FIRMWARE = 4;
    public static final int SIGN_TYPE_ACTIVATE = 5;

    public static final int MAX_SIZE = 512;
    /**
     * First byte of every frame produced by getBytes.
     */
    public static final byte START_BYTE = '>';
    /**
     * Command ids: older ones are ASCII letters, newer ones small numbers. getBytes keeps only the
     * low 8 bits, so 254 goes out as 0xFE.
     */
    public final static int
            CMD_READ_PARAMS = 'R',
            CMD_WRITE_PARAMS = 'W',
            CMD_REALTIME_DATA = 'D',
            CMD_BOARD_INFO = 'V',
            CMD_CALIB_ACC = 'A',
            CMD_CALIB_GYRO = 'g',
            CMD_CALIB_EXT_GAIN = 'G',
            CMD_USE_DEFAULTS = 'F',
            CMD_CALIB_POLES = 'P',
            CMD_RESET = 'r',
            CMD_WRITE_LICENSE = 'L',
            CMD_ACTIVATE = 'a',
            CMD_HELPER_DATA = 'H',
            CMD_CALIB_OFFSET = 'O',
            CMD_CALIB_BAT = 'B',
            CMD_MOTORS_ON = 'M',
            CMD_MOTORS_OFF = 'm',
            CMD_CONFIRM = 'C',

            CMD_BOARD_INFO_3 = 20,
            CMD_READ_PARAMS_3 = 21,
            CMD_WRITE_PARAMS_3 = 22,
            CMD_REALTIME_DATA_3 = 23,
            CMD_SELECT_IMU_3 = 24,
            CMD_REALTIME_DATA_4 = 25,
            CMD_ENCODERS_CALIB_OFFSET_4 = 26,
            CMD_ENCODERS_CALIB_FLD_OFFSET_4 = 27,
            CMD_READ_PROFILE_NAMES = 28,
            CMD_WRITE_PROFILE_NAMES = 29,
            CMD_QUEUE_PARAMS_INFO_3 = 30,
            CMD_SET_PARAMS_3 = 31,
            CMD_SAVE_PARAMS_3 = 32,
            CMD_READ_PARAMS_EXT = 33,
            CMD_WRITE_PARAMS_EXT = 34,
            CMD_AUTO_PID = 35,
            CMD_BODE_TEST_START_STOP = 37,
            CMD_BODE_TEST_DATA = 38,
            CMD_I2C_WRITE_REG_BUF = 39,
            CMD_I2C_READ_REG_BUF = 40,
            CMD_WRITE_EXTERNAL_DATA = 41,
            CMD_READ_EXTERNAL_DATA = 42,
            CMD_READ_ADJ_VARS_CFG = 43,
            CMD_WRITE_ADJ_VARS_CFG = 44,
            CMD_API_VIRT_CH_CONTROL = 45,
            CMD_ADJ_VARS_STATE = 46,
            CMD_EEPROM_WRITE = 47,
            CMD_EEPROM_READ = 48,
            CMD_DEBUG_VARS_INFO_3 = 253,
            CMD_DEBUG_VARS_3 = 254,
            CMD_SIGN_MESSAGE = 50,
            CMD_BOOT_MODE = 51,
            CMD_SYSTEM_STATE = 52;

    public final int id;

    /**
     * Backing array; for built commands its length is the write capacity, for wrapped ones it
     * holds the received payload.
     */
    public byte[] data = null;
    /**
     * Read cursor, kept between 0 and len.
     */
    public int pos = 0;
    /**
     * Number of valid payload bytes, serving as both the write end and the read limit.
     */
    public int len;

    public int getId() {
        return id;
    }

    public SerialCommand(int id) {
        this(id, 0);
    }

    /**
     * Allocates a fresh MAX_SIZE buffer with len 0, ready for writing.
     */
    public SerialCommand(int id, int size) {
        this.id = id;
        data = new byte[MAX_SIZE];
        this.len = 0;
    }

    /**
     * Keeps the given array itself rather than a copy, with len set to its length so the whole
     * array can be read from position 0.
     */
    public SerialCommand(int id, byte data[]) {
        this.id = id;
        this.data = data;
        this.len = data.length;
    }

    /**
     * Rewinds the read cursor so the payload can be parsed again from its first byte.
     */
    public void startReading() {
        pos = 0;
    }

    /**
     * The frame is len + 5 bytes: '>', id, len, checksum of id and len, payload, then payload
     * checksum. An empty command gives exactly 5 bytes.
     */
    public byte[] getBytes() {
        Checksum cs = new Checksum();
        cs.update(id);
        cs.update(len);

        byte[] buf = new byte[len + 5];
        buf[0] = START_BYTE;
        buf[1] = (byte) id;
        buf[2] = (byte) len;
        buf[3] = (byte) cs.get();

        System.arraycopy(data, 0, buf, 4, len);

        buf[buf.length - 1] = (byte) (new Checksum(data, len)).get();
        return buf;
    }

    @Override
    public String toString() {
        // Shows the id as a character and a number, the length, each byte in unpadded hex (0x05
        // prints as 5), and the payload checksum.
        StringBuffer str = new StringBuffer(((char) id) + " [" + id + "," + len + "] [");

        for (int i = 0; i < len; i++) {
            str.append(Integer.toHexString(data[i] & 0xff));
            str.append(" ");
        }

        str.append("] " + Integer.toHexString((new Checksum(data, len)).get()));
        return str.toString();
    }

    /*READ*/

    public int readByte() throws IOException {
        // Returns 0..255; at the limit it throws and leaves pos unchanged.
        if (pos < len) {
            return data[pos++] & 0xff;
        } else {
            throw new IOException("Limit reached!");
        }
    }

    public int[] readByteArr(int size) throws IOException {
        int[] arr = new int[size];

        for (int i = 0; i < arr.length; i++) {
            arr[i] = readByte();
        }

        return arr;
    }

    public int[] readByte3() throws IOException {
        return readByteArr(3);
    }

    public void readByteArr(int[] arr) throws IOException {
        for (int i = 0; i < arr.length; i++) {
            arr[i] = readByte();
        }
    }

    public int readByteSigned() throws IOException {
        if (pos < len) {
            // Keeps the sign, so byte 0xFF gives -1.
            return data[pos++];
        } else {
            throw new IOException("Limit reached!");
        }
    }

    public int readWord() throws IOException {
        if (pos + 2 <= len) {
            // Little-endian with a signed high byte: bytes 34 FF give 52 + (-1 << 8) = -204.
            return (data[pos++] & 0xFF) + (data[pos++] << 8);
        } else {
            throw new IOException("Limit reached!");
        }
    }

    public int[] readWord3() throws IOException {
        int[] arr = new int[3];

        for (int i = 0; i < 3; i++) {
            arr[i] = readWord();
        }

        return arr;
    }

    public void readWordArr(int[] arr) throws IOException {
        for (int i = 0; i < arr.length; i++) {
            arr[i] = readWord();
        }
    }

    public int readWordUnsigned() throws IOException {
        if (pos + 2 <= len) {
            // Both bytes are masked, so 34 FF gives 65332.
            return (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
        } else {
            throw new IOException("Limit reached!");
        }
    }

    public int[] readWordUnsigned3() throws IOException {
        int[] arr = new int[3];

        for (int i = 0; i < 3; i++) {
            arr[i] = readWordUnsigned();
        }

        return arr;
    }

    public long readDWord() throws IOException {
        // Java evaluates left to right, so the low word is read first; it is masked to unsigned
        // while the high word carries the sign. Bytes 01 00 FF FF give 1 - 65536 = -65535.
        return (readWord() & 0xFFFF) + ((long) readWord() << 16);
    }

    public long readDWordUnsigned() throws IOException {
        // The cast to long before shifting keeps values up to 4294967295 from wrapping negative in
        // int arithmetic.
        return (readWordUnsigned()) + ((long) readWordUnsigned() << 16);
    }

    public float readFloat() throws IOException {
        if (pos + 4 <= len) {
            // Reads 4 bytes as a little-endian IEEE 754 float; the wrapping ByteBuffer has its own
            // position, so pos is advanced by hand.
            Float f = ByteBuffer.wrap(data, pos, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            pos += 4;
            return f;
        } else {
            throw new IOException("Limit reached!");
        }
    }

    public boolean readBoolean() throws IOException {
        // Only a byte of exactly 1 is true; any other value, including 2, is false.
        return readByte() == 1;
    }

    public String readString() throws IOException {
        String s;
        // One length byte (0..255) precedes the text. If too few bytes follow, the throw comes
        // after that byte is consumed; ISO-8859-1 maps each byte to one character.
        int size = readByte();

        if (pos + size <= len) {
            s = new String(data, pos, size, Charset.forName("ISO-8859-1"));
            pos += size;
            return s;
        } else {
            throw new IOException("Limit reached!");
        }
    }

    public void read(byte[] buf) throws IOException {
        read(buf, 0, buf.length);
    }

    public void read(byte[] buf, int to_pos, int size) throws IOException {
        // When size exceeds the bytes left, nothing is copied and pos stays put.
        if (pos + size <= len) {
            System.arraycopy(data, pos, buf, to_pos, size);
            pos += size;
        } else {
            throw new IOException("Limit reached!");
        }
    }

    public byte[] readBytes(final int size) throws IOException {
        if (pos + size <= len) {
            byte[] buf = new byte[size];
            System.arraycopy(data, pos, buf, 0, size);
            pos += size;
            return buf;
        } else {
            throw new IOException("Limit reached!");
        }
    }

    public void skipBytes(int size) throws IOException {
        if (pos + size <= len) {
            pos += size;
        } else {
            throw new IOException("Limit reached!");
        }
    }

    /*WRITE*/

    public void write(byte[] buf) throws IOException {
        write(buf, 0, buf.length);
    }

    public void write(byte[] buf, int from_pos, int size) throws IOException {
        // Appends at len. Capacity is data.length, so a command wrapping an array cannot grow past
        // that array's size.
        if (len + size <= data.length) {
            System.arraycopy(buf, from_pos, data, len, size);
            len += size;
        } else {
            throw new IOException("Buffer oferflow!");
        }
    }

    public void writeByte(int val) throws IOException {
        if (len < data.length) {
            data[len++] = (byte) (val & 0xff);
        } else {
            throw new IOException("Buffer oferflow!");
        }
    }

    public void writeByteArr(int[] arr) throws IOException {
        for (int i = 0; i < arr.length; i++) {
            writeByte(arr[i]);
        }
    }

    public void writeByteSigned(int val) throws IOException {
        if (len < data.length) {
            data[len++] = (byte) val;
        } else {
            throw new IOException("Buffer oferflow!");
        }
    }

    public void writeWord(int val) throws IOException {
        if (len + 2 <= data.length) {
            // Little-endian: 0x1234 is written as 34 12. Only the low 16 bits are kept, so -1
            // becomes FF FF.
            data[len++] = (byte) (val & 0xff);
            data[len++] = (byte) ((val >> 8) & 0xff);
        } else {
            throw new IOException("Buffer oferflow!");
        }
    }

    public void writeWordArr(int[] arr) throws IOException {
        for (int i = 0; i < arr.length; i++) {
            writeWord(arr[i]);
        }
    }

    public void writeDWord(long val) throws IOException {
        // Writes the low word first, then the high word. Each is bounds-checked on its own, so if
        // only two bytes remain the low word is written before the exception.
        writeWord((int) val);
        writeWord((int) (val >> 16));
    }

    public void writeBoolean(boolean val) throws IOException {
        writeByte(val ? 1 : 0);
    }

    public void writeEmptyArr(int size) throws IOException {
        // Appends size zero bytes, used as padding in fixed-length payloads.
        for (int i = 0; i < size; i++) {
            writeByte(0);
        }
    }

    /*USEFULL METHODS*/

    final public int getBytesAvailable() {
        // Bytes left to read; for a freshly built command with pos 0 this is its whole payload.
        return len - pos;
    }

    final public int getChecksum() {
        return (new Checksum(data, len)).get();
    }

    final public void checkFinished() throws IOException {
        // Fails when a parser left unread bytes, reporting how many remain.
        if (getBytesAvailable() != 0)
            throw new IOException("Wrong command format: left " + getBytesAvailable() + " bytes");
    }

    public static SerialCommand getCommandSignMessage(final String message, final int signType) throws Exception {
        // Payload is the sign type byte followed by the bytes HexUtil.fromHex returns; write
        // throws if they do not fit in the remaining buffer.
        final SerialCommand command = new SerialCommand(CMD_SIGN_MESSAGE);
        command.writeByte(signType);
        command.write(HexUtil.fromHex(message));
        return command;
    }

    final public boolean isHeavyDutyCommand() {
        // True for six ids: the three realtime data requests (legacy, _3 and _4), debug variables,
        // adjustable-variable state and Bode test data.
        return id == CMD_BODE_TEST_DATA || id == CMD_REALTIME_DATA ||
                id == CMD_DEBUG_VARS_3 || id == CMD_REALTIME_DATA_3 ||
                id == CMD_REALTIME_DATA_4 || id == CMD_ADJ_VARS_STATE;
    }
}
