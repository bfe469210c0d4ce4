/*
 * Contract for a component that can report whether it is currently expanded.
 */
package app.view.expand;

public interface Expandable {
    boolean isExpanded();
}
