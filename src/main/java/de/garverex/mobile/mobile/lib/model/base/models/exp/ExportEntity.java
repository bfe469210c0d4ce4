/*
 * Describes one table to export: its columns, the columns to skip, the export type, its parent
 * link, nested child entities and photo columns. Field aliases fix the XML element names, and
 * extendedParentTables is written as nested parentTable entries by BaseXStreamUtil's export setup.
 * The filename columns of the photo entities join the default bookkeeping columns in the ignore
 * list.
 */
package de.garverex.mobile.mobile.lib.model.base.models.exp;

import app.model.ObservableBean;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@XStreamAlias("exportEntity")
public class ExportEntity extends ObservableBean {

	public final static String COL_EXTERNAL_ID = "_extid";
	public final static String COL_DATE_MODIFIED = "_modified";
	public final static String COL_DATE_DELETED = "_deleted";

	/**
	 * Insert is 2, update 1 and delete 3; toString labels only these three, so EXPORT_TYPE_ANY
	 * prints as unknown.
	 */
	public static final int EXPORT_TYPE_INSERT = 2;
	public static final int EXPORT_TYPE_UPDATE = 1;
	public static final int EXPORT_TYPE_DELETE = 3;
	public static final int EXPORT_TYPE_ANY = -1;

	public static final String COL_ID = "_id";

	/**
	 * These names are part of getExportTableAtts2Ignore whatever the entity itself configures.
	 */
	public static final String[] IGNORE_ATTS_DEFAULT = new String[] {
			ExportEntity.COL_ID,
			ExportEntity.COL_EXTERNAL_ID,
			ExportEntity.COL_DATE_MODIFIED,
			ExportEntity.COL_DATE_DELETED
	};

	/**
	 * Starts empty and is changed only through addChildEntity and removeChildEntity; the getters
	 * still guard against null.
	 */
	private final List<ExportEntity> childEntities = new ArrayList<ExportEntity>();

	@XStreamAlias("name")
	private final String entityName;

	@XStreamAlias("checkChanges")
	private final boolean checkForChangesOnServer;

	/**
	 * additional parent tables of this entity
	 */
	private Map<String, String> extendedParentTables;

	@XStreamAlias("table")
	private final String exportTable;

	@XStreamAlias("filter")
	private String exportFilter = null;

	@XStreamAlias("atts")
	private String[] exportTableAtts;

	@XStreamAlias("atts2Ignore")
	private String[] exportTableAtts2Ignore;

	@XStreamAlias("type")
	private int exportType;

	private List<PhotoExportEntity> photoEntities = null;

	@XStreamAlias("parentName")
	private String parentExportTable;

	@XStreamAlias("parentFK")
	private String parentTableFkAtt;

	private String exportTablePkSequence = null;

	public ExportEntity(final String entityName, final String exportTable,
			final String[] exportTableAtts, final String[] exportTableAtts2Ignore,
			final String parentExportTable, final String parentTableFkAtt,
			int exportType, final boolean checkForChangesOnServer) {
		// Delegates with no extended parent tables, so getExtendedParentTables returns null for
		// entities built this way.
		this(entityName, exportTable, exportTableAtts, exportTableAtts2Ignore,
				parentExportTable, parentTableFkAtt, exportType, checkForChangesOnServer,
				null);
	}

	/**
	 * Filter, photo entities and PK sequence stay unset here and are filled only through setters
	 * or addPhotoEntity.
	 */
	public ExportEntity(final String entityName, final String exportTable,
			final String[] exportTableAtts, final String[] exportTableAtts2Ignore,
			final String parentExportTable, final String sParentFK, int exportType,
			final boolean checkForChangesOnServer,
			final Map<String, String> extendedParentTables) {
		super();
		this.entityName = entityName;
		this.exportTable = exportTable;
		this.exportTableAtts = exportTableAtts;
		this.exportTableAtts2Ignore = exportTableAtts2Ignore;
		this.parentExportTable = parentExportTable;
		this.parentTableFkAtt = sParentFK;
		this.checkForChangesOnServer = checkForChangesOnServer;
		this.exportType = exportType;
		this.extendedParentTables = extendedParentTables;
	}

	public void addChildEntity(final ExportEntity child) {
		// A child must name the FK column that links it to this entity; a null, empty or
		// whitespace-only value is rejected before the child is stored.
		if (child.getParentTableFkAtt() == null || child.getParentTableFkAtt().isBlank()) {
			throw new IllegalArgumentException("Child entity has to have a valid foreign key attribute");
		}
		this.childEntities.add(child);
	}

	public void addPhotoEntity(final PhotoExportEntity photoEntity) {
		// The list is created lazily, so null means no photo entity was ever added or set.
		if (this.photoEntities == null) {
			this.photoEntities = new ArrayList<PhotoExportEntity>();
		}
		this.photoEntities.add(photoEntity);
	}

