/*
 * A two-state switch, OFF as 0 and ON as 1, used as a Control with a lookup from code to constant.
 */
package app.camera.settings;

import com.otaliastudios.cameraview.controls.Control;

@SuppressWarnings("unused")
public enum ToggleState implements Control {
    OFF(0),
    ON(1);

    static final ToggleState DEFAULT_VALUE = OFF;

    private int value;

    ToggleState(int value) {
        this.value = value;
    }

    /**
     * Unknown codes map to OFF, the default, rather than to null.
     */
    static ToggleState fromValue(int value){
        for(ToggleState mode : ToggleState.values()){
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
