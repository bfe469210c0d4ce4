/*
 * Carries the user-defined-field settings of one dialog as read by XStream: the dialog id, a
 * maximum count per field group and the target table; Table.addUserDefinedFields turns these
 * counts into generated columns.
 */
package de.garverex.mobile.mobile.lib.model.base.models.imp;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias(value = "user_defined_element")
@Deprecated
public class UserDefinedElement
{

	/**
	 * Filled with group prefix, dialog id and a running number; the five group constants below are
	 * the prefixes Table uses. UDF_NAME_START takes only the first two.
	 */
	public static final String UDF_NAME_BASE = "udf_%s_%d_%d";
	public static final String UDF_NAME_BASE_CHK = "chk";
	public static final String UDF_NAME_BASE_DATE = "date";
	public static final String UDF_NAME_BASE_LIST = "list";
	public static final String UDF_NAME_BASE_NUM = "num";
	public static final String UDF_NAME_BASE_TEXT = "text";
	public static final String UDF_NAME_START = "udf_%s_%d";
	/**
	 * Boxed Integers stay null when the element is missing from the XML.
	 */
	@XStreamAlias(value = "udf_dialog_id")
	private Integer dialogId;

	@XStreamAlias(value = "max_chk_fields")
	private Integer maxChkFields;

	@XStreamAlias(value = "max_date_fields")
	private Integer maxDateFields;

	@XStreamAlias(value = "max_list_fields")
	private Integer maxListFields;

	@XStreamAlias(value = "max_num_fields")
	private Integer maxNumFields;

	@XStreamAlias(value = "max_text_fields")
	private Integer maxTextFields;

	@XStreamAlias(value = "structurekey")
	private Integer structureKey;

	@XStreamAlias(value = "target_table")
	private String targetTable;

	public Integer getDialogId()
	{
		return dialogId;
	}

	public Integer getMaxChkFields()
	{
		return maxChkFields;
	}

	public Integer getMaxDateFields()
	{
		return maxDateFields;
	}

	public Integer getMaxListFields()
	{
		return maxListFields;
	}

	public Integer getMaxNumFields()
	{
		return maxNumFields;
	}

	public Integer getMaxTextFields()
	{
		return maxTextFields;
	}

	public Integer getStructureKey()
	{
		return structureKey;
	}

	public String getTargetTable()
	{
		return targetTable;
	}
}
