/*
 * Wraps exactly one of a layer or a category, and the constructor rejects both-null and both-set.
 * The getters pass each call to whichever one is present, so adapters can treat both kinds alike.
 */
package app.visibility;

import app.util.TaskModelHelper;

import de.garverex.riwajump.model.layerable.AbstractLayerableModel;
import de.garverex.riwajump.model.layerable.CategoryModel;

public class LayerItem {

  private AbstractLayerableModel layer;
  private CategoryModel category;

  public LayerItem(AbstractLayerableModel layer, CategoryModel category) {
    if (layer == null && category == null) {
      throw new IllegalArgumentException("layer or category must not be null");
    }
    if (layer != null && category != null) {
      throw new IllegalArgumentException("either layer or category has to be null");
    }
    this.layer = layer;
    this.category = category;
  }

  public CategoryModel getCategory() {
    return category;
  }

  public String getDescription() {
    return (layer != null) ? layer.getDescription() : category.getDescription();
  }

  public String getKey() {
    // A category key joins its name, its parent's name and CategoryModel's class name with '@',
    // e.g. "Roads@Transport@" followed by that class name; the category must have a parent.
    return layer != null ? layer.getKey() : category.getName() + '@' + category.getParentCategory().getName() + '@' + CategoryModel.class.getName();
  }

  public AbstractLayerableModel getLayer() {
    return layer;
  }

  public String getName2() {
    return layer != null ? layer.getName() : category.getName();
  }

  public boolean isVisible() {
    return layer != null ? layer.isVisible() : category.isVisible();
  }

  public void setVisible(boolean visible) {
    if (layer != null) {
      layer.setVisible(visible);
      // Showing a layer also marks its view category's layers visible, while hiding it leaves the
      // category unchanged.
      if (visible) {
        layer.getViewCategory().setLayersVisible(true);
      }
    } else {
      category.setVisible(visible);
      // A category change is pushed down to each of its layerables, in both directions.
      for (AbstractLayerableModel model : TaskModelHelper.getLayerablesOf(category)) {
        model.setVisible(visible);
      }
    }
  }
}
