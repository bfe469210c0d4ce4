/*
 * Selects between two camera engine choices, coded 0 and 1, and converts a stored code back to its
 * constant.
 */
package app.camera.settings;

import com.otaliastudios.cameraview.controls.Control;

@SuppressWarnings("unused")
public enum CameraApi implements Control {

    CAMERA1(0),        // Use Camera API
    CAMERA2(1);    // Use Camera2 API.

    static final CameraApi DEFAULT_VALUE = CAMERA1;

    private int value;

    CameraApi(int value) {
        this.value = value;
    }

    /**
     * Any code other than 0 or 1, for example -1, resolves to CAMERA1, the default.
     */
    static CameraApi fromValue(int value){
        for(CameraApi api : CameraApi.values()){
            if(api.getValue() == value){
                return api;
            }
        }
        return DEFAULT_VALUE;
    }

    int getValue(){
        return value;
    }

}
