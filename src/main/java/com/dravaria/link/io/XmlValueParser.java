package com.dravaria.link.io;

import com.dravaria.link.IESException;
import com.dravaria.link.crypto.ByteCipher;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the KeyIndex of a sandbox content's information XML; getValue gives it decrypted.
 */
final class XmlValueParser extends DefaultHandler {
	private final StringBuilder text = new StringBuilder();
	private String keyIndex;

	@Override
	public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {
		text.setLength(0);
	}

	@Override
	public void endElement(String uri, String name, String qName) throws SAXException {
		if ("KeyIndex".equalsIgnoreCase(qName)) {
			keyIndex = text.toString().trim();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		text.append(ch, start, length);
	}

	/**
	 * @return the plain key index, null when the XML had none
	 */
	String getValue() throws IESException {
		if (keyIndex == null) {
			return null;
		}
		return ByteCipher.decrypt(keyIndex.getBytes(), "srv&cu14".getBytes());
	}
}
