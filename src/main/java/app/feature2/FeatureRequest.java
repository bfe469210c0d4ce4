/*
 * Holds the settings of one feature query as a serializable bean: module and structure keys, sub
 * index, type name, attribute list, filter, fid filter, sort field and display fields. The key
 * string and its three integer parts are linked in both directions. setKey splits an
 * underscore-joined key into module key, structure key and sub index. getKey builds the key from
 * those parts and caches it when none is set. Because getKey only builds when the key is null,
 * later changes to the parts leave an existing key as it is.
 */
package app.feature2;

import java.io.Serializable;

/**
 * Feature-Kommando
 */
public class FeatureRequest
    implements Serializable {

  private Integer moduleKey;
  private Integer structureKey;
  private Integer subIndex;
  private String key;
  private String typeName;
  private String[] attributes;
  private String filter;
  private String fidFilter;
  private String displayName;
  private String label;
  private boolean flagged = false;
  private String sortBy;

  /**
   * Splitted den BackEndKey
   */
  public static String[] splitKey(String key) {
    // String.split takes a regular expression and drops trailing empty strings, so "3_7" gives
    // {"3","7"} and "_" gives an empty array.
    return key.split("_");
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public void setStructureKey(Integer structureKey) {
    this.structureKey = structureKey;
  }

  /**
   * Integer.valueOf throws NumberFormatException for text that is not a whole number, so this
   * overload fails where the Integer one does not.
   */
  public void setStructureKey(String structureKey) {
    this.setStructureKey(Integer.valueOf(structureKey));
  }

  public void setTypeName(String typeName) {
    this.typeName = typeName;
  }

  public Integer getSubIndex() {
    return subIndex;
  }

  public String[] getAttributes() {
    return attributes;
  }

  public String getFidFilter() {
    return fidFilter;
  }

  public String getFilter() {
    return filter;
  }

  public Integer getModuleKey() {
    return moduleKey;
  }

  public String getKey() {
    // Built once and kept in the field. Module 3, structure 7 and sub index 2 give "3_7_2". A sub
    // index of null or 0 gives "3_7". A null part is written as "null".
    if (key == null) {
      key = getModuleKey() + "_" + getStructureKey();
      if (subIndex != null && subIndex > 0) {
        key += "_" + subIndex;
      }
    }
    return key;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getLabel() {
    return label;
  }

  public Integer getStructureKey() {
    return structureKey;
  }

  public String getTypeName() {
    return typeName;
  }

  public boolean isFlagged() {
    return flagged;
  }

  public void setSubIndex(Integer subIndex) {
    this.subIndex = subIndex;
  }

  public void setSubIndex(String subIndex) {
    this.setSubIndex(Integer.valueOf(subIndex));
  }

  public void setAttributes(String[] attributes) {
    this.attributes = attributes;
  }

  public void setFlagged(boolean flagged) {
    this.flagged = flagged;
  }

  public void setFidFilter(String filter) {
    this.fidFilter = filter;
  }

  public void setFilter(String filter) {
    this.filter = filter;
  }

  public String getSortBy() {
    return sortBy;
  }

  public void setSortBy(String sortBy) {
    this.sortBy = sortBy;
  }

  public void setModuleKey(Integer moduleKey) {
    this.moduleKey = moduleKey;
  }

  public void setModuleKey(String moduleKey) {
    this.setModuleKey(Integer.valueOf(moduleKey));
  }

  public void setKey(String key) {
    // Null or empty input is ignored, and the current key and parts stay unchanged.
    if (key == null || key.isEmpty()) {
      return;
    }
    String[] splits = splitKey(key);
    // A key made only of underscores splits to nothing and is ignored. Otherwise the key is stored
    // as given, and each part is parsed separately, so "3_x" sets module 3, structure null and sub
    // index null.
    if (splits.length > 0) {
      this.key = key;
      this.moduleKey = parsePart(splits, 0);
      this.structureKey = parsePart(splits, 1);
      this.subIndex = parsePart(splits, 2);
    }
  }

  /**
   * Returns null both for a missing position and for non-numeric text, so an invalid part never
   * throws.
   */
  private static Integer parsePart(String[] splits, int index) {
    if (index >= splits.length) {
      return null;
    }
    try {
      return Integer.valueOf(splits[index]);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  @Override
  public String toString() {
    StringBuilder attribs = new StringBuilder();
    // Each attribute is followed by a space, so {"a","b"} prints as "a b ".
    if (attributes == null) {
      attribs.append("null");
    } else {
      for (String s : attributes) {
        attribs.append(s);
        attribs.append(" ");
      }
    }
    return "modul struktur table attribute filter: " + "\n" +
        moduleKey + ", " + structureKey + ", "
        + typeName + ", \n" +
        "attributes: " + attribs + ", \n" +
        "filter: " + filter + ", \nfidFilter: "
        + fidFilter;
  }

}
