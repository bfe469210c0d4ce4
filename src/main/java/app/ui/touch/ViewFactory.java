/*
 * Creates a view for the given context and parent group.
 */
package app.ui.touch;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public interface ViewFactory {

    View createView(Context context, ViewGroup parent);
}
