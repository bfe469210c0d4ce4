/*
 * Describes one photo queued for export: its table, its photo export entity, the local and server
 * feature IDs, and the original attribute file name. The client and server file names are built on
 * each call through PhotoCache.buildFileName from the table, the entity's attribute file name, the
 * relevant FID and the suffix, so a later setSuffix call changes both names.
 */
package de.garverex.android.exchange.export;

import app.util.PhotoCache;

import de.garverex.mobile.mobile.lib.model.base.models.exp.PhotoExportEntity;

public class PhotoExportItem {

	private final PhotoExportEntity photoExportEntity;
	private final String tableName;
	private final String clientFid;
	private final String serverFid;
	private final boolean renameFile;
	private final String featAttPhotofileName;
	/**
	 * Used until setSuffix is called; addPhotos2Move in PhotoExportManager always calls it with
	 * the photo's own extension.
	 */
	private String suffix = ".jpg";

	public PhotoExportItem(String tableName, PhotoExportEntity photoExportEntity, String clientFid, String serverFid, boolean renameFile, String featAttPhotofileName) {
		this.tableName = tableName;
		this.photoExportEntity = photoExportEntity;
		this.clientFid = clientFid;
		this.serverFid = serverFid;
		this.renameFile = renameFile;
		this.featAttPhotofileName = featAttPhotofileName;
	}

	/**
	 * The short form turns renaming on and leaves the attribute file name null.
	 */
	public PhotoExportItem(String tableName, PhotoExportEntity photoExportEntity, String clientFid, String serverFid) {
		this(tableName, photoExportEntity, clientFid, serverFid, true, null);
	}

	public String getClientFid() {
		return clientFid;
	}

	public String getClientFilename() {
		return PhotoCache.buildFileName(tableName, photoExportEntity.getAttFilename(), clientFid, suffix);
	}

	public String getFeatAttPhotofileName() {
		return featAttPhotofileName;
	}

	public PhotoExportEntity getPhotoExportEntity() {
		return photoExportEntity;
	}

	public String getServerFid() {
		return serverFid;
	}

	/**
	 * Without renaming, the server name is the client name, so the file keeps its local FID in its
	 * name.
	 */
	public String getServerFilename() {
		return renameFile ? PhotoCache.buildFileName(tableName, photoExportEntity.getAttFilename(), serverFid, suffix) : getClientFilename();
	}

	public String getSuffix() {
		return suffix;
	}

	public String getTableName() {
		return tableName;
	}

	public boolean renameFile() {
		return renameFile;
	}

	public void setSuffix(String suffix) {
		// A missing dot is added, so "png" becomes ".png"; an empty string becomes ".".
		this.suffix = suffix.startsWith(".") ? suffix : "." + suffix;
	}

}
