package de.garverex.riwajump.model.layerable;

import de.garverex.riwajump.model.JumpModel;
import de.garverex.riwajump.model.LayerManagerModel;
import de.garverex.riwajump.model.style.SimpleStyleCollectionModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Class modeling in general the object layerable, used by LayerManager
 */
public abstract class AbstractLayerableModel extends JumpModel implements Serializable {

    /**
     * category, layerManager and viewCategory are transient, so after deserialization they are
     * null until set again. viewCategory is then rebuilt on the next getViewCategory call.
     */
    private static final long serialVersionUID = 1L;
    /** Category of the layerable */
    private transient CategoryModel category;
    /** key of the AbstractLayerableModel */
    private String key;
    /** layerManager */
    private transient LayerManagerModel layerManager;
    /** view category of the layerable, created lazily */
    private transient ViewCategory viewCategory;
    /** visible */
    private boolean visible = true;
    /** is Layerable shown in Viewercontrol Layertree */
    private boolean visibleInViewerTree = true;
    /** enables rendering per scale range */
    private boolean scaleDependentRenderingEnabled = false;
    /** render priority */
    private int intRenderPrio = 0;
    /** name of AbstractLayerableModel */
    private String name;
    /** Description of the layerable */
    private String description;
    /** lstStyleCollection */
    private List<SimpleStyleCollectionModel> lstStyleCollections;
    /** is Exportable */
    private boolean exportable;

    /**
     * Constructor with default descriptors
     */
    protected AbstractLayerableModel() {
        // Every field default is set here, so the named constructor gets the same state by calling
        // this() first.
        lstStyleCollections = new ArrayList<>();
        description = "";
        intRenderPrio = 0;
        scaleDependentRenderingEnabled = false;
        visibleInViewerTree = true;
        visible = true;
        exportable = false;
    }

    /**
     * Only the style collection list is replaced with per-element copies. All other fields are
     * whatever super.clone() yields.
     */
    @Override
    public AbstractLayerableModel clone() throws CloneNotSupportedException {
        AbstractLayerableModel clone = (AbstractLayerableModel) super.clone();
        List<SimpleStyleCollectionModel> newList = new ArrayList<>();
        for (SimpleStyleCollectionModel value : lstStyleCollections) {
            newList.add(value.clone());
        }
        // Going through the setter puts a fresh list on the clone and fires a styleCollections
        // event on the clone, not on this instance.
        clone.setLstStyleCollections(newList);
        return clone;
    }

    /**
     * Constructor to create Object with a given name
     * 
     * @param name
     *            name of AbstractLayerableModel
     */
    protected AbstractLayerableModel(final String name) {
        // Defaults must be in place before the name is assigned.
        this();
        this.name = name;
    }

    /**
     * adds a styleCollection
     * 
     * @param styleCollection
     *            styleCollection to add
     * @return true on success
     */
    public boolean addStyleCollection(final SimpleStyleCollectionModel styleCollection) {
        // The list is created here if it is null, so adding works even on an instance whose list
        // was never initialised.
        if (lstStyleCollections == null) {
            lstStyleCollections = new ArrayList<>();
        }
        // Duplicates are accepted. The add event fires only when the list reports a change.
        if (lstStyleCollections.add(styleCollection)) {
            fireModelChanged("styleCollections_add", styleCollection);
            return true;
        }
        return false;
    }

    /**
     * removes all styleCollections
     */
    public void clearStyleCollections() {
        if (lstStyleCollections != null) {
            lstStyleCollections.clear();
            // The clear event fires even when the list was already empty, but never when the list
            // is null.
            fireModelChanged("styleCollections_clear", null);
        }
    }

    /**
     * @return deep copies of all styleCollections
     * @throws CloneNotSupportedException
     *             if a styleCollection cannot be cloned
     */
    public Collection<SimpleStyleCollectionModel> cloneStyleCollections() throws CloneNotSupportedException {
        // Keeps list order. The copies are independent, so changing them does not touch this
        // layerable and fires no event.
        Collection<SimpleStyleCollectionModel> copies = new ArrayList<>();
        for (SimpleStyleCollectionModel value : lstStyleCollections) {
            copies.add(value.clone());
        }
        return copies;
    }

