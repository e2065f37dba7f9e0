/*
 * Builds, during a SAX parse, a map from each key element's index text to a KeyEntry holding its
 * index, value and algorithm. A new entry starts at each opening key tag, is filled as its child
 * elements end, and is stored when the key tag closes.
 */
package com.dravaria.link.io;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

final class KeyMapHandler extends DefaultHandler
{
		
	private StringBuilder text;
	private KeyEntry entry;	//holds "temporary" key entry
	private Map map;	//holds Map of KeyEntry's
	
	final Map getMap()
	{
		// Before any parse has started, each call returns a new empty HashMap, so entries put into
		// it are not kept.
		if (map != null)
		{
			return map;
		}else {
			return new HashMap();	//return empty value
		}
	}
	
    public final void startDocument () throws SAXException
    {
        super.startDocument();
		
		text = new StringBuilder();	//instantiate
		map = new HashMap();	//instantiate map
    }

    public final void endDocument () throws SAXException
    {
		super.endDocument();
    }

    public final void startElement (String uri, String name, String qName, Attributes atts) throws SAXException
    {
		super.startElement(uri, name, qName, atts);
		
		text.setLength(0);	//empty string
		
		if ("key".equalsIgnoreCase(qName))
		{
			entry = new KeyEntry();	//create new, empty entry
		}
    }

    public final void endElement (String uri, String name, String qName) throws SAXException
    {
        super.endElement(uri, name, qName);
		
		final String FIELD_VALUE = text.toString().trim();	//retrieve field value
		
		if ("index".equalsIgnoreCase(qName))
		{
			// Index, value and algorithm must sit inside a key element, since entry is only
			// created at a key start tag.
			entry.index = FIELD_VALUE;
			
			
		}else
		
		if ("value".equalsIgnoreCase(qName))
		{
			entry.value = FIELD_VALUE;
			
			
		}else
		
		if ("algorithm".equalsIgnoreCase(qName))
		{
			entry.algorithm = FIELD_VALUE;
				
			
		}else
		
		if ("key".equalsIgnoreCase(qName))
		{
			// A later key with the same index replaces the earlier entry in the map.
			map.put(entry.index, entry);	//add index, key name
		}
	
    }

    public final void characters (char ch[], int start, int length) throws SAXException
    {
		super.characters(ch, start, length);
		
		text.append(ch, start, length);
    }
	
}
