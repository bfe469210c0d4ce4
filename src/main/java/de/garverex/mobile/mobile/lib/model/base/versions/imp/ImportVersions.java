/*
 * Lists the three known import format versions in ascending order in a static list that
 * Import.DEFINITION passes on; their last values 1000, 2000 and 2001 match the converters' version
 * numbers.
 */
package de.garverex.mobile.mobile.lib.model.base.versions.imp;

import de.garverex.mobile.mobile.lib.model.base.MobileAppVersion;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class ImportVersions
{
	private ImportVersions()
	{
	}

	public static final List<MobileAppVersion> VERSIONS = new ArrayList<MobileAppVersion>();

	static
	{
		VERSIONS.add(new MobileAppVersion(1112, 0, 1000));
		VERSIONS.add(new MobileAppVersion(1222, 0, 2000));
		VERSIONS.add(new MobileAppVersion(1231, 0, 2001));
	}
}
