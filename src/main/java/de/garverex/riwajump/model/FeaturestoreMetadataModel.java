/*
 * Holds the settings for one feature-store layer: the datastore and datatypes used for viewing and
 * editing, the visible and editable attributes, key, order, orientation and text attribute names,
 * two coordinate transformation strings, and flags for inserting, deleting and restricting
 * geometry types. Most setters store the value and then call fireModelChanged with the field name
 * as property name, which reaches listeners only once an intelligence exists for this model. The
 * XStreamAlias annotations fix the short XML element names XStream writes and reads. Cloning is
 * shallow, so the arrays are shared with the copy.
 */
package de.garverex.riwajump.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

/**
 * Entity class
 *
 */
@XStreamAlias("fmd")
public class FeaturestoreMetadataModel extends JumpModel implements Serializable
{
	/**
	 * Java serialization version; changing it makes previously serialized instances fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * The alias, not the field name, is the element XStream writes and reads, so the field can be
	 * renamed freely but changing an alias stops XStream from matching XML written under the old
	 * name.
	 */
	@XStreamAlias("name")
	private String strName										= "";
	@XStreamAlias("dsname")
	private String strDatastoreName						= "";				// name of the used datastore inside the layer
	@XStreamAlias("dtname")
	private String strDatatypeName						= "";				// name of the used datatype inside the layer
	/**
	 * Stays null until set, so callers of getArrAttributes must handle null as well as an empty
	 * array; the same holds for the edit attributes and the geometry types.
	 */
	@XStreamAlias("atts")
	private String[] arrAttributes							= null;				// names of the attributes of the datatype that should be visible
	@XStreamAlias("editInOtherDatatype")
	private boolean bolEditInOtherDatatype				= false;
	@XStreamAlias("key_att")
	private String strKeyAtt									= null;
	@XStreamAlias("key_att_edit")
	private String strKeyAttEdit 							= null;
	@XStreamAlias("key_att_view")
	private String strKeyAttView							= null;
	@XStreamAlias("dtname_edit")
	private String strDatatypeNameEdit					= "";			// name of the used datatype inside the layer for editing
	@XStreamAlias("atts_edit")
	private String[] arrAttributesEdit					= null;				// names of the attributes used for editing features
	@XStreamAlias("filter")
	private String strFilterText							= "";	
	/**
	 * Both CRS fields start with the same string, so a new model has identical source and target
	 * values until one of the setters changes them.
	 */
	@XStreamAlias("crsFrom")
	private String strCRSFrom 								= "xy";		// crs transformation of not-editable features
	@XStreamAlias("crsTo")
	private String strCRSTo 									= "xy";		// crs transformation of editable features
	/**
	 * Both permissions default to true, so a new model allows inserting and deleting until they
	 * are switched off.
	 */
	@XStreamAlias("insertAllowed")
	private boolean	insertAllowed									 = true;		// allow creating new datatypes
	@XStreamAlias("deleteAllowed")
	private boolean	deleteAllowed									 = true;		// allow deleting datatypes
	@XStreamAlias("restrictGeomType")
	private boolean bolRestrictGeomType					= false;
	@XStreamAlias("geomTypes")
	private Class<?>[] arrGeomTypes							= null;
	@XStreamAlias("oriTrans")
	private String strOriTrans								= null;				// from a database given type we would like to get a double
	@XStreamAlias("oriAtt")
	private String strOriAtt									= null;			// attribute name for the attribute which holds the orientation information
	@XStreamAlias("useText")
	private boolean bolUseText									= false;
	@XStreamAlias("textAtt")
	private String strTextAtt									= null;						// attribute name for the attribute which holds the text information
	@XStreamAlias("textOriAtt")
	private String strTextOriAtt								= null;				// attribute name for the attribute which holds the orientation information for the text
	@XStreamAlias("textHeightAtt")
	private String strTextHeightAtt							= null;			// attribute name for the attribute which holds the height information for the text
	@XStreamAlias("textDXAtt")
	private String strTextDXAtt										= null;					// attribute name for the attribute which holds the DX information for the text
	@XStreamAlias("textDYAtt")
	private String strTextDYAtt										= null;					// attribute name for the attribute which holds the DY information for the text
	@XStreamAlias("textTransInOri")
	private boolean textTransInOri 							= false;
	/**
	 * Has no XStreamAlias, so XStream uses the field name itself as the element name.
	 */
	private boolean allowGraphicDrafts 					= false;	// allow to create drafts in graphical format that should be saved automatically
	@XStreamAlias("order_att")
	private String strOrderAtt									= null;		// used for annotation groups

