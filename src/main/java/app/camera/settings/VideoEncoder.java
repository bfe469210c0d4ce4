/*
 * Video encoder choices with the integer codes 0 to 2; fromValue maps a stored code back to its
 * constant.
 */
package app.camera.settings;

import com.otaliastudios.cameraview.controls.Control;

@SuppressWarnings("unused")
public enum VideoEncoder implements Control {
    DEVICE_DEFAULT(0),  // Default video encoding used by the device.
    H_263(1),
    H_264(2);

    static final VideoEncoder DEFAULT_VALUE = DEVICE_DEFAULT;

    private int value;

    VideoEncoder(int value) {
        this.value = value;
    }

    /**
     * Scans all three constants; a code outside 0 to 2 yields DEVICE_DEFAULT, never null.
     */
    static VideoEncoder fromValue(int value){
        for(VideoEncoder encoder : VideoEncoder.values()){
            if(encoder.getValue() == value){
                return encoder;
            }
        }
        return DEFAULT_VALUE;
    }

    int getValue(){
        return value;
    }
}
