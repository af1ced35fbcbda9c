package sbgc.utils.xml;

import java.io.ByteArrayInputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses XML with SAX and hands each element to an IParseable.
 */
public class XmlUtils {
	/**
	 * The content passed to onEndElement is the text directly inside the element, without the
	 * text of its child elements. Throws when the XML is not well formed.
	 */
	public static void parse(byte[] xml, final IParseable parseable) throws Exception {
		// Namespace handling and other features stay at the Xerces defaults.
		XMLReader xr = new SAXParser();
		// external entities are not resolved
		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// Parameter entities are turned off along with general ones, so neither kind is read from
		// outside the document.
		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DefaultHandler handler = new DefaultHandler() {
			// One buffer per open element. Text goes to the innermost one, so a parent keeps only
			// its own text.
			private final Deque<StringBuilder> texts = new ArrayDeque<StringBuilder>();

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
				// The buffer is pushed before the callback, so text read after the start tag lands
				// in this element.
				texts.push(new StringBuilder());
				parseable.onStartElement(localName, attributes);
			}

			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {
				// Text that SAX splits over several characters() calls reaches the callback
				// joined.
				parseable.onEndElement(localName, texts.pop().toString());
			}

			@Override
			public void characters(char[] ch, int start, int length) throws SAXException {
				// Text outside any open element is dropped.
				if (!texts.isEmpty())
					texts.peek().append(ch, start, length);
			}
		};
		xr.setContentHandler(handler);
		// DefaultHandler ignores warnings and recoverable errors, and throws on fatal ones such as
		// XML that is not well formed.
		xr.setErrorHandler(handler);
		// A null xml array throws NullPointerException.
		xr.parse(new InputSource(new ByteArrayInputStream(xml)));
	}
}
