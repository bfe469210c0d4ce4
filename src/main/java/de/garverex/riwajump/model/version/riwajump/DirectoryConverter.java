package de.garverex.riwajump.model.version.riwajump;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import xml.ProjectXml;

import de.garverex.riwajump.model.version.VersionConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;

/**
 * initiates conversion of jmp files in an directory and all subdirectories. 
 */
public class DirectoryConverter
{
	/**
	 * Static helper that walks directories and rewrites each project file in place.
	 */
	private static final Logger LOG = LoggerFactory.getLogger( DirectoryConverter.class );
	
	private static class JmpFileFilter implements FileFilter
	{
		@Override
		public boolean accept( File file )
		{
			// Directories pass so the walk can recurse. The name test is a case-insensitive suffix
			// "jmp" without a dot, so "foojmp" matches too.
			return file.isDirectory( ) || StringUtils.endsWithIgnoreCase( file.getName( ), "jmp" );
		}
	}

	private DirectoryConverter( )
	{
		// utility
	}

	/**
	 * converts each jmp file in a directory and, recursively, in its subdirectories
	 * to the requested project version.
	 * 
	 * @param targetDir directory to convert
	 * @param displayStream each converted file is reported here
	 * @param version version written into converted projects.
	 * @param prjVersion desired project version.
	 */
	public static void convertDirectory( File targetDir, PrintWriter displayStream, String version, int prjVersion )
	{
		// targetDir must be a readable directory; listFiles returns null otherwise, and iterating
		// that throws.
		for( File task : targetDir.listFiles( new JmpFileFilter( ) ) )
		{
			if( task.isDirectory( ) )
			{
				convertDirectory( task, displayStream, version, prjVersion );
				continue;
			}
			convertFile( task, displayStream, version, prjVersion );
		}
	}

	/**
	 * Runs every applicable converter in array order and returns true if any of them changed the
	 * document.
	 */
	private static boolean convertDoc( Document doc, String version, int requestedVersion )
	{
		boolean mainVersionUpdated = false;
		for( VersionConverter converter : VersionConverter.CONVERTERS )
		{
			// Relies on CONVERTERS being sorted by newVersionNumber. With a target of 9, the loop
			// stops at the 10-to-11 converter.
			if( converter.newVersionNumber( ) > requestedVersion )
				// we don't need these converters. They don't apply to the requested version...
				break;

			if( converter.needsConversion( doc ) )
			{
				converter.convert( doc );
				mainVersionUpdated = true;
			}
		}
		if( mainVersionUpdated )
			setVersion( doc, version, requestedVersion );
		return mainVersionUpdated;
	}

	public static void convertFile( File task, PrintWriter displayStream, String version, int prjVersion )
	{
		try
		{
			// retrieve file
			Document doc = retrieveDoc( task );
			// Unchanged files are not rewritten and are not reported to displayStream.
			if( !convertDoc( doc, version, prjVersion ) )
			    // no conversion necessary. original file is already in expected version
			    return;
			// write file
			writeDoc( task, doc );

			displayStream.println( String.format( "Task %s converted.<br>", task ) );
			displayStream.flush( );
		}
		catch( IOException | JDOMException e )
		{
			displayStream.println( String.format( "Task conversion failed for: %s (See servers error log for details.)<br>", task ) );
			LOG.debug( String.format( "Task conversion failed for: %s", task ), e );
		}
	}

	/** retrieves XML project structure from file. */
	public static Document retrieveDoc( File task ) throws JDOMException, IOException
	{
		try( ZipInputStream zip = new ZipInputStream( new FileInputStream( task ) ) )
		{
			// read project-container
			zip.getNextEntry( );
			return ProjectXml.parse( new InputStreamReader( zip, StandardCharsets.UTF_8 ) );
		}
	}

	/** sets the version, the running java version and the project version. */
	private static void setVersion( Document doc, String version, int projectVersion )
	{
		String javaTargetVersion = System.getProperty( "java.version" );

		// Throws if the root lacks any of these three children.
		doc.getRootElement( ).getChild( "version" ).setText( version );
		doc.getRootElement( ).getChild( "javaversion" ).setText( javaTargetVersion );
		// The requested target is stored here, not the highest version a converter reached.
		doc.getRootElement( ).getChild( "prjversion" ).setText( "" + projectVersion );
	}

	/** write modified content back to file. */
	private static void writeDoc( File task, Document doc ) throws IOException
	{
		// Overwrites the original file directly. A failure while writing leaves it truncated, with
		// no copy kept.
		try( ZipOutputStream zip = new ZipOutputStream( new FileOutputStream( task ) ) )
		{
			// The rewritten archive always holds this single entry, whatever the original entry
			// was named.
			zip.putNextEntry( new ZipEntry( "project.xml" ) );
			ProjectXml.write( doc, new BufferedWriter( (new OutputStreamWriter( zip, StandardCharsets.UTF_8 )) ) );
		}
	}
}
