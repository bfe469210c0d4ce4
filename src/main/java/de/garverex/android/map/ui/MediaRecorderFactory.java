/*
 * Builds the MediaRecorder for the geonote voice memo through one static call; the class cannot be
 * instantiated.
 */
package de.garverex.android.map.ui;

import android.content.Context;
import android.media.MediaRecorder;

/** Creates the recorder of the geonote voice memo. */
public final class MediaRecorderFactory {

    private MediaRecorderFactory() {
    }

    public static MediaRecorder createMediaRecorder(Context context) {
        return new MediaRecorder(context);
    }
}
