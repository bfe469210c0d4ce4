/*
 * Declares a clone that returns type T and throws no checked exception.
 */
package de.garverex.riwajump.model;

public interface CloneableModel<T> extends Cloneable {

	T clone();

}
