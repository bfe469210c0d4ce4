/*
 * Upgrades a project XML tree from version 3 to 4: convert walks the tree depth-first from the
 * root and deletes the lengthTrans child of each fmd element it reaches. Descent stops at an fmd
 * element, so an fmd nested inside another fmd is left as is.
 */
package de.garverex.riwajump.model.version;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * converts project files from version 3 to version 4
 */
public class VConv_Prj_V3_V4 extends AbstractVersionConverter
{
	private void convertElement( Element element )
	{
		if( element.getName().equals( "fmd" ) )
		{
			element.removeChild( "lengthTrans" );
		}
		else
		{
			for( Element neigthBro : element.getChildren() )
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
		// True for any project version below 4, not only for version 3.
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
	public void unconvert( Document document )
	{
    }

	@Override
	public String oldVersionName( )
	{
		throw new UnsupportedOperationException( "Not supported yet." );
	}
}
