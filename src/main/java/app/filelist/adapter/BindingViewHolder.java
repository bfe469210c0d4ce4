/*
 * Holds one view binding together with two callbacks. bind runs the full-content callback and
 * bindChanged runs the partial-update callback with the change list; each receives this holder's
 * binding.
 */
package app.filelist.adapter;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;

import java.util.List;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class BindingViewHolder<T> extends RecyclerView.ViewHolder {
    private final Function2<T, androidx.viewbinding.ViewBinding, Unit> itemContent;
    private final Function3<T, androidx.viewbinding.ViewBinding, List<? extends Object>, Unit> changedContent;
    private final androidx.viewbinding.ViewBinding binding;

    public BindingViewHolder(Function2<? super T, ? super androidx.viewbinding.ViewBinding, Unit> expression, Function3<? super T, ? super androidx.viewbinding.ViewBinding, ? super List<? extends Object>, Unit> expression2, androidx.viewbinding.ViewBinding binding) {
        // The binding's root view becomes the item view that RecyclerView manages. The binding is
        // dereferenced here, before the null checks below run.
        super(binding.getRoot());
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(expression, "expression");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(expression2, "expression2");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(binding, "binding");
        // Unchecked casts narrow the wildcard parameter types to exact ones. The callbacks only
        // consume their arguments, so passing T and ViewBinding to them stays type-correct.
        this.itemContent = (Function2<T, androidx.viewbinding.ViewBinding, Unit>) expression;
        this.changedContent = (Function3<T, androidx.viewbinding.ViewBinding, List<? extends Object>, Unit>) (Function3) expression2;
        this.binding = binding;
    }

    public final void bind(T item) {
        this.itemContent.invoke(item, this.binding);
    }

    public final void bindChanged(T item, List<? extends Object> changedContentValues) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(changedContentValues, "changedContentValues");
        this.changedContent.invoke(item, this.binding, changedContentValues);
    }
}
