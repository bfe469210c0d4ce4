/*
 * Change listener tied to one model of type T, which getModel returns.
 */
package de.garverex.riwajump.model.intelligence;

import de.garverex.riwajump.model.JumpModel;
import de.garverex.riwajump.model.event.JumpModelChangedListener;

public interface JumpModelIntelligence<T extends JumpModel> extends JumpModelChangedListener {

	T getModel();

}
