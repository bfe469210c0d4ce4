package de.garverex.riwajump.model.version;

import b6.l_2;
import b6.m_2;

public class VConv_Prj_V4_V5 extends AbstractVersionConverter
{
	/**
	 * Quotes each of the five symbol values under a "symStyle" element, e.g. abc becomes "abc".
	 * Missing children and empty values are left untouched.
	 */
	private void convertElement( m_2 element )
	{
		if( element.V().equals( "symStyle" ) )
		{
			m_2 symbol = element.J( "strPtSymbol" );
			if( symbol != null && symbol.c0().length( ) > 0 )
				symbol.C0( "\"" + symbol.c0( ) + "\"");

			symbol = element.J( "strStartSymbol" );
			if( symbol != null && symbol.c0().length( ) > 0 )
				symbol.C0( "\"" + symbol.c0() + "\"");

			symbol = element.J( "strEndSymbol" );
			if( symbol != null && symbol.c0().length( ) > 0 )
				symbol.C0( "\"" + symbol.c0() + "\"");

			symbol = element.J( "strLineSymbol" );
			if( symbol != null && symbol.c0().length( ) > 0 )
				symbol.C0( "\"" + symbol.c0() + "\"");

			symbol = element.J( "strAreaSymbol" );
			if( symbol != null && symbol.c0().length( ) > 0 )
				symbol.C0( "\"" + symbol.c0() + "\"");
		}
		else
		{
			// Children of a "symStyle" element are not searched further.
			for( m_2 neigthBro : element.P() )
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
		// True for any project below version 5.
		return (AbstractVersionConverter.getProjectVersion( document ) < newVersionNumber());
	}
	
	@Override
	public int oldVersionNumber( )
	{
		return 4;
	}

	@Override
	public int newVersionNumber( )
	{
		return 5;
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
