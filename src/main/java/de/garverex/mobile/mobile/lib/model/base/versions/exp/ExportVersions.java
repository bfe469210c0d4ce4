/*
 * Lists the known export format versions in a static list filled once at class load; the private
 * constructor keeps the class from being instantiated.
 */
package de.garverex.mobile.mobile.lib.model.base.versions.exp;

import de.garverex.mobile.mobile.lib.model.base.MobileAppVersion;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class ExportVersions
{
	private ExportVersions()
	{
	}

	public static final List<MobileAppVersion> VERSIONS = new ArrayList<MobileAppVersion>();

	static
	{
		VERSIONS.add(new MobileAppVersion(1112, 0, 1000));
	}
}
