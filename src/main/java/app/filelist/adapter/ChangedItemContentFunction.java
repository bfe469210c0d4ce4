package app.filelist.adapter;

import g5.B_2;

import java.util.List;

import t5.q_2;

import u5.m_2;
import u5.p_2;

/**
 * Three-argument function bound to a BindingListAdapter. e() forwards the item, binding and
 * changed-component list to onCreateChangedItemContent.
 */
final class ChangedItemContentFunction extends m_2 implements q_2 {

    ChangedItemContentFunction(Object receiver) {
        super(3, receiver, BindingListAdapter.class, "onCreateChangedItemContent", "onCreateChangedItemContent(Ljava/lang/Object;Landroidx/viewbinding/ViewBinding;Ljava/util/List;)V", 0);
    }

    @Override
    public Object e(Object item, Object binding, Object changedComponents) {
        callChangedItemContent(item, (X1.a_2) binding, (List) changedComponents);
        return B_2.a;
    }

    public final void callChangedItemContent(Object item, X1.a_2 binding, List changedComponents) {
        // binding and the changed list are checked before the adapter runs; the item is not
        // checked.
        p_2.f(binding, "p1");
        p_2.f(changedComponents, "p2");
        ((BindingListAdapter) this.m).onCreateChangedItemContent(item, binding, changedComponents);
    }
}
