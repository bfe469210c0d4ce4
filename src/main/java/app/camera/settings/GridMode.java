package app.camera.settings;

import com.otaliastudios.cameraview.controls.Control;

@SuppressWarnings("unused")
public enum GridMode implements Control {
    OFF(0),       // Don't show the grid.
    DRAW_3X3(1),  // Show a 3x3 grid.
    DRAW_4X4(2),  // Show a 4x4 grid.
    DRAW_PHI(3);  // Show a PHI grid.

    static final GridMode DEFAULT_VALUE = OFF;

    private int value;

    GridMode(int value) {
        this.value = value;
}

    /**
     * Codes outside 0 to 3 fall back to OFF, so an invalid value hides the grid instead of
     * failing.
     */
    static GridMode fromValue(int value) {
        for (GridMode mode : GridMode.values()) {
            if (mode.getValue() == value) {
                return mode;
            }
        }
        return DEFAULT_VALUE;
    }

    int getValue() {
        return value;
    }
}
