/*
 * Picture or video capture mode as Control constants with the integer codes 0 and 1.
 */
package app.camera.settings;

import com.otaliastudios.cameraview.controls.Control;

@SuppressWarnings("unused")
public enum CaptureMode implements Control {
    PICTURE(0),
    VIDEO(1);

    static final CaptureMode DEFAULT_VALUE = PICTURE;

    private int value;

    CaptureMode(int value) {
        this.value = value;
    }

    /**
     * Codes other than 0 and 1 fall back to PICTURE instead of returning null.
     */
    static CaptureMode fromValue(int value){
        for(CaptureMode mode : CaptureMode.values()){
            if(mode.getValue() == value){
                return mode;
            }
        }
        return DEFAULT_VALUE;
    }

    int getValue(){
        return value;
    }
}
