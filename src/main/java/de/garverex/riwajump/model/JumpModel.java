package de.garverex.riwajump.model;

import de.garverex.riwajump.model.event.JumpModelEvent;
import de.garverex.riwajump.model.intelligence.IntelligenceFactory;
import de.garverex.riwajump.model.intelligence.JumpModelIntelligence;

import java.io.Serializable;

public abstract class JumpModel<T extends JumpModel> implements Cloneable, Serializable {

	/**
	 * Transient, so deserialized models start without intelligence and create one lazily on first
	 * access.
	 */
	private transient JumpModelIntelligence intelligence = null;

	/**
	 * Shallow clone of this model. The intelligence is set to
	 * <code>null</code>.
	 * 
	 * @see Object#clone()
	 */
	public T clone() throws CloneNotSupportedException {
		JumpModel model = (JumpModel) super.clone();
		// Clearing this stops the clone from sharing the original's intelligence, and therefore
		// its listeners.
		model.setIntelligence(null);
		return (T) model;
	}

	/**
	 * Clonses the model without exception handling.
	 * 
	 * Convenience method for <code>clone()</code>!
	 * 
	 * @return The cloned model.
	 */
	public T cloneModel() {
		try {
			return clone();
		} catch (CloneNotSupportedException e) {
			// Wrapped as unchecked because every JumpModel implements Cloneable.
			throw new IllegalStateException("Cloning is not supported.", e);
		}
	}

	/**
	 * Returns the intelligence of the concrete model. If the intelligence is <code>null</code> it will be created
	 * with the given context.
	 *   
	 * @return the intelligence of this model.
	 * @see IntelligenceFactory
	 */
	@SuppressWarnings("unchecked")
	public <U extends JumpModelIntelligence<T>> U createAndGetIntelligence(Object context) {
		// The context is used only on first creation; later calls return the existing intelligence
		// and ignore a different context.
		if (intelligence == null) {
			intelligence = IntelligenceFactory.createModelIntelligence(this, context);
		}
		return (U) intelligence;
	}

	protected void fireModelChanged(String propertyName, Object value) {

		// Events are dropped while no intelligence exists, so setter calls before a
		// getIntelligence call are never reported.
		if (intelligence != null) {
			JumpModelEvent event = new JumpModelEvent(this, propertyName, value);
			intelligence.fireJumpModelChanged(event);
		}
	}

	/**
	 * Returns the <code>ModelIntelligence</code> of this model.
	 * If the intelligence is <code>null</code> it will be created without a context.
	 *
	 */
	@SuppressWarnings("unchecked")	
	public <U extends JumpModelIntelligence<T>> U getIntelligence() {
		// Lazily created with a null context; a later createAndGetIntelligence call then does not
		// apply its context.
		if (intelligence == null) {
			intelligence = IntelligenceFactory.createModelIntelligence(this, null);
		}
		return (U) intelligence;
	}

	public void setIntelligence(JumpModelIntelligence intelligence) {
		this.intelligence = intelligence;
	}

}
