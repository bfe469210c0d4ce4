/*
 * Activity base that applies the app's transitions: enter/exit after starting another activity,
 * and enter_back/exit_back after finishing or going back. It also offers a two-second guard
 * against repeated clicks, keeping the last call time per activity instance.
 */
package app.attachment;


import de.garverex.android.map.R;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import logging.Logger;
public class BaseActivity extends AppCompatActivity {
    private long lastClickTime;

    public BaseActivity() {
        this.lastClickTime = 0;
    }

    // True when called again within two seconds of the previous call.
    protected boolean isRepeatedClick() {
        boolean multiple;
        // elapsedRealtime is monotonic, so wall-clock changes cannot skew the gap; since
        // lastClickTime starts at 0, the first call counts as repeated only within two seconds of
        // boot.
        long posted = SystemClock.elapsedRealtime();
        if (posted - this.lastClickTime < 2000) {
            multiple = true;
        } else {
            multiple = false;
        }
        if (multiple) {
            Logger.debug("Multiple click executed! Time difference (ms): " + (posted - this.lastClickTime));
        }
        // This is updated on repeated calls too, so taps 1.5 s apart keep being rejected: calls at
        // 0, 1.5 and 3.0 s give false, true, true.
        this.lastClickTime = posted;
        return multiple;
    }

    public void startActivity(Intent intent, Bundle bundle) {
        super.startActivity(intent, bundle);
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    public void finishActivity(int requestCode) {
        super.finishActivity(requestCode);
        overridePendingTransition(R.anim.enter_back, R.anim.exit_back);
    }

    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.enter_back, R.anim.exit_back);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.enter_back, R.anim.exit_back);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }
}
