package app.camera.settings;

import com.otaliastudios.cameraview.controls.Control;

@SuppressWarnings("unused")
public enum AudioChannelMode implements Control {
    OFF(0),        // Disabled audio input
    ON(1),         // Enable audio input and use default
    MONO(2),       // Enable audio input using 1 channels
    STEREO(3);     // Enable audio input using 2 channels

    static final AudioChannelMode DEFAULT_VALUE = ON;

    private int value;

    AudioChannelMode(int value) {
        this.value = value;
    }

    /**
     * Maps an integer code back to a mode; any code outside 0 to 3 yields ON, the default, rather
     * than null.
     */
    static AudioChannelMode fromValue(int value){
        for(AudioChannelMode mode : AudioChannelMode.values()){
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
