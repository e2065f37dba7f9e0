/*
 * Copies the trimmed text of a KeyIndex element, with the name matched case-insensitively, into
 * the keyIndex field of the IESFile given at construction, during a SAX parse.
 */
package com.dravaria.link.io;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** 
*	Handles KeyIndex SAX parsing
*/
final class KeyIndexHandler extends DefaultHandler
{
		
	private StringBuilder text;
	private String keyIndex = "";
	
	private IESFile file;
	
	KeyIndexHandler(IESFile file)
	{
		this.file = file;
	}
	
    public final void startDocument () throws SAXException
    {
        super.startDocument();
		
		text = new StringBuilder();	//instantiate
    }

    public final void endDocument () throws SAXException
    {
		super.endDocument();
    }

    public final void startElement (String uri, String name, String qName, Attributes atts) throws SAXException
    {
		super.startElement(uri, name, qName, atts);
		
		// Clearing at each start tag means an end tag sees only the text after the last opened
		// element, so for KeyIndex text split by a child element only the part after that child is
		// kept.
		text.setLength(0);	//empty string
    }

    public final void endElement (String uri, String name, String qName) throws SAXException
    {
        super.endElement(uri, name, qName);
		
		final String FIELD_VALUE = text.toString().trim();	//retrieve field value
			
		final String FIELD_KEY = qName;
		
		if ("KeyIndex".equalsIgnoreCase(FIELD_KEY))
		{
			keyIndex = FIELD_VALUE;
			
			// If the document has several KeyIndex elements, the last one wins.
			file.keyIndex = keyIndex;
		}
	
    }

    public final void characters (char ch[], int start, int length) throws SAXException
    {
		super.characters(ch, start, length);
		
		text.append(ch, start, length);
    }
	
}
