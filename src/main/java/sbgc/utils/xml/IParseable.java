package sbgc.utils.xml;

import org.xml.sax.Attributes;

/**
 * Receives the elements found by XmlUtils.parse: the start tag with its attributes, and the end
 * tag with the element's own text.
 */
public interface IParseable {
	public void onStartElement(String name, Attributes attributes);
	/**
	 * The content is never null; an element with no direct text gives "".
	 */
	public void onEndElement(String name, String content);
}
