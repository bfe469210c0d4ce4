/*
 * Holds three integer resource identifiers as compile-time constants.
 */
package app.resourceids;

public final class DimenIds {
    public static final int RESOURCE_ID_A = 2131165381;
    public static final int RESOURCE_ID_B = 2131165382;
    public static final int RESOURCE_ID_C = 2131165383;
}
