/*
 * Upgrades a project XML tree from version 7 to 8 by appending two children to each wmsStyle
 * element: a bolUseClearColor flag set to false, and a clearColor element that holds red, green,
 * blue and alpha children. The search runs depth-first from the root and stops descending at a
 * wmsStyle element.
 */
package de.garverex.riwajump.model.version;

import org.jdom2.Document;
import org.jdom2.Element;

public class VConv_Prj_V7_V8 extends AbstractVersionConverter
{

	private void convertElement( Element element )
	{
		if( element.getName().equals( "wmsStyle" ) )
		{
			// add "bolUseClearColor"
			Element e = new Element( "bolUseClearColor" );
			e.setText( "false" );
			// addContent appends after the existing children. Nothing checks for an earlier
			// bolUseClearColor, so a second run on the same tree adds a second pair.
			element.addContent( e );
			
			// add "clearColor"
			Element c = new Element( "clearColor" );
			
			e = new Element( "red" );
			e.setText( "222" );
			c.addContent( e );
			
			e = new Element( "green" );
			e.setText( "22" );
			c.addContent( e );
			
			e = new Element( "blue" );
			e.setText( "222" );
			c.addContent( e );
			
			e = new Element( "alpha" );
			e.setText( "255" );
			c.addContent( e );

			element.addContent( c );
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
		// The threshold here is newVersionNumber().
		return (AbstractVersionConverter.getProjectVersion( document ) < newVersionNumber());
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
	public void unconvert( Document document )
	{
	}

}