    /**
     * preferred way to get the category of layer
     * 
     * @return the category
     */
    public CategoryModel getCategory() {
        return category;
    }

    /**
     * finds the default StyleCollection of layerable if no default exists return null
     * 
     * @return default styleCollection
     */
    public SimpleStyleCollectionModel getDefaultStyleCollection() {
        // Returns the first collection flagged default, in list order. Later default-flagged
        // entries are never returned.
        for (SimpleStyleCollectionModel collection : lstStyleCollections) {
            if (collection.isBolDefault()) {
                return collection;
            }
        }
        return null;
    }

    /**
     * Get the description of the AbstractLayerableModel
     * 
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * gets the priority
     * 
     * @return the intRenderPrio
     */
    public int getIntRenderPrio() {
        return intRenderPrio;
    }

    /**
     * Get the key of the AbstractLayerableModel
     * 
     * @return key
     */
    public String getKey() {
        return key;
    }

    public LayerManagerModel getLayerManager() {
        return layerManager;
    }

    /**
     * gets list of lstStyleCollections
     * 
     * @return the lstStyleCollections
     */
    public List<SimpleStyleCollectionModel> getLstStyleCollections() {
        // This is a read-only view. It shows later add and remove calls, but not a list swapped in
        // by setLstStyleCollections. Changes must go through the add, remove and clear methods so
        // that events fire.
        return Collections.unmodifiableList(lstStyleCollections);
    }

    /**
     * @return name of layerable
     */
    public String getName() {
        return name;
    }

