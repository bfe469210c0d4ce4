/*
 * A device counts as a tablet when its smallest screen width is at least 600 dp, so the answer is
 * the same in either orientation.
 */
package util

import android.content.Context

object DeviceUtils {
    fun isTablet(context: Context): Boolean = context.resources.configuration.smallestScreenWidthDp >= 600
}
