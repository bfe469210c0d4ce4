package app.filelist.adapter;

import g5.B_2;

import u5.m_2;
import u5.p_2;

/**
 * Two-argument function bound to a BindingListAdapter. invoke forwards to onCreateItemContent and
 * returns B_2.a.
 */
final class ItemContentFunction extends m_2 implements t5.p_2 {

    ItemContentFunction(Object receiver) {
        super(2, receiver, BindingListAdapter.class, "onCreateItemContent", "onCreateItemContent(Ljava/lang/Object;Landroidx/viewbinding/ViewBinding;)V", 0);
    }

    @Override
    public Object invoke(Object item, Object binding) {
        callItemContent(item, (X1.a_2) binding);
        return B_2.a;
    }

    public final void callItemContent(Object item, X1.a_2 binding) {
        // binding must be non-null; item is passed on unchecked.
        p_2.f(binding, "p1");
        ((BindingListAdapter) this.m).onCreateItemContent(item, binding);
    }
}
