package app.camera.settings;

import android.content.Context;

import app.camera.PermissionChecker;

public enum CameraFacing implements ConfigValue {
    BACK(0),   // Direction camera faces relative to device screen.
    FRONT(1);

    private int value;

    CameraFacing(int value) {
        this.value = value;
    }

    /**
     * A null context skips the availability checks and yields BACK; BACK is also the result when
     * neither facing is available.
     */
    static CameraFacing getDefaultFacing(Context context) {
        if (context == null) {
            return BACK;
        } else if (PermissionChecker.isAvailable(context, BACK)) {
            return BACK;
        } else if (PermissionChecker.isAvailable(context, FRONT)) {
            return FRONT;
        } else {
            return BACK;
        }
    }

    /**
     * Returns null for unknown codes; this enum has no DEFAULT_VALUE to fall back to.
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
