/*
 * Upgrades a project XML tree from version 4 to 5 by wrapping the texts of five symbol children of
 * each symStyle element in double quotes, so a strPtSymbol text of x becomes "x". The walk starts
 * at the root and does not descend into a symStyle element.
 */
package de.garverex.riwajump.model.version;

import org.jdom2.Document;
import org.jdom2.Element;

public class VConv_Prj_V4_V5 extends AbstractVersionConverter
{
	private void convertElement( Element element )
	{
		if( element.getName().equals( "symStyle" ) )
		{
			Element symbol = element.getChild( "strPtSymbol" );
			// Missing or empty children are skipped, so an empty symbol stays empty instead of
			// becoming a pair of quotes. The check does not look for existing quotes, so each call
			// adds one more pair.
			if( symbol != null && symbol.getText().length( ) > 0 )
				symbol.setText( "\"" + symbol.getText( ) + "\"");

			symbol = element.getChild( "strStartSymbol" );
			if( symbol != null && symbol.getText().length( ) > 0 )
				symbol.setText( "\"" + symbol.getText() + "\"");

			symbol = element.getChild( "strEndSymbol" );
			if( symbol != null && symbol.getText().length( ) > 0 )
				symbol.setText( "\"" + symbol.getText() + "\"");

			symbol = element.getChild( "strLineSymbol" );
			if( symbol != null && symbol.getText().length( ) > 0 )
				symbol.setText( "\"" + symbol.getText() + "\"");

			symbol = element.getChild( "strAreaSymbol" );
			if( symbol != null && symbol.getText().length( ) > 0 )
				symbol.setText( "\"" + symbol.getText() + "\"");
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
	public void unconvert( Document document )
	{
	}

	@Override
	public String oldVersionName( )
	{
		throw new UnsupportedOperationException( "Not supported yet." );
	}
}
