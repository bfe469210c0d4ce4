/*
 * Holds one app release as a main and a sub number, plus the file version tied to that release,
 * and compares its main/sub pair with a given pair. Main numbers are compared first, and sub
 * numbers only break ties.
 */
package de.garverex.mobile.mobile.lib.model.base;

public class MobileAppVersion {

	private final int mobileapp_main;
	private final int mobileapp_file;
	private final int mobileapp_sub;

	/**
	 * Arguments run main, sub, file, which is not the field order.
	 */
	public MobileAppVersion(final int nMain, final int nSub, final int nFile) {
		mobileapp_main = nMain;
		mobileapp_sub = nSub;
		mobileapp_file = nFile;
	}

	public int getFileVersion() {
		return mobileapp_file;
	}

	public int getMainVersion() {
		return mobileapp_main;
	}

	public int getSubVersion() {
		return mobileapp_sub;
	}

	public boolean isEqual(final int mobileapp_main, final int mobileapp_sub) {
		return this.mobileapp_main == mobileapp_main
				&& this.mobileapp_sub == mobileapp_sub;
	}

	/**
	 * True when this pair is below the given one, for example (1,9) against (2,0); an equal pair
	 * gives false here and in isOlder.
	 */
	public boolean isNewer(final int mobileapp_main, final int mobileapp_sub) {
		if (this.mobileapp_main < mobileapp_main) {
			return true;
		} else if (this.mobileapp_main == mobileapp_main
				&& this.mobileapp_sub < mobileapp_sub) {
			return true;
		}
		return false;
	}

	public boolean isOlder(final int mobileapp_main, final int mobileapp_sub) {
		if (this.mobileapp_main > mobileapp_main) {
			return true;
		} else if (this.mobileapp_main == mobileapp_main
				&& this.mobileapp_sub > mobileapp_sub) {
			return true;
		}
		return false;
	}
}
