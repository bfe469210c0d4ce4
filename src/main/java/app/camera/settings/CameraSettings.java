/*
 * Reads camera options once, at construction, from a styled attribute array and stores each one as
 * its raw integer code. Each getter turns its code back into the matching enum on every call. When
 * an attribute is absent, TypedArray.getInteger yields the supplied default, which is the enum's
 * DEFAULT_VALUE code or, for facing, the code of the direction chosen from the device's cameras. A
 * code that matches no constant resolves to that enum's default, except facing, whose lookup gives
 * null.
 */
package app.camera.settings;

import android.content.Context;
import android.content.res.TypedArray;

import com.otaliastudios.cameraview.R;

public class CameraSettings {

    /**
     * Codes are stored exactly as read and are not checked here, so an out-of-range number stays
     * in the field and is only resolved by the getters.
     */
    private int previewType;
    private int facing;
    private int flashMode;
    private int gridMode;
    private int whiteBalance;
    private int captureMode;
    private int toggleState;
    private int audioChannelModeValue;
    private int videoEncoder;
    private int audioEncoder;
    private int cameraApi;
    private int imageFormat;

    /**
     * The context is read only to pick the facing default, and CameraFacing.getDefaultFacing
     * accepts null and then picks BACK. For example, with no cameraPreview attribute set,
     * previewType holds GL_SURFACE's code 2.
     */
    public CameraSettings(Context context, TypedArray typedArray){
        previewType = typedArray.getInteger(R.styleable.CameraView_cameraPreview, PreviewType.DEFAULT_VALUE.getValue());
        facing = typedArray.getInteger(R.styleable.CameraView_cameraFacing, CameraFacing.getDefaultFacing(context).getValue());
        flashMode = typedArray.getInteger(R.styleable.CameraView_cameraFlash, FlashMode.DEFAULT_VALUE.getValue());
        gridMode = typedArray.getInteger(R.styleable.CameraView_cameraGrid, GridMode.DEFAULT_VALUE.getValue());
        whiteBalance = typedArray.getInteger(R.styleable.CameraView_cameraWhiteBalance, WhiteBalance.DEFAULT_VALUE.getValue());
        captureMode = typedArray.getInteger(R.styleable.CameraView_cameraMode, CaptureMode.DEFAULT_VALUE.getValue());
        toggleState = typedArray.getInteger(R.styleable.CameraView_cameraHdr, ToggleState.DEFAULT_VALUE.getValue());
        audioChannelModeValue = typedArray.getInteger(R.styleable.CameraView_cameraAudio, AudioChannelMode.DEFAULT_VALUE.getValue());
        videoEncoder = typedArray.getInteger(R.styleable.CameraView_cameraVideoCodec, VideoEncoder.DEFAULT_VALUE.getValue());
        audioEncoder = typedArray.getInteger(R.styleable.CameraView_cameraAudioCodec, AudioEncoder.DEFAULT_VALUE.getValue());
        cameraApi = typedArray.getInteger(R.styleable.CameraView_cameraEngine, CameraApi.DEFAULT_VALUE.getValue());
        imageFormat = typedArray.getInteger(R.styleable.CameraView_cameraPictureFormat, ImageFormat.DEFAULT_VALUE.getValue());
    }

    public AudioChannelMode getAudioChannelMode(){
        return AudioChannelMode.fromValue(this.audioChannelModeValue);
    }

    public AudioEncoder getAudioEncoder(){
        return AudioEncoder.fromValue(this.audioEncoder);
    }

    public CameraApi getCameraApi(){
        return CameraApi.fromValue(this.cameraApi);
    }

    /**
     * Can return null, because CameraFacing.fromValue has no fallback: a stored code of 5 matches
     * neither BACK (0) nor FRONT (1).
     */
    public CameraFacing getFacing(){
        return CameraFacing.fromValue(this.facing);
    }

    public FlashMode getFlashMode(){
        return FlashMode.fromValue(this.flashMode);
    }

    public GridMode getGridMode(){
        return GridMode.fromValue(this.gridMode);
    }

    public ToggleState getToggleState(){

        return ToggleState.fromValue(this.toggleState);
    }

    public CaptureMode getCaptureMode(){
        return CaptureMode.fromValue(this.captureMode);
    }

    public ImageFormat getImageFormat(){
        return ImageFormat.fromValue(this.imageFormat);
    }

    public PreviewType getPreviewType(){
        return PreviewType.fromValue(this.previewType);
    }

    public VideoEncoder getVideoEncoder(){
        return VideoEncoder.fromValue(this.videoEncoder);
    }

    public WhiteBalance getWhiteBalance(){
        return WhiteBalance.fromValue(this.whiteBalance);
    }
}
