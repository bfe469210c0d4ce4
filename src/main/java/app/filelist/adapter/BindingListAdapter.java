package app.filelist.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.h_2;
import androidx.recyclerview.widget.n_2;

import java.util.List;

import u5.p_2;

/**
 * Every row is backed by a binding from createBinding. Subclasses fill it through
 * onCreateItemContent, or through onCreateChangedItemContent for partial updates.
 */
public abstract class BindingListAdapter<T> extends n_2<T, BindingViewHolder<T>> {

    public BindingListAdapter(h_2.d_2<T> diffCallback) {
        super(diffCallback);
        p_2.f(diffCallback, "diffCallback");
    }

    public abstract X1.a_2 createBinding(ViewGroup parent);

    @Override
    public void s(BindingViewHolder<T> holder, int position) {
        p_2.f(holder, "holder");
        holder.bind(D(position));
    }

    @Override
    public void t(BindingViewHolder<T> holder, int position, List<Object> payloads) {
        p_2.f(holder, "holder");
        p_2.f(payloads, "payloads");
        // Payloads rebind only the changed parts. An empty payload list falls back to a full bind.
        if (!payloads.isEmpty()) {
            holder.bindChanged(D(position), payloads);
        } else {
            s(holder, position);
        }
    }

    @Override
    public BindingViewHolder<T> u(ViewGroup parent, int viewType) {
        p_2.f(parent, "parent");
        // Both function objects call back into this adapter, so every holder created here forwards
        // to the same instance.
        return new BindingViewHolder<>(new ItemContentFunction(this), new ChangedItemContentFunction(this), createBinding(parent));
    }

    public abstract void onCreateItemContent(T t, X1.a_2 binding);

    public abstract void onCreateChangedItemContent(T t, X1.a_2 binding, List<? extends Object> changedComponents);
}