    /**
     * @param scale
     *            scale of current map
     * @return a styleCollection depending on it's scaleDependency or the defaultStyle, if none are defined null
     */
    public SimpleStyleCollectionModel getStyleCollectionByScale(final double scale) {
        // A null or empty list always yields null.
        if (lstStyleCollections != null && !lstStyleCollections.isEmpty()) {
            // Without scale dependency, the first default-flagged collection is used. The result
            // is null if none is flagged.
            if (!isScaleDependentRenderingEnabled()) {
                for (SimpleStyleCollectionModel coll : lstStyleCollections) {
                    if (coll.isBolDefault()) {
                        return coll;
                    }
                }
            } else {
                // With scale dependency, default-flagged collections are skipped and the first
                // range match in list order wins. If no range matches, the result is null.
                for (SimpleStyleCollectionModel coll : lstStyleCollections) {
                    if (!coll.isBolDefault()) {
                        // The scale is rounded first. For example, 2500.4 becomes 2500 and matches
                        // a range with min 1000 and max 2500. The minimum is exclusive, so a scale
                        // of exactly 1000 does not match that range.
                        long intScale = (long) Math.round(scale);
                        if (intScale > coll.getMinScale() && intScale <= coll.getMaxScale()) {
                            return coll;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * @return viewCategory
     */
    public ViewCategory getViewCategory() {
        // The result is cached after the first call. Later changes to category, name, description
        // or visibility do not alter the cached value.
        if (viewCategory == null) {
            CategoryModel cat = getCategory();
            // With no category, or a category directly under the root, the view category is built
            // from the layerable itself.
            if (cat == null || cat.getParentCategory() == null) {
                ViewCategory vcat = new ViewCategory();
                vcat.setLayersVisible(isVisible());
                vcat.setViewName(getName());
                vcat.setDescription(getDescription());
                viewCategory = vcat;
            } else
                viewCategory = getViewCategory(cat);
        }
        return viewCategory;
    }

    /**
     * @return is Layerable Exportable
     */
    public boolean isExportable() {
        return exportable;
    }

    /**
     * is layerable in ScaleDependent Rendering mode
     * 
     * @return is scaleDependent
     */
    public boolean isScaleDependentRenderingEnabled() {
        return scaleDependentRenderingEnabled;
    }

    /**
     * @return visible
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Returns whether the layer shall be shown in the Viewer's layertree
     * 
     * @return <CODE>true</CODE> if the layerable shall be shown in the Viewer's layertree
     */
    public boolean isVisibleInViewerTree() {
        return visibleInViewerTree;
    }

    /**
     * removes a styleCollection
     * 
     * @param styleCollection
     *            styleCollection to remove
     * @return true on success
     */
    public boolean removeStyleCollection(final SimpleStyleCollectionModel styleCollection) {
        if (lstStyleCollections != null && lstStyleCollections.remove(styleCollection)) {
            fireModelChanged("styleCollections_remove", styleCollection);
            return true;
        }
        return false;
    }

    /**
     * @param category
     *            the category to set
     */
    public void setCategory(final CategoryModel category) {
        this.category = category;
        fireModelChanged("category", category);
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
     * @param exportable
     *            the exportable to set
     */
    public void setExportable(final boolean exportable) {
        this.exportable = exportable;
        fireModelChanged("exportable", exportable);
    }

    /**
     * @param intRenderPrio
     *            the intRenderPrio to set
     */
    public void setIntRenderPrio(final int intRenderPrio) {
        this.intRenderPrio = intRenderPrio;
        fireModelChanged("intRenderPrio", intRenderPrio);
    }

    /**
     * sets key
     * 
     * @param key
     *            key to set
     */
    public void setKey(final String key) {
        this.key = key;
        fireModelChanged("key", key);
    }

    /**
     * @param layerManager
     *            LayerManager to set
     */
    public void setLayerManager(final LayerManagerModel layerManager) {
        this.layerManager = layerManager;
        fireModelChanged("layerManager", layerManager);
    }

    /**
     * sets styleCollections
     * 
     * @param lstStyleCollections
     *            List<SimpleStyleCollectionModel> to set
     */
    public void setLstStyleCollections(final List<SimpleStyleCollectionModel> lstStyleCollections) {
        // The caller's list is copied, so later changes to it do not leak in. A null argument
        // throws NullPointerException.
        this.lstStyleCollections = new ArrayList<>(lstStyleCollections);

        fireModelChanged("styleCollections", Collections.unmodifiableList(this.lstStyleCollections));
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
     * @param scaleDependentRenderingEnabled
     *            scaleDependentRenderingEnabled true to enable feature
     */
    public void setScaleDependentRenderingEnabled(final boolean scaleDependentRenderingEnabled) {
        this.scaleDependentRenderingEnabled = scaleDependentRenderingEnabled;
        fireModelChanged("scaleDependentRenderingEnabled", scaleDependentRenderingEnabled);
    }

    /**
     * @param visible
     *            the visible to set
     */
    public void setVisible(final boolean visible) {
        this.visible = visible;
        fireModelChanged("visible", visible);
    }

    /**
     * Sets whether the layer shall be shown in the viewer's layertree
     * 
     * @param visibleInViewerTree
     *            <CODE>true</CODE> for layers which shall be shown in the layertree, <CODE>false</CODE> for others
     */
    public void setVisibleInViewerTree(final boolean visibleInViewerTree) {
        this.visibleInViewerTree = visibleInViewerTree;
        fireModelChanged("visibleInViewerTree", visibleInViewerTree);
    }

    @Override
    public String toString() {
        // Never returns null. An unset name gives an empty string.
        return name == null ? "" : name;
    }

    /**
     * builds the view category from the topmost category below the root category
     * 
     * @param cat
     *            category to start from
     * @return view category
     */
    private ViewCategory getViewCategory(CategoryModel cat) {
        // The walk moves up until the parent is the root, which is the category that has no
        // parent. For example, with root > A > B > layer, starting at B it moves to A, and A
        // supplies the name, description and visibility.
        CategoryModel cat1 = cat.getParentCategory();
        if (cat1 == null || cat1.getParentCategory() == null) {
            ViewCategory vcat = new ViewCategory();
            vcat.setLayersVisible(cat.isVisible());
            vcat.setViewName(cat.getName());
            vcat.setDescription(cat.getDescription());
            return vcat;
        } else
            return getViewCategory(cat1);
    }
}
