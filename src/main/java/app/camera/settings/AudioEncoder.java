/*
 * Audio encoder choices as Control constants, each tied to a fixed integer code; fromValue turns a
 * stored code back into its constant.
 */
package app.camera.settings;

import com.otaliastudios.cameraview.controls.Control;

@SuppressWarnings("unused")
public enum AudioEncoder implements Control {
    DEVICE_DEFAULT(0),
    AAC(1),
    HE_AAC(2),
    AAC_ELD(3);

    static final AudioEncoder DEFAULT_VALUE = DEVICE_DEFAULT;

    private int value;

    AudioEncoder(int value) {
        this.value = value;
    }

    /**
     * Scans all four constants in order; an unknown code such as 7 yields DEVICE_DEFAULT instead
     * of null.
     */
    static AudioEncoder fromValue(int value){
        for(AudioEncoder encoder : AudioEncoder.values()){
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
