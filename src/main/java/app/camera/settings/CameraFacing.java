/*
 * Names the two camera directions with integer codes and picks a starting direction from the
 * cameras the device reports. Unlike the other setting enums it has no DEFAULT_VALUE constant.
 */
package app.camera.settings;

import com.otaliastudios.cameraview.controls.Control;

import android.content.Context;

import com.otaliastudios.cameraview.CameraUtils;
import com.otaliastudios.cameraview.controls.Facing;

public enum CameraFacing implements Control {
    BACK(0),   // Direction camera faces relative to device screen.
    FRONT(1);

    private int value;

    CameraFacing(int value) {
        this.value = value;
    }

    /**
     * Prefers BACK whenever the device has a back camera and picks FRONT only when a front camera
     * exists without a back one. A null context or a device with neither camera also gives BACK.
     */
    static CameraFacing getDefaultFacing(Context context) {
        if (context == null) {
            return BACK;
        } else if (CameraUtils.hasCameraFacing(context, Facing.BACK)) {
            return BACK;
        } else if (CameraUtils.hasCameraFacing(context, Facing.FRONT)) {
            return FRONT;
        } else {
            return BACK;
        }
    }

    /**
     * Returns null rather than a default when no constant carries the code, for example 2.
     */
    static CameraFacing fromValue(int value) {
        for (CameraFacing facing : CameraFacing.values()) {
            if (facing.getValue() == value) {
                return facing;
            }
        }
        return null;
    }

    int getValue() {
        return value;
    }
}
