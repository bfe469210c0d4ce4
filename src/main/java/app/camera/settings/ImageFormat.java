/*
 * Picture output formats, JPEG coded 0 and DNG coded 1, with a lookup from code to constant.
 */
package app.camera.settings;

import com.otaliastudios.cameraview.controls.Control;

@SuppressWarnings("unused")
public enum ImageFormat implements Control {
    JPEG(0),     // Jpeg image data.
    DNG(1);

    static final ImageFormat DEFAULT_VALUE = JPEG;

    private int value;

    ImageFormat(int value) {
        this.value = value;
    }

    /**
     * An unmatched code, for example 2, returns JPEG, so callers never receive null.
     */
    static ImageFormat fromValue(int value){
        for(ImageFormat format : ImageFormat.values()){
            if(format.getValue() == value){
                return format;
            }
        }
        return DEFAULT_VALUE;
    }

    int getValue(){
        return value;
    }

}
