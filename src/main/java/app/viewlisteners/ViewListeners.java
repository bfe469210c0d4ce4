/*
 * Gives a View a lazily created ViewListenerHolder, stored as a tag under listenerTagKey, through
 * which listeners are added and removed. A separate Boolean tag under flagTagKey marks a view.
 * hasFlaggedParent checks that flag on the view's ancestors.
 */
package app.viewlisteners;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewParent;

import androidx.core.view.ViewKt;
import androidx.customview.poolingcontainer.PoolingContainerListener;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

public final class ViewListeners {
    private static final int listenerTagKey = ViewTagIds.listenerTagId;
    private static final int flagTagKey = ViewTagIds.flagTagId;

    @SuppressLint("ExecutorRegistration")
    public static final void addListener(View receiver, PoolingContainerListener listener) {
        Intrinsics.checkNotNullParameter(receiver, "<this>");
        Intrinsics.checkNotNullParameter(listener, "listener");
        getOrCreateHolder(receiver).addListener(listener);
    }

    /**
     * The holder is created on first access and then reused for the view's lifetime as a tag.
     * removeListener goes through here too, so it creates an empty holder when none exists.
     */
    private static final ViewListenerHolder getOrCreateHolder(View view) {
        ViewListenerHolder holder = (ViewListenerHolder) view.getTag(listenerTagKey);
        if (holder == null) {
            holder = new ViewListenerHolder();
            view.setTag(listenerTagKey, holder);
        }
        return holder;
    }

    public static final boolean isFlagSet(View receiver) {
        Intrinsics.checkNotNullParameter(receiver, "<this>");
        Object obj = receiver.getTag(flagTagKey);
        // A missing tag or a non-Boolean tag value counts as false.
        Boolean bool = obj instanceof Boolean ? (Boolean) obj : null;
        return bool != null ? bool.booleanValue() : false;
    }

    public static final boolean hasFlaggedParent(View receiver) {
        Intrinsics.checkNotNullParameter(receiver, "<this>");
        // Walks the ancestors from the direct parent upward. The view itself is not checked, and
        // parents that are not Views are skipped.
        for (Iterator<ViewParent> iterator = ViewKt.getAncestors(receiver).iterator(); iterator.hasNext();) {
            ViewParent viewParent = iterator.next();
            if ((viewParent instanceof View) && ViewListeners.isFlagSet((View) viewParent)) {
                return true;
            }
        }
        return false;
    }

    @SuppressLint("ExecutorRegistration")
    public static final void removeListener(View receiver, PoolingContainerListener listener) {
        Intrinsics.checkNotNullParameter(receiver, "<this>");
        Intrinsics.checkNotNullParameter(listener, "listener");
        getOrCreateHolder(receiver).removeListener(listener);
    }
}