	/**
	 * Delegates to JumpModel.clone, which copies every field by reference and clears the copy's
	 * intelligence, so the arrays are shared with the original and the copy fires no events until
	 * it gets its own intelligence. Because JumpModel is extended raw, the inherited clone returns
	 * JumpModel, hence the cast.
	 */
	public FeaturestoreMetadataModel clone() throws CloneNotSupportedException {
		return (FeaturestoreMetadataModel) super.clone();
	}

	/**
	 * Returns the stored array itself, so changing its elements alters this model without any
	 * change event; pass a new array to setArrAttributes to notify listeners.
	 */
	public String[] getArrAttributes() {
		return arrAttributes;
	}

	public String[] getArrAttributesEdit() {
		return arrAttributesEdit;
	}

	public Class<?>[] getArrGeomTypes() {
		return arrGeomTypes;
	}

	public String getStrCRSFrom() {
		return strCRSFrom;
	}

	public String getStrCRSTo() {
		return strCRSTo;
	}

	public String getStrDatastoreName() {
		return strDatastoreName;
	}

	public String getStrDatatypeName() {
		return strDatatypeName;
	}

	public String getStrDatatypeNameEdit() {
		return strDatatypeNameEdit;
	}

	public String getStrFilterText() {
		return strFilterText;
	}

	public String getStrKeyAtt() {
		return strKeyAtt;
	}

	public String getStrKeyAttEdit() {
		return strKeyAttEdit;
	}

	public String getStrKeyAttView() {
		return strKeyAttView;
	}

	public String getStrName() {
		return strName;
	}

	public String getStrOrderAtt() {
		return strOrderAtt;
	}

	public String getStrOriAtt() {
		return strOriAtt;
	}

	public String getStrOriTrans() {
		return strOriTrans;
	}

	public String getStrTextAtt() {
		return strTextAtt;
	}

	public String getStrTextDXAtt() {
		return strTextDXAtt;
	}

	public String getStrTextDYAtt() {
		return strTextDYAtt;
	}

	public String getStrTextHeightAtt() {
		return strTextHeightAtt;
	}

	public String getStrTextOriAtt() {
		return strTextOriAtt;
	}

	public boolean isAllowGraphicDrafts() {
		return allowGraphicDrafts;
	}

	public boolean isBolEditInOtherDatatype() {
		return bolEditInOtherDatatype;
	}

	public boolean isBolRestrictGeomType() {
		return bolRestrictGeomType;
	}

	public boolean isBolUseText() {
		return bolUseText;
	}

	public boolean isDeleteAllowed() {
		return deleteAllowed;
	}

	public boolean isInsertAllowed() {
		return insertAllowed;
	}

	public boolean isTextTransInOri() {
		return textTransInOri;
	}

	/**
	 * Unlike most setters here, this one only assigns the field and calls no fireModelChanged, so
	 * listeners are not told of the change.
	 */
	public void setAllowGraphicDrafts(boolean allowGraphicDrafts) {
		this.allowGraphicDrafts = allowGraphicDrafts;
	}

	public void setArrAttributes(String[] arrAttributes) {
		this.arrAttributes = arrAttributes;
		// The event fires after the assignment, so a listener that reads the getter already sees
		// the new value; the event carries the same array reference the model now holds.
		fireModelChanged("arrAttributes", arrAttributes);
	}

	public void setArrAttributesEdit(String[] arrAttributesEdit) {
		this.arrAttributesEdit = arrAttributesEdit;
		fireModelChanged("arrAttributesEdit", arrAttributesEdit);
	}

	public void setArrGeomTypes(Class<?>[] arrGeomTypes) {
		this.arrGeomTypes = arrGeomTypes;
		fireModelChanged("arrGeomTypes", arrGeomTypes);
	}

	public void setBolEditInOtherDatatype(boolean bolEditInOtherDatatype) {
		this.bolEditInOtherDatatype = bolEditInOtherDatatype;
		// The boolean is autoboxed to Boolean to fit the Object value of the event.
		fireModelChanged("bolEditInOtherDatatype", bolEditInOtherDatatype);
	}

