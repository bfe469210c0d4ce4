/*
 * Holds a list of ThemeModel entries plus a default style and label, and serves lookups from
 * lazily built maps derived from that list. The three transient maps are created through the
 * subclass's createMap on first request and reused until clearCachedMaps sets them back to null.
 * setThemes and clearThemes clear the caches themselves, but addTheme and removeTheme do not, so
 * callers of those two must clear the caches. Each change fires a model-changed event named after
 * what changed. Subclasses supply the map type and the per-value lookup in getTheme4Object.
 */
package de.garverex.riwajump.model.style.theme;

import de.garverex.riwajump.model.style.BasicStyleModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class BasicStaticThemeSourceModel<V> extends ThemeSourceModel implements Serializable {

  /**
   * The single source for all cached maps; addTheme, removeTheme, clearThemes and clone each guard
   * against it being null.
   */
  private List<ThemeModel> themes = new ArrayList<ThemeModel>();
  private BasicStyleModel defaultStyle;
  private String defaultLabel;

  // Cached after creation. Cached maps have to be cleared after any change of the themes!
  private transient Map<V, ThemeModel> mapValue = null;
  /**
   * Being transient, the caches are not serialized and come back null after deserialization, so
   * the getters rebuild them on the next request.
   */
  private transient Map<Object, BasicStyleModel> mapStyle = null;
  private transient Map<Object, String> mapLabel = null;

  /**
   * Both constructors are package-private, so only classes in this package can extend this type.
   */
  BasicStaticThemeSourceModel() {
  }

  @Override
  public BasicStaticThemeSourceModel clone() throws CloneNotSupportedException {
    // The fields of this class that hold mutable objects are replaced below, so the copy gets its
    // own default style, theme list and caches.
    BasicStaticThemeSourceModel clonedModel = (BasicStaticThemeSourceModel) super.clone();
    // special part for style models and themes
    if (defaultStyle != null) {
      clonedModel.setDefaultStyle(defaultStyle.clone());
    }
    if (themes != null) {
      List<ThemeModel> clonedThemes = new ArrayList<>();
      for (ThemeModel theme : themes) {
        clonedThemes.add(theme.clone());
      }
      clonedModel.themes = new ArrayList<>();
      clonedModel.clearCachedMaps();
      // setThemes copies the cloned list, clears the caches again and fires a "themes" event on
      // the clone.
      clonedModel.setThemes(clonedThemes);
    }
    return clonedModel;
  }

  BasicStaticThemeSourceModel(Map<Object, BasicStyleModel> styles, Map<Object, Object> labels, BasicStyleModel defaultStyle) {
    super();
    // Themes follow the iteration order of the styles map; a key with no label gets "" and label
    // keys without a style are ignored. For example, styles {A→s1, B→s2} and labels {A→"x"} give
    // themes (A,"x",s1) and (B,"",s2).
    for (Object key : styles.keySet()) {
      BasicStyleModel style = styles.get(key);
      String label = Objects.toString(labels.get(key), "");
      themes.add(new ThemeModel(key, label, style));
    }

    // Goes through the setter, so a "defaultStyle" event already fires during construction.
    setDefaultStyle(defaultStyle);
  }

  /**
   * When using this method directly, cached maps have to be cleared before usage.
   */
  public boolean addTheme(ThemeModel theme) {
    if (themes == null) {
      themes = new ArrayList<>();
    }
    if (themes.add(theme)) {
      fireModelChanged("themes_add", theme);
      return true;
    }
    return false;
  }

  @Override
  public void cleanUp() {
    if (getDefaultStyle() != null) {
      getDefaultStyle().cleanUp();
    }
    // Every theme is expected to carry a style here; cleanUp calls into each theme's style without
    // a null check.
    for (ThemeModel theme : themes) {
      theme.getStyle().cleanUp();
    }
  }

  /**
   * Each call must return a new empty map, because each of the three caches is filled directly
   * from the returned instance.
   */
  protected abstract <T, U> Map<T, U> createMap();

  public void clearCachedMaps() {
    mapValue = null;
    mapStyle = null;
    mapLabel = null;
  }

  public void clearThemes() {
    if (themes != null) {
      // The cached maps are cleared too, so they no longer list the removed themes.
      themes.clear();
      clearCachedMaps();
      fireModelChanged("themes_clear", null);
    }
  }

  public Map<Object, BasicStyleModel> getAttributeValueToBasicStyleMap() {
    if (mapStyle == null) {
      mapStyle = createMap();
      // Themes that share a key overwrite one another, so the last one in the list wins: themes
      // (A,s1),(A,s2) map A to s2.
      for (ThemeModel theme : getThemes()) {
        mapStyle.put(theme.getKey(), theme.getStyle());
      }
    }
    return mapStyle;
  }

  public Map<Object, String> getAttributeValueToLabelMap() {
    if (mapLabel == null) {
      mapLabel = createMap();
      for (ThemeModel theme : getThemes()) {
        mapLabel.put(theme.getKey(), theme.getLabel());
      }
    }
    return mapLabel;
  }

  @Override
  public String getDefaultLabel() {
    return defaultLabel;
  }

  @Override
  public BasicStyleModel getDefaultStyle() {
    return defaultStyle;
  }

  public abstract ThemeModel getTheme4Object(Object value);

  public List<ThemeModel> getThemes() {
    return themes;
  }

  /**
   * The cast to V is unchecked because of erasure, so a key of another type is only noticed where
   * a caller uses it as V.
   */
  protected Map<V, ThemeModel> getValueToThemeModelMap() {
    if (mapValue == null) {
      mapValue = createMap();
      for (ThemeModel theme : getThemes()) {
        mapValue.put((V) theme.getKey(), theme);
      }
    }
    return mapValue;
  }

  public boolean removeTheme(ThemeModel theme) {
    if (themes == null) {
      themes = new ArrayList<>();
    }
    // ArrayList.remove matches by equals and removes only the first match; the caches keep the
    // removed theme until clearCachedMaps runs.
    if (themes.remove(theme)) {
      fireModelChanged("themes_remove", theme);
      return true;
    }
    return false;
  }

  @Override
  public void setDefaultLabel(String defaultLabel) {
    this.defaultLabel = defaultLabel;
    fireModelChanged("defaultLabel", defaultLabel);
  }

  @Override
  public void setDefaultStyle(BasicStyleModel defaultStyle) {
    this.defaultStyle = defaultStyle;
    fireModelChanged("defaultStyle", defaultStyle);
  }

  public void setThemes(List<ThemeModel> newThemes) {
    // The copy decouples this model from later changes to the caller's list; a null argument makes
    // the ArrayList constructor throw NullPointerException.
    themes = new ArrayList<>(newThemes);
    clearCachedMaps();
    fireModelChanged("themes", getThemes());
  }

}
