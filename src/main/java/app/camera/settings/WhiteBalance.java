package app.camera.settings;

import com.otaliastudios.cameraview.controls.Control;

@SuppressWarnings("unused")
public enum WhiteBalance implements Control {
    AUTO(0),         // Application automatically adjusts white balance.
    INCANDESCENT(1), // Take pictures under incandescent lighting.
    FLUORESCENT(2),  // Take pictures under fluorescent lighting.
    DAYLIGHT(3),     // Take pictures under sunshine lighting.
    CLOUDY(4);       // Take pictures under cloudy lighting.

    static final WhiteBalance DEFAULT_VALUE = AUTO;

    private int value;

    WhiteBalance(int value) {
        this.value = value;
    }

    /**
     * Codes outside 0 to 4 resolve to AUTO, so an invalid value never forces a fixed lighting
     * preset.
     */
    static WhiteBalance fromValue(int value){
        for(WhiteBalance balance : WhiteBalance.values()){
            if(balance.getValue() == value){
                return balance;
            }
        }
        return DEFAULT_VALUE;
    }

    int getValue(){
        return value;
    }
}
