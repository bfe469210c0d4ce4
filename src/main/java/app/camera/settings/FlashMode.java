package app.camera.settings;

import com.otaliastudios.cameraview.controls.Control;

@SuppressWarnings("unused")
public enum FlashMode implements Control {
    OFF(0),      // No flash will be used.
    ON(1),       // Always use flash.
    AUTO(2),     // Auto-detecting if flash should be used.
    TORCH(3);    // Turn on the torch.

    static final FlashMode DEFAULT_VALUE = OFF;

    private int value;

    FlashMode(int value) {
        this.value = value;
    }


    /**
     * Unknown codes fall back to OFF, so an invalid attribute value never enables the flash or
     * torch.
     */
    static FlashMode fromValue(int value){
        for(FlashMode mode : FlashMode.values()){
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
