/*
 * Gives the data screens one error code, set to RESULT_FIRST_USER, the first value apps may
 * define.
 */
package app.result;

import android.app.Activity;

/** Result codes the data screens return. */
public enum ResultCode {
    RESULT_ERROR_DEFAULT(Activity.RESULT_FIRST_USER);

    public final int code;

    ResultCode(int code) {
        this.code = code;
    }
}
