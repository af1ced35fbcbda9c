/*
 * Holds what the controller reports about its board and firmware, and keeps the last parsed
 * instance in a static slot read by the static capability checks. CMD_BOARD_INFO builds a new
 * instance and makes it current. CMD_BOARD_INFO_3 then adds device, MCU and EEPROM data to that
 * same instance, so it must come second. Until then the static boolean checks return false and the
 * profile count is 3.
 */
package sbgc.object;

import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

import sbgc.service.SerialCommand;
import sbgc.utils.HexUtil;
import sbgc.utils.Settings;

public class BoardInfo {

    final static Logger logger = Logger.getLogger(BoardInfo.class.getName());


    public static final int BOARD_FEATURE_3AXIS = 0x01;
    public static final int BOARD_FEATURE_BAT_MONITORING = 0x02;
    public static final int BOARD_FEATURE_ENCODERS = 0x04;

    public static final int CONNECTION_FLAG_USB = 0x01;

    public static final int PROFILE_NAME_SIZE = 48;
    public static final int EEPROM_PAGE_SIZE = 64;
    public static final int CMD_DATA_SIZE = 255;


    private static BoardInfo curBoardInfo = null;


    public int boardVer = 0;
    public int frwVer = 0;
    /**
     * Keeps the version as received, before the settings shift is applied to frwVer.
     */
    public int frwVerOrig = 0;
    public int debugMode = 0;
    public int boardFeatures = 0;
    public byte[] deviceId = null;
    public byte[] mcuId = null;
    public int connectionFlags = 0;
    public int eeprom_size = 0;
    /**
     * Stays null until parseProfileNames runs; null means names cannot be saved to the board.
     */
    public String[] profileNames = null;


    public static BoardInfo getBoardInfo() {
        return curBoardInfo;
    }

    public static void setBoardInfo(BoardInfo info) {
        curBoardInfo = info;
    }

    public int getBoardVersion() {
        return boardVer;
    }

    public int getFirmwareVersion() {
        return frwVer;
    }

    public String getDeviceId() {
        return this.deviceId != null ? HexUtil.toHex(deviceId) : "unknown";
    }

    public String getMcuId() {
        return this.mcuId != null ? HexUtil.toHex(mcuId) : "unknown";
    }


    public static BoardInfo parse(SerialCommand cmd) throws IOException {

        // CMD_BOARD_INFO
        if (cmd.id == SerialCommand.CMD_BOARD_INFO) {

            BoardInfo info = new BoardInfo();

            info.boardVer = cmd.readByte();
            info.frwVer = info.frwVerOrig = cmd.readWordUnsigned();
            // A missing or non-numeric shift setting is ignored and frwVer stays unchanged. A
            // shift of -10 turns a received 2430 into 2420, which then fails hasAdjVars.
            try {
                // Optional firmware version correction from settings
                info.frwVer += Integer.parseInt(Settings.get("firmware_version.shift", "0"));
            } catch (Exception ignore) {}

            info.debugMode = cmd.readByte();
            info.boardFeatures = cmd.readWordUnsigned();
            info.connectionFlags = cmd.readByte();

            cmd.skipBytes(11);
            cmd.checkFinished();

            // Replaces the current info, so profile names and CMD_BOARD_INFO_3 data from the
            // previous instance are dropped.
            curBoardInfo = info;
        }
        // CMD_BOARD_INFO_3
        else if (cmd.id == SerialCommand.CMD_BOARD_INFO_3) {

            if (curBoardInfo == null)
                throw new IOException("Command CMD_BOARD_INFO_3 can't be parsed before CMD_BOARD_INFO!");

            curBoardInfo.deviceId = cmd.readBytes(9);
            curBoardInfo.mcuId = cmd.readBytes(12);
            curBoardInfo.eeprom_size = (int) cmd.readDWordUnsigned();

            cmd.skipBytes(44);
            cmd.checkFinished();
        }

        // For any other command id nothing is read, and the existing current info, possibly null,
        // is returned.
        return curBoardInfo;
    }


    public String toString() {
        return "boardVer: " + boardVer +
                ", frwVer: " + frwVer +
                ", deviceId: " + Arrays.toString(deviceId);
    }


    public boolean hasExpansionBoard() {
        return (boardFeatures & BOARD_FEATURE_3AXIS) > 0;
    }


