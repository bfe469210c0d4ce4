/*
 * Base for every style: subclasses must implement cleanUp and isEnabled.
 */
package de.garverex.riwajump.model.style;

import de.garverex.riwajump.model.JumpModel;

public abstract class StyleModel extends JumpModel {

   public abstract void cleanUp();

   public abstract boolean isEnabled();
}
