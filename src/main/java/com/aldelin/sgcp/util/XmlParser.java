package com.aldelin.sgcp.util;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads an XML stream, such as a raw module list, into a DOM document. The stream is read once
 * and closed.
 */
public class XmlParser {

	private InputStream input;

	public XmlParser(InputStream input) {
		this.input = input;
	}

	public Document parse() throws ParserConfigurationException, SAXException, IOException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input);
		} finally {
			input.close();
		}
	}

	public Document getDocument() throws ParserConfigurationException, SAXException, IOException {
		return parse();
	}
}
