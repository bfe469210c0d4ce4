/*
 * Subclasses put their action in onSafeClick. Times come from elapsedRealtime, which wall-clock
 * changes do not move. lastClickTime starts at 0, which lets the first click through.
 */
package app.widget;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that drops clicks arriving within one second of the last accepted one, so a
 * double tap starts a screen only once.
 */
public abstract class SafeClickListener implements View.OnClickListener {

    private long lastClickTime = 0;

    public abstract void onSafeClick(View v);

    @Override
    public void onClick(View v) {
        if (lastClickTime != 0 && SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        onSafeClick(v);
    }
}
