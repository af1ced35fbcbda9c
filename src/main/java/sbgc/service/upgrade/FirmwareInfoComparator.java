/*
 * Orders firmware entries newest first: a higher version comes first, and for equal versions with
 * both registration dates present, the later date comes first.
 */
package sbgc.service.upgrade;

import java.util.Comparator;

import sbgc.common.IFirmwareInfo;

class FirmwareInfoComparator implements Comparator<IFirmwareInfo>{
	public int compare(IFirmwareInfo fi1, IFirmwareInfo fi2){
		int cmp = fi2.getVersion() - fi1.getVersion();
		if(cmp == 0 && fi1.getRegDate() != null && fi2.getRegDate() != null){// same version: newer registration date first
			cmp = fi2.getRegDate().compareTo(fi1.getRegDate());
		}
		return cmp;
	}
}
