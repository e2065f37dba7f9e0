/*
 * Finds, during a SAX parse, the key whose index element equals a value derived from the given
 * IESFile, and writes that key's index, value and algorithm into the file's fields. Element text
 * collects in one buffer that is cleared at each start tag and trimmed at each end tag.
 */
package com.dravaria.link.io;

import com.dravaria.link.ErrorLog;
import com.dravaria.link.IESException;
import com.dravaria.link.crypto.ByteCipher;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** 
*	Handles KeyFile type SAX parsing
*/
final class KeyFileHandler extends DefaultHandler
{
		
	private StringBuilder text;
	/**
	 * index keeps the text of the latest index element, and the value and algorithm checks compare
	 * against it, so an index must come before its value and algorithm to match the right key.
	 */
	private String index = ""; 	//initialize everything to empty values
	private String value = "";
	private String algorithm = "";
	
	private IESFile file;
	
	KeyFileHandler(IESFile file)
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
		
		text.setLength(0);	//empty string
    }

    public final void endElement (String uri, String name, String qName) throws SAXException
    {
        super.endElement(uri, name, qName);
		
		final String FIELD_VALUE = text.toString().trim();	//retrieve field value
		
		if ("index".equalsIgnoreCase(qName))
		{
			index = FIELD_VALUE;
			
			//derive the index to look for from the file
			try
			{
				// Recomputed at each index element from the file's plain index and a fixed byte
				// key; if this throws, the error is only logged and cipheredIndex keeps its
				// earlier value.
				file.cipheredIndex = ByteCipher.apply(file.getPlainIndex().getBytes(), "changeme".getBytes());
			}catch(IESException iE){
				ErrorLog.log(iE);
			}
		}
		
		if ("value".equalsIgnoreCase(qName))
		{
			value = FIELD_VALUE;
			
			if (index.equals(file.cipheredIndex))
			{
				file.matchedIndex = index;
				// If several keys match, the last one's value wins.
				file.keyValue = value;
			}
		}
		
		if ("algorithm".equalsIgnoreCase(qName))
		{
			algorithm = FIELD_VALUE;
			
			if (index.equals(file.cipheredIndex))
			{
				file.keyAlgorithm = algorithm;
			}
		}
	
    }

    public final void characters (char ch[], int start, int length) throws SAXException
    {
		super.characters(ch, start, length);
		
		text.append(ch, start, length);
    }
	
	
}
