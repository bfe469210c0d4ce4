package app.camera.settings;

import com.otaliastudios.cameraview.controls.Control;

@SuppressWarnings("unused")
public enum PreviewType implements Control {

    SURFACE(0),    // Use a {surfaceView} as a preview implementation
    TEXTURE(1),    // Use a textureView as a preview implementation
    GL_SURFACE(2); // Use a glSurfaceView as a preview implementation

    /**
     * GL_SURFACE is both the attribute default and the fallback for unknown codes in fromValue.
     */
    static final PreviewType DEFAULT_VALUE = GL_SURFACE;

    private int value;

     PreviewType(int value) {
        this.value = value;
    }

    int getValue(){
        return value;
    }

    /**
     * Linear scan over values(); codes outside 0 to 2 return GL_SURFACE.
     */
    static PreviewType fromValue(int value){
         for(PreviewType previewType : PreviewType.values()){
             if(previewType.getValue() == value){
                 return previewType;
             }
         }
         return DEFAULT_VALUE;
    }
}
