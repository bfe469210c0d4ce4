package de.garverex.riwajump.model.version;

import b6.l_2;
import b6.m_2;

public class VConv_Prj_V7_V8 extends AbstractVersionConverter
{

	private void convertElement( m_2 element )
	{
		// Adds both children unconditionally, so running this twice on one document appends
		// duplicates.
		if( element.V().equals( "wmsStyle" ) )
		{
			// add "bolUseClearColor"
			m_2 e = new m_2( "bolUseClearColor" );
			e.C0( "false" );
			element.o( e );
			
			// add "clearColor"
			m_2 c = new m_2( "clearColor" );
			
			e = new m_2( "red" );
			e.C0( "222" );
			c.o( e );
			
			e = new m_2( "green" );
			e.C0( "22" );
			c.o( e );
			
			e = new m_2( "blue" );
			e.C0( "222" );
			c.o( e );
			
			e = new m_2( "alpha" );
			e.C0( "255" );
			c.o( e );

			element.o( c );
		}
		else
		{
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
		// The threshold here is 5, not newVersionNumber().
		return (AbstractVersionConverter.getProjectVersion( document ) < 5);
	}

	@Override
	public int oldVersionNumber( )
	{
		return 7;
	}

	@Override
	public int newVersionNumber( )
	{
		return 8;
	}

	@Override
	public String oldVersionName( )
	{
		throw new UnsupportedOperationException( "Not supported yet." );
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

}
