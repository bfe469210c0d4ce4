package de.garverex.riwajump.model.version;

import b6.l_2;
import b6.m_2;

import org.apache.commons.lang3.ObjectUtils;

/**
 * converts project files from version 8 to version 9
 */
public class VConv_Prj_V8_V9 extends AbstractVersionConverter
{
	private void convertElement( m_2 elem)
	{
		// Any of the three style names ends the descent at that element. Its own children are
		// handled here and not recursed into.
		if( elem.V().equals( "basicStyle" )
				|| elem.V().equals( "defaultStyle" ) 
				|| elem.V().equals( "redlineBasicStyle" ) )
		{
			m_2 eLinePattern = elem.J( "linePattern" );
			if( eLinePattern != null )
				eLinePattern.C0( "\"" +ObjectUtils.toString( eLinePattern.d0() )+ "\"" );
			m_2 eFillSymName = elem.J( "strFillSymName" );
			if( eFillSymName != null )
				eFillSymName.C0( "\"" +ObjectUtils.toString( eFillSymName.d0() )+ "\"" );
			m_2 eFillSymWidth = elem.J( "dblFillSymWidth" );
			if( eFillSymWidth != null )
			{
				ObjectUtils.toString( eFillSymWidth.d0() );
				// Only renames the element to "strFillSymWidth". Its content is kept as it is.
				eFillSymWidth.A0( "strFillSymWidth" );
			}
			
			return;
		}
		//search all elements
		for( m_2 neigthBro : elem.P() )
		{
			convertElement( neigthBro );
		}
	}
	
	@Override
	public void convert( l_2 document )
	{
		convertElement( document.n() );
	}

	@Override
	public boolean needsConversion( l_2 document )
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
	public void unconvert( l_2 document )
	{
	}

	@Override
	public String oldVersionName( )
	{
		throw new UnsupportedOperationException( "Not supported yet." );
	}
}
