/*
 * Reads a class name from the given styled attributes and, when one is present, creates a
 * TouchListener by reflection through its no-argument constructor; any load, instantiation or cast
 * failure leaves the listener null.
 */
package app.ui.touch;

import com.otaliastudios.cameraview.R;

import android.content.res.TypedArray;

public class ListenerLoader {
    private TouchListener listener = null;

    public ListenerLoader(TypedArray attributes) {
        String className = attributes.getString(R.styleable.CameraView_cameraAutoFocusMarker);
        if (className != null) {
            try {
                this.listener = ((TouchListener) Class.forName(className).newInstance());
            } catch (Exception e) {
            }
        }
    }

    public TouchListener getListener() {
        return this.listener;
    }
}
