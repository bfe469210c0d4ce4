/*
 * Builds a JPEG PictureResult from raw bytes and calls onPictureTaken on every listener registered
 * on a CameraView, on the calling thread. It sits in the library's package so it can reach
 * PictureResult.Stub and the view's mListeners.
 */
package com.otaliastudios.cameraview;

/** Test stand-in for the camera engine's shot: a JPEG handed to the view's listeners as the engine does. */
public final class PictureShots {

    private PictureShots() {
    }

    public static void deliver(CameraView view, byte[] jpeg) {
        // Only the data and the format are set; the stub's other fields keep their defaults.
        PictureResult.Stub stub = new PictureResult.Stub();
        stub.data = jpeg;
        stub.format = com.otaliastudios.cameraview.controls.PictureFormat.JPEG;
        PictureResult result = new PictureResult(stub);
        for (CameraListener listener : view.mListeners) {
            listener.onPictureTaken(result);
        }
    }
}
