/*
 * Holds one RiwaJump release as main and sub version numbers, plus the project file version it
 * maps to. It compares the release with a given main and sub pair, ordering by main number first
 * and by sub number only when the main numbers match.
 */
package de.garverex.riwajump.model.version.riwajump;

/**
 * combination of main an sub version number : for example 2800.1 -- >
 * main-version  = 2800
 * sub-version = 1
 */
public class RiwaJumpVersion
{
	private final int riwajump_main;
	private final int riwajump_sub;
	private final int riwajump_project;

	public RiwaJumpVersion( int riwajump_main, int riwajump_sub, int riwajump_project )
	{
		this.riwajump_main = riwajump_main;
		this.riwajump_sub = riwajump_sub;
		this.riwajump_project = riwajump_project;
	}

	public int getMainVersion( )
	{
		return riwajump_main;
	}

	public int getProjectVersion( )
	{
		return riwajump_project;
	}

	public int getSubVersion( )
	{
		return riwajump_sub;
	}

	public boolean isEqual( int main, int sub )
	{
		return (riwajump_main == main) && (riwajump_sub == sub);
	}

	public boolean isNewer( int main, int sub )
	{
		// True when the given pair is later than this one. For example, with this release at
		// 2800.0, the pair 2800.1 gives true and 2700.5 gives false.
		if( riwajump_main < main )
			return true;
		if( riwajump_main == main && riwajump_sub < sub )
			return true;
		return false;
	}

	public boolean isOlder( int main, int sub )
	{
		if( riwajump_main > main )
			return true;
		if( riwajump_main == main && riwajump_sub > sub )
			return true;
		return false;
	}
}
