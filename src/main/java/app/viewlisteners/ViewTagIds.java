package app.viewlisteners;

/**
 * Tag keys must be resource ids, so these come from R.id and cannot be arbitrary integers.
 */
public final class ViewTagIds {
    public static final int listenerTagId = R.id._viewlisteners_listener_id;
    public static final int flagTagId = R.id._viewlisteners_flag_id;
}
