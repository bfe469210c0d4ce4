/*
 * Callback for touch triggers and moves that also supplies its own overlay view.
 */
package app.ui.touch;

import android.graphics.PointF;

public interface TouchListener extends ViewFactory {

    void onTriggered(TouchSource source, boolean active, PointF point);

    void onMoved(TouchSource source, PointF point);

}
