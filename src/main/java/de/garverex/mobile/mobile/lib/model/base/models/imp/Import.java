/*
 * Holds one import definition as read and written by XStream under the element name import: global
 * flags, raw SQL statements and the list of tables. DEFINITION ties the format to its version list
 * and converter chain, so older XML is brought up to the current layout before these fields are
 * filled. getTables hands out the tables sorted by their order value.
 */
package de.garverex.mobile.mobile.lib.model.base.models.imp;

import app.model.ObservableBean;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.mobile.mobile.lib.model.base.MobileAppVersionFinder;
import de.garverex.mobile.mobile.lib.model.base.converters.imp.ImportUpdater;
import de.garverex.mobile.mobile.lib.model.base.versions.imp.ImportVersions;

import java.util.Collections;
import java.util.List;

@XStreamAlias(value = "import")
public class Import extends ObservableBean
{
	
	/**
	 * The 2001 here equals the newest entry in ImportVersions and the target version of
	 * VConv_Imp_V2000_V2001.
	 */
	public static final MobileAppVersionFinder DEFINITION =
		new MobileAppVersionFinder("mimp", 2001,ImportVersions.VERSIONS, ImportUpdater.CONVERTERS);
	
	private boolean importAll;
	private boolean isCascadingDeletionEnabled;
	
	/**
	 * The cascading-deletion and user-defined-field flags have no setters here; XStream writes
	 * fields directly when reading.
	 */
	private boolean isUdfEnabled;
	
	@Deprecated
	@XStreamAlias(value = "modulekey")
	private int moduleKey;

	private String[] sqlStatements;

	private List<Table> tables;

	private int version;
	
	@Deprecated
	public int getModuleKey()
	{
		return moduleKey;
	}

	/**
	 * @return the sql
	 */
	public String[] getSqlStatements()
	{
		return sqlStatements;
	}

	/**
	 * @return the tables
	 */
	public List<Table> getTables()
	{
		// Sorts the stored list in place, ascending by Table.getOrder, so the field itself is
		// reordered on every call; a null list is returned as is.
		if (tables != null)
		{
			Collections.sort(tables);
		}
		return tables;
	}

	/**
	 * @return the version
	 */
	public int getVersion()
	{
		return version;
	}

	/**
	 * @return the isCascadingDeletionEnabled
	 */
	public boolean isCascadingDeletionEnabled()
	{
		return isCascadingDeletionEnabled;
	}

	/**
	 * @return the importAll
	 */
	public boolean isImportAll()
	{
		return importAll;
	}

	public boolean isUserDefinedFieldsEnabled()
	{
		return isUdfEnabled;
	}

	/**
	 * @param importAll
	 *            the importAll to set
	 */
	public void setImportAll(boolean importAll)
	{
		this.importAll = importAll;
	}
	
	@Deprecated
	public void setModuleKey(int moduleKey)
	{
		this.moduleKey = moduleKey;
	}

	/**
	 * @param sql
	 *            the sql to set
	 */
	public void setSqlStatements(String[] sql)
	{
		this.sqlStatements = sql;
	}

	/**
	 * @param tables
	 *            the tables to set
	 */
	public void setTables(List<Table> tables)
	{
		this.tables = tables;
	}

	/**
	 * @param version
	 *            the version to set
	 */
	public void setVersion(int version)
	{
		this.version = version;
	}

}
