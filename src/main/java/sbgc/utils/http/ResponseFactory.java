/*
 * Parses the server's XML reply with SAX into a ResponseImpl. startElement sets section flags and
 * starts a fresh text buffer, characters fills it, and endElement routes the text by the section
 * it sits in: customer_info, result (with keys and firmware_info inside it), or top level for
 * errors. Each firmware_info is assembled in fields and added to the response when it closes. All
 * state sits in the instance, so getResponse builds a new factory for each document.
 */
package sbgc.utils.http;

import java.io.StringReader;
import java.util.Date;

import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

import sbgc.common.FirmwareInfoImpl;
import sbgc.utils.DateUtil;
import sbgc.utils.Log;

public class ResponseFactory implements ContentHandler, ErrorHandler {
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final Log logger = new Log(Logger.getLogger(ResponseFactory.class.getName())); 
	
	public ResponseImpl response = null;
	/**
	 * Because each start resets this buffer and each end nulls it, an element that holds child
	 * elements reaches its end with null content. Only leaf elements are routed by endElement.
	 */
	private StringBuffer content = null;
	
	private Locator locator = null;
	
	private boolean insideError = false;
	private boolean insideResult = false;
	private boolean insideKeys = false;
	private boolean insideKey = false;
	/**
	 * Key type and data are gathered separately because they arrive as two sibling elements.
	 */
	private String temporaryKeyType = null;
	private String temporaryKeyData = null;
	private boolean insideFirmwareInfo = false;
	private boolean insideCustomerInfo = false;
	
	/**
	 * Fields of the firmware_info being assembled; they go back to -1 or null after each one is
	 * added.
	 */
	private int version = -1;
	private int versionId = -1; 
	private String title = null;
	private String description = null;
	private Date regDate = null;
	
	/**
	 * Taken from the most recent firmware element and kept until another firmware element replaces
	 * it.
	 */
	private String dataEncoding = null;
	
	public ResponseFactory(ResponseImpl response) {
		this.response = response;
	}
	
	public static IResponse getResponse(String xml) throws Exception {
		ResponseImpl response = new ResponseImpl();
		ResponseFactory factory = new ResponseFactory(response);
		factory.parse(xml);
		return response;
	}
	
	public void parse(String xml) throws Exception {
		logger.trace("Parsing xml...");
		// An empty string goes on to the parser, which rejects a document with no root element.
		if (xml == null) throw new Exception("Empty string to parse!");
		logger.trace("Setting up SAX...");
		XMLReader xr = new SAXParser();
		// external entities are not resolved
		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		xr.setContentHandler(this);
		xr.setErrorHandler(this);
		try {
			logger.trace("Calling SAX...");
			xr.parse(new InputSource(new StringReader(xml)));
			logger.trace("Response was parsed successfully!");
		} catch (Exception e) {
			logger.error("Parse exception: "+e.toString());
			// SAX errors raised by the handlers below come out here with the location prefix
			// already added.
			throw new Exception("Server response parsing error: "+e.toString());
		}
	}

	// localizing error
	private String locate() {
		return "["+locator.getLineNumber()+":"+locator.getColumnNumber()+"] - ";
	}

