package sbgc.service.upgrade;

public class VersionImpl implements IVersion {
	/**
	 * Признак стабильной версии для бета версии (например 2.69b9).
	 */
	public static final int BETA_STABLE = 9;
	/**
	 * Версия (например 2699).
	 */
	private Integer version = null;
	/**
	 * Основной номер версии (например 2).
	 */
	private int major = 0;
	/**
	 * Минорный номер версии (например 69).
	 */
	private int minor = 0;
	/**
	 * Бета версия (например 9 для 2.69b9).
	 */
	private int beta = 0;

	/**
	 * Decimal packing: 2699 gives major 2, minor 69, beta 9. A null version leaves them 0.
	 */
	public VersionImpl(Integer ver) {
		version = ver;
		if (ver != null) {
			major = ver / 1000;
			minor = (ver % 1000) / 10;
			beta = ver % 10;
		}
	}

	public int getMajorVer() {
		return major;
	}

	public int getMinorVer() {
		return minor;
	}

	public Integer getFullVer() {
		return version;
	}

	public int getComparableVersion() {
		return version != null ? version.intValue() : 0;
	}

	public int compareTo(IVersion version) {
		if (getComparableVersion() > version.getComparableVersion())
			return 1;
		else if (getComparableVersion() < version.getComparableVersion())
			return -1;
		else
			return 0;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		if (version != null) {
			buffer.append(major + "." + String.format("%02d", minor));
			// Beta 9 means stable: 2699 prints "2.69" and 2695 prints "2.69 b5". Minor is padded
			// to two digits, so 2050 prints "2.05".
			if (beta != BETA_STABLE)
				buffer.append(" b" + beta);
		}

		return buffer.toString();
	}
}
