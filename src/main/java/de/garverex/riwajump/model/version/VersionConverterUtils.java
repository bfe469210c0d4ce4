package de.garverex.riwajump.model.version;

import org.jdom2.Element;

import org.apache.commons.lang3.ArrayUtils;

public class VersionConverterUtils
{
	private VersionConverterUtils( )
	{
		//this is a utility
	}
	
	/** for easier creation of XML elements in converters */
	public final static Element createTextElement( String elementName, String text )
	{
		Element e = new Element( elementName );
		e.setText( text );
		return e;
	}
	
	/**
	 *  whether current element name equals any of the elements in <code>elements</code>. 
	 */
	static boolean isOneOf( String currentElementName, String... elements )
	{
		// Returns false when elements is empty. ArrayUtils.contains also returns false for a null
		// array.
		return ArrayUtils.contains( elements, currentElementName );
	}
}