	// SAX event handlers
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		content = new StringBuffer();
		// keys is recognised only inside result, and key only inside keys. customer_info, result
		// and firmware_info are recognised at any depth.
		if ("customer_info".equals(localName)) {
			insideCustomerInfo = true;
		} else if ("result".equals(localName)) {
			insideResult = true;
		} else if (insideResult && "keys".equals(localName)) {
			insideKeys = true;
		} else if (insideKeys && "key".equals(localName)) {
			insideKey = true;
		} else if ("firmware_info".equals(localName)) {
			insideFirmwareInfo = true;
		} else if ("firmware".equals(localName)) {
			dataEncoding = atts.getValue("encoding");
		}
	}
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// These flags are cleared before the text is routed, so a closing section element is
		// routed in its outer context.
		if (insideKey && "key".equals(localName)) {
			insideKey = false;
			temporaryKeyType = null;
			temporaryKeyData = null;
		}
		if (insideKeys && "keys".equals(localName)) {
			insideKeys = false;
		}
		if (insideResult && "result".equals(localName)) {
			insideResult = false;
		}
		if (insideCustomerInfo && "customer_info".equals(localName)) {
			insideCustomerInfo = false;
		}
		if (insideFirmwareInfo && "firmware_info".equals(localName)) {
			if (response != null) {
				// Fields that no child set are passed on as -1 or null.
				response.getFirmwareInfo().add(new FirmwareInfoImpl(version, versionId, title, description, regDate));
			}
			version = -1;
			versionId = -1;
			description = null;
			title = null;
			regDate = null;
			insideFirmwareInfo = false;
		}
		
		
		if (response != null && content!=null && content.toString()!=null) {
			try {
				// customer_info takes priority. Inside it, other elements are ignored even within
				// result, and allow_reg is true only for the trimmed text "1".
				if (insideCustomerInfo)
					{
						if ("allow_reg".equals(localName))
							response.setAllowReg("1".equals(content.toString().trim()));
						else if ("email".equals(localName))
							response.setEmail(content.toString());
						else if ("country".equals(localName))
							response.setCountry(content.toString());
					}
				else 
					if (insideResult) {				
						// Each char is cast to a byte, keeping its low 8 bits, so "AB" becomes
						// 0x41 0x42. With encoding="base64" those bytes are then decoded.
						if ("firmware".equals(localName)) {
							char[] chars = new char[content.length()];
							content.getChars(0, content.length(), chars, 0);
							byte[] data = new byte[chars.length];
							for (int i=0;i<data.length;i++)
								data[i] = (byte)chars[i];
							if (dataEncoding!=null && dataEncoding.equals("base64")) 
								data = DatatypeConverter.parseBase64Binary(new String(data));
							response.setFirmware(data);
						} else {
							// Unparsable numbers or dates throw here and are turned into a
							// SAXException below, which aborts the whole parse.
							if (insideFirmwareInfo) {
								if ("version".equals(localName))
									version = Integer.parseInt(content.toString().trim());
								else if ("versionId".equals(localName))
									versionId = Integer.parseInt(content.toString().trim());
								else if ("description".equals(localName))
									description = content.toString().trim();
								else if ("title".equals(localName))
									title = content.toString().trim();
								else if ("reg_date".equals(localName))
									regDate = DateUtil.parse(content.toString().trim(),DATE_FORMAT);
							} else if (insideKey) {
								// type and data may come in either order; the pair is stored once
								// both are set. Type "2" with data "abc" gives keys {2:"abc"}, and
								// a non-numeric type aborts the parse.
								if ("type".equals(localName)) 
									temporaryKeyType = content.toString().trim(); 
								else if ("data".equals(localName))
									temporaryKeyData = content.toString().trim();
	
								if (temporaryKeyType != null && temporaryKeyData != null)
									response.getKeys().put(new Integer(temporaryKeyType), temporaryKeyData);
							} else {
								// Any other leaf inside result is stored under its local name, and
								// a repeated name overwrites the earlier value.
								response.addResultData(localName, content.toString());
							}
						}
					} else {
						// error_code text is not trimmed, so it must be bare digits or parsing
						// fails.
						if ("error_code".equals(localName))
							response.setErrorCode(new Integer(content.toString()));
						else if ("error_message".equals(localName))
							response.setErrorMessage(content.toString());
					}
			} catch (Exception e) {
				throw new SAXException(e.toString());
			}
		}			
		if (insideResult && "result".equals(localName))
			insideResult = false;
		else if (insideKeys && "keys".equals(localName))
			insideKeys = false;
		else if (insideKey && "key".equals(localName)) {
			insideKey = false;
			temporaryKeyData = null;
			temporaryKeyType = null;
		}
		// Clearing the buffer stops a parent's text after a child from being collected, which is
		// why parents never reach the routing step.
		content = null;
	}
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may deliver one element's text in several calls, so the pieces are appended.
		if (content!=null) content.append(ch,start,length);
	}
	public void startDocument() throws SAXException { }
	public void endDocument() throws SAXException {  }
	public void startPrefixMapping(String prefix, String uri) throws SAXException { }
	public void endPrefixMapping(String prefix) throws SAXException { }
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException { }
	public void processingInstruction(String target, String data) throws SAXException { }
	public void skippedEntity(String name) throws SAXException {  }
	// SAX error handlers
	public void warning(SAXParseException exception) {  }
	public void error(SAXParseException exception) throws SAXException {
		throw new SAXException(locate()+exception.toString());
	}
	public void fatalError(SAXParseException exception) throws SAXException {
		throw new SAXException(locate()+exception.toString());
	}
	// SAX document locator
	public void setDocumentLocator(Locator locator) {
		this.locator = locator; 
	}
}
