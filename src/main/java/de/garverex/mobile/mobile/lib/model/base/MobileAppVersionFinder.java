/*
 * Bundles a model file type's extension, current file version, release list and converter array,
 * and maps an app release to the file version it uses.
 */
package de.garverex.mobile.mobile.lib.model.base;

import java.util.Collections;
import java.util.List;

public class MobileAppVersionFinder {
	private final String fileExtension;
	private final int currentVersion;
	private final List<MobileAppVersion> lstVersions;
	private final VersionConverter[] converters;

	public MobileAppVersionFinder(final String fileExtension,
			final int currentVersion,
			final List<MobileAppVersion> lstVersions,
			final VersionConverter[] converters) {
		this.fileExtension = fileExtension;
		this.currentVersion = currentVersion;
		this.lstVersions = lstVersions;
		this.converters = converters;
	}

	public VersionConverter[] getConverters() {
		return converters;
	}

	public int getCurrentVersion() {
		return currentVersion;
	}

	public String getFileExtension() {
		return fileExtension;
	}

	/**
	 * Walks the list in stored order and keeps each entry's file version until an entry's pair
	 * exceeds the request or matches it exactly. With ascending entries (1,0)->10 and (2,0)->20, a
	 * request for (1,5) gives 10 and (2,0) gives 20, while (0,9) or an empty list gives -1.
	 */
	public int getFileVersion4MobileAppVersion(final int mobileapp_main,
			final int mobileapp_sub) {
		int nLastFoundFileVersion = -1;
		for (final MobileAppVersion version : this.lstVersions) {
			if (version.isOlder(mobileapp_main, mobileapp_sub)) {
				break;
			}
			nLastFoundFileVersion = version.getFileVersion();
			if (version.isEqual(mobileapp_main, mobileapp_sub)) {
				break;
			}
		}
		return nLastFoundFileVersion;
	}

	public List<MobileAppVersion> getVersions() {
		return Collections.unmodifiableList(lstVersions);
	}
}
