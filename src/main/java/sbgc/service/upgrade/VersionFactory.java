package sbgc.service.upgrade;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;

import sbgc.utils.Log;
import sbgc.utils.xml.IParseable;
import sbgc.utils.xml.XmlUtils;

/**
 * Builds IVersion objects from XML. There is one entry per tag named in versionTypes.
 */
public class VersionFactory implements IParseable {
	/**
	 * Логгер
	 */
	private static final Log logger = new Log(Logger.getLogger(VersionFactory.class.getName()));
	/**
	 * Типы версий программ.
	 */
	public static final String[] versionTypes = {"firmware", "gui"};
	/**
	 * Массив для парсинга версий из XML.
	 */
	private HashMap<String, IVersion> parsedVersions = new HashMap<String, IVersion>();

	public static IVersion getVersion(Integer ver) {
		return new VersionImpl(ver);
	}

	public static HashMap<String, IVersion> parseVersionsFromXml(byte[] xml) throws Exception {
		VersionFactory factory = new VersionFactory();
		XmlUtils.parse(xml, factory);
		return factory.getParsedVersions();
	}

	/**
	 * Парсинг описания версии из тэга.
	 *
	 * @param attributes массив атрибутов
	 * @return версия по данным атрибутов тэга
	 * @throws Exception если возникла ошибка при парсинге чиселки с версией
	 */
	public static IVersion parseVersionFromTagAttributes(Attributes attributes) throws Exception {
		Integer ver = null;

		for (int i = 0; i < attributes.getLength(); i++) {
			// The attribute name is matched ignoring case. If "ver" appears more than once, the
			// last value wins.
			if ("ver".equalsIgnoreCase(attributes.getLocalName(i))) {
				String verValue = attributes.getValue(i);
				try {
					ver = new Integer(verValue);
				} catch (Exception e) {
					throw new Exception("Invalid value for \"ver\" attribute: " + verValue);
				}
			}
		}
		return getVersion(ver);
	}

	public HashMap<String, IVersion> getParsedVersions() {
		return parsedVersions;
	}

	public void onStartElement(String name, Attributes attributes) {
		// Вызов процедуры парсинга тэга в зависимости от типа версии.
		for (String versionType : versionTypes) {
			// Tag names are matched ignoring case, but the key is always the lower-case entry of
			// versionTypes. A repeated tag overwrites the earlier entry. A parse error is only
			// logged and keeps any earlier entry.
			if (versionType.equalsIgnoreCase(name)) {
				try {
					parsedVersions.put(versionType, VersionFactory.parseVersionFromTagAttributes(attributes));
				} catch (Exception e) {
					logger.error("Error parsing \"" + versionType + "\" tag: " + e.toString());
				}
			}
		}
	}

	public void onEndElement(String name, String content) {
	}

	public static String formatBoardVersion(int ver) {
		// The value is in tenths, e.g. 30 gives "3.0". The decimal separator follows the default
		// locale.
		return String.format("%.1f", ver / 10.0);
	}
}
