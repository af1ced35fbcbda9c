/*
 * Read-only view of a firmware record: version, id, description and date.
 */
package sbgc.common;

import java.util.Date;

public interface IFirmwareInfo extends IReferenceItem {

    int getVersion();
    int getVersionId();
    String getDescription();
    Date getRegDate();
}
