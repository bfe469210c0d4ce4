package de.garverex.android.applib.backup.ui

// Always yields null
object NullLambda : Function1<Any?, Nothing?> {
    /**
     * Returns null for every argument, including null.
     */
    override fun invoke(p1: Any?) = null
}
