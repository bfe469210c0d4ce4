/*
 * Adapts the activity's static shareBackupsStatic call to a no-argument function, passing the held
 * activity on every invocation.
 */
package de.garverex.android.applib.backup.ui

/**
 * Share action calling the activity's share.
 */
internal class ShareAction(private val activity: BackupDumpRestoreActivity) : () -> Unit {
    override fun invoke() {
        callShare()
    }

    private fun callShare() {
        BackupDumpRestoreActivity.shareBackupsStatic(activity)
    }
}
