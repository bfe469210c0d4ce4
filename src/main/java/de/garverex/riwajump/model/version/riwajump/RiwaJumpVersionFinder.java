package de.garverex.riwajump.model.version.riwajump;

import java.util.ArrayList;
import java.util.List;

public class RiwaJumpVersionFinder
{
	/**
	 * Must stay in ascending main/sub order, because the lookup stops at the first entry later
	 * than the requested version.
	 */
	private final static List<RiwaJumpVersion> lstVersions = new ArrayList<>( );
	static
	{
		lstVersions.add( new RiwaJumpVersion( 2007, 0, 11 ) );
		lstVersions.add( new RiwaJumpVersion( 2008, 0, 11 ) );
		lstVersions.add( new RiwaJumpVersion( 2011, 0, 14 ) );
		lstVersions.add( new RiwaJumpVersion( 2101, 0, 15 ) );
		lstVersions.add( new RiwaJumpVersion( 2200, 0, 16 ) );
		lstVersions.add( new RiwaJumpVersion( 2300, 0, 17 ) );
		lstVersions.add( new RiwaJumpVersion( 2500, 0, 18 ) );
		lstVersions.add( new RiwaJumpVersion( 2700, 0, 19 ) );
		lstVersions.add( new RiwaJumpVersion( 2800, 0, 20 ) );
	}

	private RiwaJumpVersionFinder( )
	{
		// this is a utility
	}

	/**
	 * Finds the project file version for a given RiwaJump version: the project version of the
	 * newest listed RiwaJump version that is not newer than the given one, <code>-1</code> if there is none.
	 */
	public final static int getProjectVersion4RiwaJumpVersion( int riwajumpVersion, int riwajumpSubVersion )
	{
		int projVersion = -1;

		// find the newest listed version not newer than the given one
		for( RiwaJumpVersion converterVersion : lstVersions )
		{
			// Entries past the requested version end the search. For (2010, 0) the 2011 entry
			// stops it after 2008 set 11.
			if( converterVersion.isOlder( riwajumpVersion, riwajumpSubVersion ) )
				break;
			projVersion = converterVersion.getProjectVersion( );
			if( converterVersion.isEqual( riwajumpVersion, riwajumpSubVersion ) )
				break;
		}
		return projVersion;
	}
}
