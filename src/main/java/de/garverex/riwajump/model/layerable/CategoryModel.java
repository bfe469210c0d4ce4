package de.garverex.riwajump.model.layerable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.JumpModel;
import de.garverex.riwajump.model.LayerManagerModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This is a tree node of layerables and subcategories. The add methods set neither parentCategory
 * nor layerManager on children, so callers set them. The view category lookup in
 * AbstractLayerableModel depends on parent links.
 */
@XStreamAlias("cat")
public class CategoryModel extends JumpModel implements Serializable {

    private static final long serialVersionUID = 1L;
    /** layerables of this category */
    private List<AbstractLayerableModel> layerables;
    /** subcategories of this category */
    private List<CategoryModel> subcategories;
    /** name of this category */
    private String name;
    /** description of this category */
    private String description;
    /** view status of this category */
    private boolean visible;
    /** LayerManager */
    private transient LayerManagerModel layerManager;
    /** parent category */
    private transient CategoryModel parentCategory;

    /**
     * Constructor with defaults
     */
    public CategoryModel() {
	super();
	this.layerables = new ArrayList<>();
	this.subcategories = new ArrayList<>();
	// New categories are visible. Name and description stay null until set.
	this.visible = true;
    }

    /**
     * @param index
     *            of layerable to add to category
     * @param layerable
     */
    public void addLayerable(final int index, final AbstractLayerableModel layerable) {
	// The index must lie between 0 and the current size, otherwise List.add throws
	// IndexOutOfBoundsException. Duplicates are allowed.
	this.layerables.add(index, layerable);
	fireModelChanged("layerables_add", layerable);
    }

    /**
     * @param index
     *            of subcategory to add to category
     * @param subcategory
     *            to add subcategory
     */
    public void addSubcategory(final int index, final CategoryModel subcategory) {
	this.subcategories.add(index, subcategory);
	fireModelChanged("subcategories_add", subcategory);
    }

    /**
     * @param layerable
     *            to add layerable to category
     */
    public void addLayerable(final AbstractLayerableModel layerable) {
	this.layerables.add(layerable);
	fireModelChanged("layerables_add", layerable);
    }

    /**
     * @param subcategory
     *            to add subcategory
     */
    public void addSubcategory(final CategoryModel subcategory) {
	this.subcategories.add(subcategory);
	fireModelChanged("subcategories_add", subcategory);
    }

    /**
     * @return description
     */
    public String getDescription() {
	return description;
    }

    public LayerManagerModel getLayerManager() {
	return layerManager;
    }

    /**
     * @return immutable layerables List
     */
    public List<AbstractLayerableModel> getLayerables() {
	// This is a read-only view. It shows later add and remove calls, but not a list replaced by
	// setLayerables.
	return Collections.unmodifiableList(this.layerables);
    }

    /**
     * @return name of category
     */
    public String getName() {
	return name;
    }

    /**
     * @return parent category
     */
    public CategoryModel getParentCategory() {
	return parentCategory;
    }

    /**
     * @return a <CODE>List<CategoryModel></CODE> of all subcategories
     */
    public List<CategoryModel> getSubcategories() {
	return Collections.unmodifiableList(this.subcategories);
    }

    /**
     * @return true if category is visible
     */
    public boolean isVisible() {
	return visible;
    }

    /**
     * @param layerable
     *            to remove layerable
     * @return true on success
     */
    public boolean removeLayerable(final AbstractLayerableModel layerable) {
	// Only the first occurrence equal to the argument is removed. The event fires only when
	// something was removed.
	if (this.layerables.remove(layerable)) {
	    fireModelChanged("layerables_remove", layerable);
	    return true;
	}
	return false;
    }

    /**
     * @param subcategory
     *            to remove subcategory
     * @return true on success
     */
    public boolean removeSubcategory(final CategoryModel subcategory) {
	if (this.subcategories.remove(subcategory)) {
	    fireModelChanged("subcategories_remove", subcategory);
	    return true;
	}
	return false;
    }

    /**
     * @param description
     *            the description to set
     */
    public void setDescription(final String description) {
	this.description = description;
	fireModelChanged("description", description);
    }

    /**
     * @param layerManager
     *            the layerManager to set
     */
    public void setLayerManager(final LayerManagerModel layerManager) {
	// The manager is pushed down the whole subtree, subcategories first and then layerables. This
	// category's own event fires last, after every child has fired its own.
	this.layerManager = layerManager;
	for (CategoryModel subCat : getSubcategories()) {
	    subCat.setLayerManager(layerManager);
	}
	for (AbstractLayerableModel layer : getLayerables()) {
	    layer.setLayerManager(layerManager);
	}
	fireModelChanged("layerManager", layerManager);
    }

    /**
     * @param layerables
     *            the layerables to set
     */
    public void setLayerables(final List<AbstractLayerableModel> layerables) {
	// The input is copied, so a null argument throws NullPointerException. Parent links and layer
	// manager of the new entries are left unchanged.
	this.layerables = new ArrayList<>(layerables);
	fireModelChanged("layerables", Collections.unmodifiableList(this.layerables));
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(final String name) {
	this.name = name;
	fireModelChanged("name", name);
    }

    /**
     * @param parentCategory
     *            the parentCategory to set
     */
    public void setParentCategory(final CategoryModel parentCategory) {
	this.parentCategory = parentCategory;
	fireModelChanged("parentCategory", parentCategory);
    }

    /**
     * @param subcategories
     *            the subcategories to set
     */
    public void setSubcategories(final List<CategoryModel> subcategories) {
	this.subcategories = new ArrayList<>(subcategories);
	fireModelChanged("subcategories", Collections.unmodifiableList(this.subcategories));
    }

    /**
     * @param visible
     *            the visible to set
     */
    public void setVisible(final boolean visible) {
	this.visible = visible;
	fireModelChanged("visible", visible);
    }
}
