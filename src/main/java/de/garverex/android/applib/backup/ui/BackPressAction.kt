package de.garverex.android.applib.backup.ui

/**
 * Back press action to simulate if back button is pressed.
 */
internal class BackPressAction(private val activity: BackupDumpRestoreActivity) : () -> Unit {
    override fun invoke() {
        callOnBackPressed()
    }

    /**
     * Suppresses the deprecation warning for onBackPressed, which is called directly below.
     */
    @Suppress("DEPRECATION")
    private fun callOnBackPressed() {
        activity.onBackPressed()
    }
}
