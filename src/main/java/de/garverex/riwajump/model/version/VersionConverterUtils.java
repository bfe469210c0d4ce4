package de.garverex.riwajump.model.version;

import b6.m_2;

import org.apache.commons.lang3.ArrayUtils;

public class VersionConverterUtils
{
	private VersionConverterUtils( )
	{
		//this is a utility
	}
	
	/** for easier creation of XML elements in converters */
	public final static m_2 createTextElement( String elementName, String text )
	{
		m_2 e = new m_2( elementName );
		e.C0( text );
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
