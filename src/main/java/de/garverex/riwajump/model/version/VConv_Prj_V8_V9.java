/*
 * Upgrades a project XML tree from version 8 to 9 in each basicStyle, defaultStyle and
 * redlineBasicStyle element. The linePattern and strFillSymName texts are trimmed and wrapped in
 * double quotes, and dblFillSymWidth is renamed to strFillSymWidth with its text unchanged.
 */
package de.garverex.riwajump.model.version;

import org.jdom2.Document;
import org.jdom2.Element;

import org.apache.commons.lang3.ObjectUtils;

/**
 * converts project files from version 8 to version 9
 */
public class VConv_Prj_V8_V9 extends AbstractVersionConverter
{
	private void convertElement( Element elem)
	{
		if( elem.getName().equals( "basicStyle" )
				|| elem.getName().equals( "defaultStyle" ) 
				|| elem.getName().equals( "redlineBasicStyle" ) )
		{
			Element eLinePattern = elem.getChild( "linePattern" );
			if( eLinePattern != null )
				eLinePattern.setText( "\"" +ObjectUtils.toString( eLinePattern.getTextTrim() )+ "\"" );
			Element eFillSymName = elem.getChild( "strFillSymName" );
			if( eFillSymName != null )
				eFillSymName.setText( "\"" +ObjectUtils.toString( eFillSymName.getTextTrim() )+ "\"" );
			Element eFillSymWidth = elem.getChild( "dblFillSymWidth" );
			if( eFillSymWidth != null )
			{
				ObjectUtils.toString( eFillSymWidth.getTextTrim() );
				eFillSymWidth.setName( "strFillSymWidth" );
			}
			
			// Returning here keeps the walk from descending into a matched style element.
			return;
		}
		//search all elements
		for( Element neigthBro : elem.getChildren() )
		{
			convertElement( neigthBro );
		}
	}
	
	@Override
	public void convert( Document document )
	{
		convertElement( document.getRootElement() );
	}

	@Override
	public boolean needsConversion( Document document )
	{
		return (AbstractVersionConverter.getProjectVersion( document ) < 9);
	}

	@Override
	public int oldVersionNumber( )
	{
		return 8;
	}
	
	@Override
	public int newVersionNumber( )
	{
		return 9;
	}

	@Override
	public boolean supportsUnconvert( )
	{
		return false;
	}

	@Override
	public void unconvert( Document document )
	{
	}

	@Override
	public String oldVersionName( )
	{
		throw new UnsupportedOperationException( "Not supported yet." );
	}
}