	public List<ExportEntity> getChildEntities() {
		// Returns a read-only view that still reflects later adds and removes, so callers change
		// children only through the add and remove methods.
		return this.childEntities != null ? Collections.unmodifiableList(this.childEntities) : Collections
				.<ExportEntity> emptyList();
	}

	public String getEntityName() {
		return this.entityName;
	}

	public String getExportFilter() {
		return this.exportFilter;
	}

	public String getExportTable() {
		return this.exportTable;
	}

	public String[] getExportTableAtts() {
		return this.exportTableAtts;
	}

	public String[] getExportTableAtts2Ignore() {
		// A HashSet merges the three sources and drops duplicates, so the order is not kept. For
		// example, atts2Ignore {"geom","_id"} plus one photo column "pic" gives six names with
		// "_id" once.
		final Set<String> setIgnore = new HashSet<String>();
		setIgnore.addAll(Arrays.asList(ExportEntity.IGNORE_ATTS_DEFAULT));
		if (this.exportTableAtts2Ignore != null) {
			setIgnore.addAll(Arrays.asList(this.exportTableAtts2Ignore));
		}
		if (this.photoEntities != null) {
			setIgnore.addAll(Arrays.asList(getPhotoAtts()));
		}
		return setIgnore.toArray(new String[setIgnore.size()]);
	}

	public String getExportTablePkSequence() {
		return this.exportTablePkSequence;
	}

	public int getExportType() {
		return this.exportType;
	}

	/**
	 * @return <code>key</code> = parent table name<br>
	 *         <code>value</code> = foreign key attribute
	 */
	public Map<String, String> getExtendedParentTables() {
		return this.extendedParentTables;
	}

	public String getParentExportTable() {
		return this.parentExportTable;
	}

	public String getParentTableFkAtt() {
		return this.parentTableFkAtt;
	}

	/**
	 * Gives one filename column per photo entity, in list order. It is null when none were ever
	 * set, and an empty array after setPhotoEntities with an empty list.
	 */
	public String[] getPhotoAtts() {
		if (this.photoEntities == null) {
			return null;
		}
		final String[] photoAtts = new String[this.photoEntities.size()];
		for (int i = 0; i < photoAtts.length; i++) {
			photoAtts[i] = this.photoEntities.get(i).getAttFilename();
		}
		return photoAtts;
	}

	public List<PhotoExportEntity> getPhotoEntities() {
		if (this.photoEntities == null) {
			return null;
		}
		// Returns a copy, so changing it does not touch this entity.
		return new ArrayList<PhotoExportEntity>(this.photoEntities);
	}

	public boolean hasChildEntities() {
		return this.childEntities != null && this.childEntities.isEmpty() == false;
	}

	public boolean isCheckForChangesOnServer() {
		return this.checkForChangesOnServer;
	}

	public boolean removeChildEntity(final ExportEntity child) {
		// Relies on List.remove and so on equals; returns false when the child is not present.
		return this.childEntities.remove(child);
	}

	public void setExportFilter(final String exportFilter) {
		this.exportFilter = exportFilter;
	}

	public void setExportTableAtts(final String[] atts) {
		this.exportTableAtts = atts;
	}

	public void setExportTableAtts2Ignore(final String[] exportTableAtts2Ignore) {
		this.exportTableAtts2Ignore = exportTableAtts2Ignore;
	}

	public void setExportTablePkSequence(final String exportTablePkSequence) {
		this.exportTablePkSequence = exportTablePkSequence;
	}

	public void setExportType(final int exportType) {
		this.exportType = exportType;
	}

	public void setExtendedParentTables(final Map<String, String> extendedParentTables) {
		this.extendedParentTables = extendedParentTables;
	}

	public void setParentExportTable(final String parentExportTable) {
		this.parentExportTable = parentExportTable;
	}

	public void setParentTableFkAtt(final String parentTableFkAtt) {
		this.parentTableFkAtt = parentTableFkAtt;
	}

	public void setPhotoEntities(final List<PhotoExportEntity> photoAttributes) {
		if (photoAttributes == null) {
			this.photoEntities = null;
			return;
		}
		// Copies the list, so later changes to the caller's list are not seen; null clears all
		// photo entities.
		this.photoEntities = new ArrayList<PhotoExportEntity>(photoAttributes);
	}

	@Override
	public String toString() {
		// For example, entity "Trees" on table "tree" with type 2 gives "Trees , Table: 'tree',
		// FEATURE_INSERT"; any other type value keeps "unknown".
		String sExportType = "unknown";
		switch (this.exportType) {
			case EXPORT_TYPE_INSERT:
				sExportType = "FEATURE_INSERT";
				break;
			case EXPORT_TYPE_UPDATE:
				sExportType = "FEATURE_UPDATE";
				break;
			case EXPORT_TYPE_DELETE:
				sExportType = "FEATURE_DELETE";
				break;
		}
		return String.format("%s , Table: '%s', %s", this.entityName, this.exportTable,
				sExportType);
	}
}
