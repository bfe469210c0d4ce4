/*
 * Describes one table of an import: its columns, indexes, primary key, link to a parent table and
 * load flags, and sorts among its siblings by the order field. addUserDefinedFields extends the
 * column array with generated user-defined-field columns sized by a UserDefinedElement.
 */
package de.garverex.mobile.mobile.lib.model.base.models.imp;

import app.model.ObservableBean;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@XStreamAlias(value = "table")
public class Table extends ObservableBean implements Comparable<Table>
{
	private boolean cacheIds;
	private Column[] columns;
	private String filter;
	private int idUdfDialog;
	private Index[] indexes;
	private boolean loadAll;
	private String name;
	private int order;
	private String parentFkColumn;
	private String parentTableName;
	private String pkColumn;
	@Deprecated
	private Integer structurekey;

	@Override
	public int compareTo(Table another)
	{
		// Ascending by order: a table with order 1 sorts before one with order 3, since 1 - 3 is
		// negative.
		return order - another.getOrder();
	}

	/**
	 * Requires the column array and all five max counts of the dialog to be non-null, as
	 * Arrays.asList and the Integer unboxing in the loop need values.
	 */
	public void addUserDefinedFields(UserDefinedElement userDefinedFieldsDialog)
	{
		List<Column> userDefinedFields = new ArrayList<Column>();

		// Maps each field-group prefix to its column count and Java type; HashMap iteration order
		// is unspecified, so the groups are appended in no fixed order, while numbering within a
		// group always runs from 1 upward.
		Map<String, Object[]> columnCountMapping = new HashMap<String, Object[]>()
		{
			{
				put("num", new Object[] { userDefinedFieldsDialog.getMaxNumFields(), Double.class });
				put("list", new Object[] { userDefinedFieldsDialog.getMaxListFields(), String.class });
				put("date", new Object[] { userDefinedFieldsDialog.getMaxDateFields(), Date.class });
				put("chk", new Object[] { userDefinedFieldsDialog.getMaxChkFields(), Byte.class });
				put("text", new Object[] { userDefinedFieldsDialog.getMaxTextFields(), String.class });
			}
		};

		for (Map.Entry<String, Object[]> entry : columnCountMapping.entrySet())
		{
			for (int i = 1; i <= (Integer) entry.getValue()[0]; i++)
			{
				// With dialog id 7 and getMaxNumFields of 2 this yields udf_num_7_1 and
				// udf_num_7_2, both typed Double; Locale.GERMAN fixes number formatting so the
				// default locale cannot change the names. A count of 0 adds no column for that
				// group.
				userDefinedFields.add(new Column(String.format(Locale.GERMAN, UserDefinedElement.UDF_NAME_BASE, entry.getKey(), userDefinedFieldsDialog.getDialogId(), i),
						(Class<?>) entry.getValue()[1]));
			}
		}

		// Copies into a mutable list before appending, since Arrays.asList has a fixed size; the
		// result replaces the array, keeping the existing columns first.
		List<Column> columns = new ArrayList<Column>(Arrays.asList(getColumns()));
		columns.addAll(userDefinedFields);
		Column[] toArray = columns.toArray(new Column[columns.size()]);
		setColumns(toArray);
	}

	public Column[] getColumns()
	{
		return columns;
	}

	public String getFilter()
	{
		return filter;
	}

	public int getIdUserDefinedFieldsDialog()
	{
		return idUdfDialog;
	}

	public Index[] getIndexes()
	{
		return indexes;
	}

	/**
	 * @return name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @return the order used to sort tables
	 */
	public int getOrder()
	{
		return order;
	}

	/**
	 * @return the parentFkColumn
	 */
	public String getParentFkColumn()
	{
		return parentFkColumn;
	}

	/**
	 * @return the parentTableName
	 */
	public String getParentTableName()
	{
		return parentTableName;
	}

	public String getPkColumn()
	{
		return pkColumn;
	}

	@Deprecated
	public Integer getStructurekey()
	{
		return structurekey;
	}

	/**
	 * @return the cacheIds
	 */
	public boolean isCacheIds()
	{
		return cacheIds;
	}

	/**
	 * @return isLoadAll
	 */
	public boolean isLoadAll()
	{
		return loadAll;
	}

	/**
	 * @param columns
	 *            the columns to set
	 */
	public void setColumns(Column[] columns)
	{
		this.columns = columns;
	}

	public void setFilter(String filter)
	{
		this.filter = filter;
	}

	/**
	 * @param idUdfDialog
	 *            the idUserDefinedFieldsDialog to set
	 */
	public void setIdUserDefinedFieldsDialog(int idUdfDialog)
	{
		this.idUdfDialog = idUdfDialog;
	}

	/**
	 * Writes the same field as setIndexes.
	 */
	public void setIndex(Index[] index)
	{
		this.indexes = index;
	}

	public void setIndexes(Index[] indexes)
	{
		this.indexes = indexes;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @param order
	 *            the order to set
	 */
	public void setOrder(int order)
	{
		this.order = order;
	}

	/**
	 * @param parentFkColumn
	 *            the parentFkColumn to set
	 */
	public void setParentFkColumn(String parentFkColumn)
	{
		this.parentFkColumn = parentFkColumn;
	}

	/**
	 * @param parentTableName
	 *            the parentTableName to set
	 */
	public void setParentTableName(String parentTableName)
	{
		this.parentTableName = parentTableName;
	}

	public void setPkColumn(String pkColumn)
	{
		this.pkColumn = pkColumn;
	}

	@Deprecated
	public void setStructurekey(Integer structurekey)
	{
		this.structurekey = structurekey;
	}

}
