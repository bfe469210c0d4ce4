package app.filelist.adapter;

import androidx.recyclerview.widget.RecyclerView;

import g5.B_2;

import java.util.List;

import t5.p_2;
import t5.q_2;

/**
 * One binding per holder, and its root is the item view. bind and bindChanged reuse that binding
 * for every item the holder shows.
 */
public final class BindingViewHolder<T> extends RecyclerView.D_2 {
    private final p_2<T, X1.a_2, B_2> itemContent;
    private final q_2<T, X1.a_2, List<? extends Object>, B_2> changedContent;
    private final X1.a_2 binding;

    public BindingViewHolder(p_2<? super T, ? super X1.a_2, B_2> expression, q_2<? super T, ? super X1.a_2, ? super List<? extends Object>, B_2> expression2, X1.a_2 binding) {
        // super must come first and dereferences binding, so a null binding fails here, before the
        // checks below.
        super(binding.getRoot());
        u5.p_2.f(expression, "expression");
        u5.p_2.f(expression2, "expression2");
        u5.p_2.f(binding, "binding");
        this.itemContent = (p_2<T, X1.a_2, B_2>) expression;
        this.changedContent = (q_2<T, X1.a_2, List<? extends Object>, B_2>) (q_2) expression2;
        this.binding = binding;
    }

    public final void bind(T item) {
        this.itemContent.invoke(item, this.binding);
    }

    public final void bindChanged(T item, List<? extends Object> changedContentValues) {
        // The payload list must be non-null; the item may be null.
        u5.p_2.f(changedContentValues, "changedContentValues");
        this.changedContent.e(item, this.binding, changedContentValues);
    }
}
