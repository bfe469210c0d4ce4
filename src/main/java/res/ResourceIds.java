/*
 * Holds a single int resource id, set in the static initializer.
 */
package res;

public final class ResourceIds {
    public static final int resourceId;

    static {
        resourceId = 2131165330;
    }
}