    public static boolean hasBatterryMonitoring() {
        // Board version 30 or later counts as having battery monitoring even without the feature
        // bit.
        return curBoardInfo != null && (curBoardInfo.boardVer >= 30 || (curBoardInfo.boardFeatures & BOARD_FEATURE_BAT_MONITORING) > 0);
    }

    public static int getNumProfiles() {
        // Board version 30 or later allows BoardParams.NUM_PROFILES_MAX profiles; older or unknown
        // boards get 3.
        return curBoardInfo != null && curBoardInfo.boardVer >= 30 ? BoardParams.NUM_PROFILES_MAX : 3;
    }


    public void parseProfileNames(SerialCommand cmd) throws IOException {

        BoardParams params = BoardParams.getCurParams();
        // The slot count follows the current board, not necessarily this instance.
        this.profileNames = new String[BoardInfo.getNumProfiles()];

        for (int i=0; i<this.profileNames.length; i++) {

            try {
                // Each slot is 48 bytes decoded as UTF-8. NUL padding becomes spaces, which are
                // trimmed off along with edge whitespace.
                this.profileNames[i] = (new String(cmd.readBytes(PROFILE_NAME_SIZE), "UTF-8")).replace('\0', ' ').trim();
                logger.debug("Profile name" + i +": '" + profileNames[i] + "' [" + HexUtil.toHex(profileNames[i].getBytes()) + "]");
            }
            catch (Exception e) {
                // A failed slot is logged and left null, and the loop goes on to the next slot.
                logger.error("Error parsing profile name: " + e.toString());
            }

            // Blank names are stored as null and not pushed to BoardParams. Other names are copied
            // there when current params exist.
            if (this.profileNames[i] == null || this.profileNames[i].equals(""))
                this.profileNames[i] = null;
            else if (params != null)
                params.setProfileName(i, this.profileNames[i]);
        }
    }


    /**
     * Each name is written as UTF-8 zero-padded to 48 bytes. A null name becomes 48 zero bytes,
     * and "Main" becomes 4 bytes plus 44 zeros.
     */
    public SerialCommand formatProfileNamesCmd() throws Exception {

        if (this.profileNames != null) {

            // Command 29 carries the fixed-size profile names
            SerialCommand cmd = new SerialCommand(SerialCommand.CMD_WRITE_PROFILE_NAMES, SerialCommand.MAX_SIZE);

            for (int i=0; i<this.profileNames.length; i++) {

                String name = this.profileNames[i];
                if (name == null)
                    name = "";

                byte[] buf = name.getBytes("UTF-8");

                // The limit counts encoded bytes, so a multi-byte character uses several. The
                // message numbers profiles from 1.
                if (buf.length > PROFILE_NAME_SIZE)
                    throw new Exception("Profile " + (i+1) + " name is too long!");

                cmd.write(buf);

                for (int j=buf.length; j<PROFILE_NAME_SIZE; j++)
                    cmd.writeByte(0);
            }

            return cmd;
        }
        else
            throw new Exception("Saving profile names to board is not supported!");
    }


    public static boolean checkMinBoardVer(int ver) {
        return curBoardInfo != null && curBoardInfo.boardVer >= ver;
    }

    public static boolean checkMinFirmwareVer(int ver) {
        return curBoardInfo != null && curBoardInfo.frwVer >= ver;
    }




    public static boolean hasBoardFeature(int feature) {
        // True if any bit of the given mask is set.
        return curBoardInfo != null && (curBoardInfo.boardFeatures & feature) > 0;
    }

    public static boolean hasExtendedParams() {
        // Both the board version and the possibly shifted firmware version must reach the minimum.
        return checkMinBoardVer(30) && checkMinFirmwareVer(2420);
    }

    public static boolean hasAdjVars() {
        return checkMinBoardVer(30) && checkMinFirmwareVer(2430);
    }


    public static boolean hasFilters() {
        return checkMinBoardVer(30) && checkMinFirmwareVer(2420);
    }


    public static boolean hasScripting() {
        return false;
    }


    public boolean canSaveProfileNames() {
        return this.profileNames != null;
    }


    public static boolean isDebugMode() {
        return curBoardInfo != null && curBoardInfo.debugMode > 0;
    }


    public void setProfileName(int profileId, String name) {

        // Indexes at or past the array end are ignored, and so are calls made before names were
        // parsed.
        if (profileNames != null && profileId < profileNames.length)
            profileNames[profileId] = name;
    }
}
