/*
 * Three-argument function object bound to a BindingListAdapter. invoke casts its raw arguments,
 * forwards them to the adapter's onCreateChangedItemContent and returns Unit.INSTANCE.
 */
package app.filelist.adapter;

import kotlin.Unit;

import java.util.List;

import kotlin.jvm.functions.Function3;

import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

final class ChangedItemContentFunction extends FunctionReferenceImpl implements Function3 {

    ChangedItemContentFunction(Object receiver) {
        // Records the arity 3, the bound receiver adapter, and the referenced method's name and
        // JVM signature.
        super(3, receiver, BindingListAdapter.class, "onCreateChangedItemContent", "onCreateChangedItemContent(Ljava/lang/Object;Landroidx/viewbinding/ViewBinding;Ljava/util/List;)V", 0);
    }

    @Override
    public Object invoke(Object item, Object binding, Object changedComponents) {
        callChangedItemContent(item, (androidx.viewbinding.ViewBinding) binding, (List) changedComponents);
        return Unit.INSTANCE;
    }

    public final void callChangedItemContent(Object item, androidx.viewbinding.ViewBinding binding, List changedComponents) {
        // The binding and the change list must be non-null; the item may be null.
        Intrinsics.checkNotNullParameter(binding, "p1");
        Intrinsics.checkNotNullParameter(changedComponents, "p2");
        ((BindingListAdapter) this.receiver).onCreateChangedItemContent(item, binding, changedComponents);
    }
}
