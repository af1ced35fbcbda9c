package sbgc.service.upgrade;

/**
 * A program or firmware version; versions are ordered by getComparableVersion().
 */
public interface IVersion {
	public int getMajorVer();
	public int getMinorVer();
	public Integer getFullVer();
	/**
	 * The one number that orders versions; compareTo is expected to agree with it.
	 */
	public int getComparableVersion();
	public int compareTo(IVersion version);
}
