/*
 * Holds the settings of a dynamic theme: a template style, a datatype name, an attribute list, a
 * theme attribute, a filter, a default label, a label template, modificators and a set of
 * invisible theme keys. The collection setters copy their argument into a new list or set, so
 * later changes to the caller's collection do not reach the model. clone starts from the
 * superclass copy and then gives the copy its own style, modificator list, invisible-theme set and
 * attribute list.
 */
package de.garverex.riwajump.model.style.theme;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.style.BasicStyleModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Modell eines dynamischen Themes.
 * 
 */
@XStreamAlias("dynamicThemeSource")
public class DynamicThemeSourceModel extends ThemeSourceModel implements Serializable {

	/**
	 * Read and written by both the default-style and the template-style accessors, so the two
	 * pairs always see the same style.
	 */
	private BasicStyleModel templateStyle;
	private String datatypeName = "";
	private List<String> attributes = new ArrayList<String>();
	/**
	 * Starts as null, unlike the other string fields, which start empty.
	 */
	private String themeAttribute = null;
	private String filter = "";
	private String defaultLabel = "";

	private String labelTemplate = "";
	private List<DynamicThemeModificatorModel> modificators = new ArrayList<DynamicThemeModificatorModel>();

	private Set<Object> invisibleThemes = new HashSet<Object>();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DynamicThemeSourceModel clone() throws CloneNotSupportedException {
		final DynamicThemeSourceModel clone = (DynamicThemeSourceModel) super.clone();

		// erstelle tiefe Kopien der Objekte
		if (templateStyle != null) {
			// Gives the copy its own style clone; a null template style is not cloned.
			clone.setDefaultStyle(templateStyle.clone());
		}

		// A null modificator list becomes an empty list in the copy.
		final List<DynamicThemeModificatorModel> newList = new ArrayList<DynamicThemeModificatorModel>();
		if (modificators != null) {
			for (final DynamicThemeModificatorModel modificatorModel : modificators) {
				newList.add(new DynamicThemeModificatorModel(modificatorModel));
			}
		}
		clone.setModificators(newList);

		// Copies the set itself but not its elements, which stay shared with this model.
		final Set<Object> newSet = new HashSet<Object>();
		if (invisibleThemes != null) {
			newSet.addAll(invisibleThemes);
		}
		clone.setInvisibleThemes(newSet);

		// setAttributes makes a new list, so the copy gets its own attribute list.
		if (attributes != null) {
			clone.setAttributes(attributes);
		}

		return clone;
	}

	@Override
	public void cleanUp() {
		if (templateStyle != null) {
			templateStyle.cleanUp();
		}
	}

	public List<String> getAttributes() {
		return attributes;
	}

	public String getDatatypeName() {
		return datatypeName;
	}

	@Override
	public String getDefaultLabel() {
		return defaultLabel;
	}

	@Override
	public BasicStyleModel getDefaultStyle() {
		return templateStyle;
	}

	public String getFilter() {
		return filter;
	}

	public Set<Object> getInvisibleThemes() {
		return invisibleThemes;
	}

	public String getLabelTemplate() {
		return labelTemplate;
	}

	public List<DynamicThemeModificatorModel> getModificators() {
		return modificators;
	}

	public BasicStyleModel getTemplateStyle() {
		return templateStyle;
	}

	public String getThemeAttribute() {
		return themeAttribute;
	}

	/**
	 * Passing null throws NullPointerException from the ArrayList copy constructor.
	 */
	public void setAttributes(List<String> attributes) {
		this.attributes = new ArrayList<String>(attributes);
	}

	public void setDatatypeName(String datatypeName) {
		this.datatypeName = datatypeName;
	}

	@Override
	public void setDefaultLabel(String defaultLabel) {
		this.defaultLabel = defaultLabel;
	}

	@Override
	public void setDefaultStyle(BasicStyleModel defaultStyle) {
		this.templateStyle = defaultStyle;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	/**
	 * Passing null throws NullPointerException from the HashSet copy constructor.
	 */
	public void setInvisibleThemes(Set<Object> invisibleThemes) {
		this.invisibleThemes = new HashSet<Object>(invisibleThemes);
	}

	public void setLabelTemplate(String labelTemplate) {
		this.labelTemplate = labelTemplate;
	}

	public void setModificators(List<DynamicThemeModificatorModel> modificators) {
		this.modificators = new ArrayList<DynamicThemeModificatorModel>(modificators);
	}

	public void setTemplateStyle(BasicStyleModel templateStyle) {
		this.templateStyle = templateStyle;
	}

	public void setThemeAttribute(String themeAttribute) {
		this.themeAttribute = themeAttribute;
	}

}
