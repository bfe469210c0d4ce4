/*
 * Forwards the extras of each received broadcast to the callback given at construction, with no
 * filtering of its own.
 */
package app.gnss;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public final class ExtrasReceiver extends BroadcastReceiver {
    private ExtrasReceiver.ExtrasCallback callback;

    public ExtrasReceiver(ExtrasReceiver.ExtrasCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // Broadcasts without extras, and a receiver built with a null callback, are dropped
        // silently.
        if(callback == null || extras == null) {
            return;
        }
        callback.onExtras(extras);
    }

    public interface ExtrasCallback {
        void onExtras(Bundle extras);
    }
}
