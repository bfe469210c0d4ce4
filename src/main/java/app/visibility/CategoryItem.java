/*
 * A ViewCategory extended with a visibility flag, which CategoryAdapter shows in each row's
 * checkbox.
 */
package app.visibility;

import de.garverex.riwajump.model.layerable.ViewCategory;

public class CategoryItem extends ViewCategory {
  private boolean visible;

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }
}
