/*
 * Declares an empty final class with no members.
 */
package de.garverex.android.map.ui;

public final class Placeholder {

}
