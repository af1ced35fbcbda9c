/*
 * Holds one firmware release record and turns its packed integer version into display text. The
 * constructor passes the version and its formatted name to the superclass, then keeps its own
 * copies of every field. Setters can change these copies later, but title has no setter.
 */
package sbgc.common;

import java.util.Date;

import sbgc.object.Sprav;

public class FirmwareInfoImpl extends Sprav implements IFirmwareInfo {

    /**
     * Last-digit value that marks a stable release, so no beta suffix is printed.
     */
    public static final int BETA_STABLE = 9;

    private int version = -1;
    private int versionId = -1;
    private String title = null;
    private String description = null;
    private Date regDate = null;


    public FirmwareInfoImpl(int version, int versionId, String title, String description, Date regDate) {
        super(version, getVersionName(version));

        this.version = version;
        this.versionId = versionId;
        this.title = title;
        this.description = description;
        this.regDate = regDate;
    }


    /**
     * Splits the packed version into the thousands, the next two digits and the last digit. For
     * 2429 that gives major 2, minor 42 and beta 9, printed as 2.42. For 2425 it prints 2.42 b5.
     */
    public static String getVersionName(int ver) {
        int major = ver / 1000;
        int minor = (ver % 1000) / 10;
        int beta = (ver % 10);

        StringBuilder buffer = new StringBuilder();
        
        buffer.append(major).append(".").append(String.format("%02d", minor));

        if (beta != BETA_STABLE)
            buffer.append(" b").append(beta);

        return buffer.toString();
    }
    
    public void setVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public void setVersionId(int versionId) {
        this.versionId = versionId;
    }

    public int getVersionId() {
        return versionId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public void setRegDate(Date regDate) {
        this.regDate = regDate;
    }

    public Date getRegDate() {
        return regDate;
    }

    @Override
    public String toString() {
        // A non-null title wins. Otherwise the name is rebuilt from the current version, so it
        // reflects any setVersion call.
        if (title != null)
            return title;

        return getVersionName(version);
    }
}
