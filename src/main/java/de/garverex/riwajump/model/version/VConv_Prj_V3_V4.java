package de.garverex.riwajump.model.version;

import b6.l_2;
import b6.m_2;

/**
 * converts project files from version 3 to version 4
 */
public class VConv_Prj_V3_V4 extends AbstractVersionConverter
{
	/**
	 * Stops at the first "fmd" match and drops "lengthTrans" there. Elements nested below a match
	 * are not visited. Every other element recurses into all of its children from P().
	 */
	private void convertElement( m_2 element )
	{
		if( element.V().equals( "fmd" ) )
		{
			element.r0( "lengthTrans" );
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
		// Applies to any project below version 4, not only to version 3.
		return (AbstractVersionConverter.getProjectVersion( document ) < newVersionNumber());
	}
	
	@Override
	public int oldVersionNumber( )
	{
		return 3;
	}


	@Override
	public int newVersionNumber( )
	{
		return 4;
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
