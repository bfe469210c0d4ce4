/*
 * Java callers reach observeOnce as a static LifecycleUtils method.
 */
@file:JvmName("LifecycleUtils")

package app.config

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/** Observes until the first non-null value, then removes the observer. */
fun <T> observeOnce(liveData: LiveData<T>, owner: LifecycleOwner, observer: Observer<T>) {
    liveData.observe(owner, object : Observer<T> {
        override fun onChanged(value: T) {
            if (value != null) {
                // Removal comes before the callback, so a value set inside the callback can't be
                // delivered again; owner destruction also removes it.
                liveData.removeObserver(this)
                observer.onChanged(value)
            }
        }
    })
}
