/*
 * Callbacks for a version check: its start and end, the latest firmware and GUI versions, and the
 * loaded firmware list.
 */
package sbgc.service.upgrade;

import java.util.ArrayList;

import sbgc.common.IFirmwareInfo;

public interface IVersionCheckerListener {
	public void onStartCheck();
	public void onEndCheck();
	public void onLatestFirmwareVersion(IVersion version);
	public void onLatestGuiVersion(IVersion version);

    public void onVersionsLoaded(ArrayList<IFirmwareInfo> listFirmware);
}
