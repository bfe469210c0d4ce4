package app.camera.settings;

import android.content.Context;
import android.content.res.TypedArray;

import app.camera.AttrIds;

/**
 * Holds each setting as its raw integer code and converts it to an enum on every get, so the
 * fallback for an unknown code applies when the setting is read.
 */
public class CameraSettings {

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
     * Each attribute missing from the typed array takes its enum's default code. The context is
     * used only to choose the default facing.
     */
    public CameraSettings(Context context, TypedArray typedArray){
        previewType = typedArray.getInteger(AttrIds.previewType, PreviewType.DEFAULT_VALUE.getValue());
        // The default facing is decided once, here: BACK if available, else FRONT, else BACK.
        facing = typedArray.getInteger(AttrIds.facing, CameraFacing.getDefaultFacing(context).getValue());
        flashMode = typedArray.getInteger(AttrIds.flashMode, FlashMode.DEFAULT_VALUE.getValue());
        gridMode = typedArray.getInteger(AttrIds.gridMode, GridMode.DEFAULT_VALUE.getValue());
        whiteBalance = typedArray.getInteger(AttrIds.whiteBalance, WhiteBalance.DEFAULT_VALUE.getValue());
        captureMode = typedArray.getInteger(AttrIds.captureMode, CaptureMode.DEFAULT_VALUE.getValue());
        toggleState = typedArray.getInteger(AttrIds.toggleState, ToggleState.DEFAULT_VALUE.getValue());
        audioChannelModeValue = typedArray.getInteger(AttrIds.audioChannelMode, AudioChannelMode.DEFAULT_VALUE.getValue());
        videoEncoder = typedArray.getInteger(AttrIds.videoEncoder, VideoEncoder.DEFAULT_VALUE.getValue());
        audioEncoder = typedArray.getInteger(AttrIds.audioEncoder, AudioEncoder.DEFAULT_VALUE.getValue());
        cameraApi = typedArray.getInteger(AttrIds.cameraApi, CameraApi.DEFAULT_VALUE.getValue());
        imageFormat = typedArray.getInteger(AttrIds.imageFormat, ImageFormat.DEFAULT_VALUE.getValue());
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
     * Unlike the other getters this can return null, because CameraFacing.fromValue has no default
     * for unknown codes.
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
