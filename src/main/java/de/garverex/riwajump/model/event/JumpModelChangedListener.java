/*
 * Callback interface; each call delivers a JumpModelEvent describing one changed model property.
 */
package de.garverex.riwajump.model.event;

public interface JumpModelChangedListener {
	void fireJumpModelChanged(JumpModelEvent event);
}
