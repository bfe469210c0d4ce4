/*
 * Lets BindingViewHolder call a BindingListAdapter's onCreateItemContent as a Kotlin two-argument
 * function. It is the full-bind counterpart of ChangedItemContentFunction.
 */
package app.filelist.adapter;

import kotlin.Unit;

import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

/**
 * Two-argument function bound to a BindingListAdapter. invoke forwards to onCreateItemContent and
 * returns Unit.INSTANCE.
 */
final class ItemContentFunction extends FunctionReferenceImpl implements kotlin.jvm.functions.Function2 {

    ItemContentFunction(Object receiver) {
        // Passes up the arity 2 and the adapter method's name and signature, which describe the
        // bound member.
        super(2, receiver, BindingListAdapter.class, "onCreateItemContent", "onCreateItemContent(Ljava/lang/Object;Landroidx/viewbinding/ViewBinding;)V", 0);
    }

    @Override
    public Object invoke(Object item, Object binding) {
        callItemContent(item, (androidx.viewbinding.ViewBinding) binding);
        return Unit.INSTANCE;
    }

    public final void callItemContent(Object item, androidx.viewbinding.ViewBinding binding) {
        // Only the binding is checked for null; a null item is passed through to the adapter.
        Intrinsics.checkNotNullParameter(binding, "p1");
        ((BindingListAdapter) this.receiver).onCreateItemContent(item, binding);
    }
}
