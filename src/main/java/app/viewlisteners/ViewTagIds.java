/*
 * Tag resource ids from the pooling-container library, which ViewListeners uses as View tag keys.
 */
package app.viewlisteners;

import androidx.customview.poolingcontainer.R;

public final class ViewTagIds {
    public static final int listenerTagId = R.id.pooling_container_listener_holder_tag;
    public static final int flagTagId = R.id.is_pooling_container_tag;
}
