/*
 * Holds one integer resource identifier as a compile-time constant.
 */
package app.resourceids;

public final class SingleResourceIds {
    public static final int RESOURCE_ID = 2130969628;
}
