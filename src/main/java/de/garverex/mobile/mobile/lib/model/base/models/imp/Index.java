package de.garverex.mobile.mobile.lib.model.base.models.imp;

import app.model.ObservableBean;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Read from the "index" element. The 1000 to 2000 converter renames idxname to name and atts to
 * columnNames.
 */
@XStreamAlias(value = ("index"))
public class Index extends ObservableBean
{
	private String name;

	private String[] columnNames;

	/**
	 * @return the columnNames
	 */
	public String[] getColumnNames()
	{
		return columnNames;
	}

	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @param columns
	 *            the columnNames to set
	 */
	public void setColumnsNames(String[] columns)
	{
		// The setter name differs from the field, but XML binds the field name columnNames.
		this.columnNames = columns;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}
}
