package app.util;

import kotlin.jvm.internal.Intrinsics;

/**
 * An immutable set of column keys used for the file metadata rows. Because the maps are keyed by
 * these names, two headers holding the same string would overwrite each other.
 */
public final class FileMetadataHeaders {
	private final String filename;
	private final String dateCreated;
	private final String dateModified;
	private final String dateReferencing;

	public FileMetadataHeaders(String filename, String dateCreated, String dateModified, String dateReferencing) {
		// All four values are checked for null, so hashCode can call hashCode on each field
		// without its own null checks.
		Intrinsics.checkNotNullParameter(filename, "filename");
		Intrinsics.checkNotNullParameter(dateCreated, "dateCreated");
		Intrinsics.checkNotNullParameter(dateModified, "dateModified");
		Intrinsics.checkNotNullParameter(dateReferencing, "dateReferencing");

		this.filename = filename;
		this.dateCreated = dateCreated;
		this.dateModified = dateModified;
		this.dateReferencing = dateReferencing;
	}

	public final String getDateCreated() {
		return this.dateCreated;
	}

	public final String getDateModified() {
		return this.dateModified;
	}

	public final String getDateReferencing() {
		return this.dateReferencing;
	}

	public final String getFilename() {
		return this.filename;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		} else if (!(other instanceof FileMetadataHeaders)) {
			return false;
		} else {
			FileMetadataHeaders that = (FileMetadataHeaders) other;
			if (!Intrinsics.areEqual(this.filename, that.filename)) {
				return false;
			} else if (!Intrinsics.areEqual(this.dateCreated, that.dateCreated)) {
				return false;
			} else if (!Intrinsics.areEqual(this.dateModified, that.dateModified)) {
				return false;
			} else {
				return Intrinsics.areEqual(this.dateReferencing, that.dateReferencing);
			}
		}
	}

	@Override
	public int hashCode() {
		// Uses the usual 31-multiplier field chain, in the same field order as equals.
		return (((this.filename.hashCode() * 31 + this.dateCreated.hashCode()) * 31 + this.dateModified.hashCode()) * 31) + this.dateReferencing.hashCode();
	}

	@Override
	public String toString() {
		return "FileMetadataHeaders(filename=" + this.filename + ", dateCreated=" + this.dateCreated + ", dateModified=" + this.dateModified + ", dateReferencing=" + this.dateReferencing + ")";
	}
}