	public void setBolRestrictGeomType(boolean bolRestrictGeomType) {
		this.bolRestrictGeomType = bolRestrictGeomType;
		fireModelChanged("bolRestrictGeomType", bolRestrictGeomType);
	}

	public void setBolUseText(boolean bolUseText) {
		this.bolUseText = bolUseText;
		fireModelChanged("bolUseText", bolUseText);
	}

	public void setDeleteAllowed(boolean deleteAllowed) {
		this.deleteAllowed = deleteAllowed;
		fireModelChanged("deleteAllowed", deleteAllowed);
	}

	public void setInsertAllowed(boolean insertAllowed) {
		this.insertAllowed = insertAllowed;
		fireModelChanged("insertAllowed", insertAllowed);
	}

	public void setStrCRSFrom(String strCRSFrom) {
		this.strCRSFrom = strCRSFrom;
		fireModelChanged("strCRSFrom", strCRSFrom);
	}

	public void setStrCRSTo(String strCRSTo) {
		this.strCRSTo = strCRSTo;
		fireModelChanged("strCRSTo", strCRSTo);
	}

	public void setStrDatastoreName(String strDatastoreName) {
		this.strDatastoreName = strDatastoreName;
		fireModelChanged("strDatastoreName", strDatastoreName);
	}

	public void setStrDatatypeName(String strDatatypeName) {
		this.strDatatypeName = strDatatypeName;
		fireModelChanged("strDatatypeName", strDatatypeName);
	}

	public void setStrDatatypeNameEdit(String strDatatypeNameEdit) {
		this.strDatatypeNameEdit = strDatatypeNameEdit;
		fireModelChanged("strDatatypeNameEdit", strDatatypeNameEdit);
	}

	public void setStrFilterText(String strFilterText) {
		this.strFilterText = strFilterText;
		fireModelChanged("strFilterText", strFilterText);
	}

	public void setStrKeyAtt(String strKeyAtt) {
		this.strKeyAtt = strKeyAtt;
		fireModelChanged("strKeyAtt", strKeyAtt);
	}

	public void setStrKeyAttEdit(String strKeyAttEdit) {
		this.strKeyAttEdit = strKeyAttEdit;
		fireModelChanged("strKeyAttEdit", strKeyAttEdit);
	}

	public void setStrKeyAttView(String strKeyAttView) {
		this.strKeyAttView = strKeyAttView;
		fireModelChanged("strKeyAttView", strKeyAttView);
	}

	public void setStrName(String strName) {
		this.strName = strName;
		// A null argument is stored as given and replaces the empty-string default, so getStrName
		// can then return null.
		fireModelChanged("strName", strName);
	}

	public void setStrOrderAtt(String strOrderAtt) {
		this.strOrderAtt = strOrderAtt;
		fireModelChanged("strOrderAtt", strOrderAtt);
	}

	public void setStrOriAtt(String strOriAtt) {
		this.strOriAtt = strOriAtt;
		fireModelChanged("strOriAtt", strOriAtt);
	}

	public void setStrOriTrans(String strOriTrans) {
		this.strOriTrans = strOriTrans;
		fireModelChanged("strOriTrans", strOriTrans);
	}

	public void setStrTextAtt(String strTextAtt) {
		this.strTextAtt = strTextAtt;
		fireModelChanged("strTextAtt", strTextAtt);
	}

	public void setStrTextDXAtt(String strTextDXAtt) {
		this.strTextDXAtt = strTextDXAtt;
		fireModelChanged("strTextDXAtt", strTextDXAtt);
	}

	public void setStrTextDYAtt(String strTextDYAtt) {
		this.strTextDYAtt = strTextDYAtt;
		fireModelChanged("strTextDYAtt", strTextDYAtt);
	}

	public void setStrTextHeightAtt(String strTextHeightAtt) {
		this.strTextHeightAtt = strTextHeightAtt;
		fireModelChanged("strTextHeightAtt", strTextHeightAtt);
	}

	public void setStrTextOriAtt(String strTextOriAtt) {
		this.strTextOriAtt = strTextOriAtt;
		fireModelChanged("strTextOriAtt", strTextOriAtt);
	}

	/**
	 * Like setAllowGraphicDrafts, this only assigns the field; no change event is fired.
	 */
	public void setTextTransInOri(boolean textTransInOri) {
		this.textTransInOri = textTransInOri;
	}


}
