/*
 * RecyclerView list adapter that hands view creation and content binding to subclasses.
 * onCreateViewHolder pairs the subclass's binding with two function objects that call back into
 * this adapter's onCreateItemContent and onCreateChangedItemContent, so a holder never needs to
 * know the adapter type.
 */
package app.filelist.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public abstract class BindingListAdapter<T> extends ListAdapter<T, BindingViewHolder<T>> {

    public BindingListAdapter(DiffUtil.ItemCallback<T> diffCallback) {
        super(diffCallback);
        Intrinsics.checkNotNullParameter(diffCallback, "diffCallback");
    }

    public abstract androidx.viewbinding.ViewBinding createBinding(ViewGroup parent);

    @Override
    public void onBindViewHolder(BindingViewHolder<T> holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        holder.bind(getItem(position));
    }

    @Override
    public void onBindViewHolder(BindingViewHolder<T> holder, int position, List<Object> payloads) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        Intrinsics.checkNotNullParameter(payloads, "payloads");
        // A non-empty payload list means only the listed parts changed, so the partial-update path
        // runs. An empty list falls back to a full rebind through the two-argument overload.
        if (!payloads.isEmpty()) {
            holder.bindChanged(getItem(position), payloads);
        } else {
            onBindViewHolder(holder, position);
        }
    }

    @Override
    public BindingViewHolder<T> onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        return new BindingViewHolder<>(new ItemContentFunction(this), new ChangedItemContentFunction(this), createBinding(parent));
    }

    public abstract void onCreateItemContent(T t, androidx.viewbinding.ViewBinding binding);

    public abstract void onCreateChangedItemContent(T t, androidx.viewbinding.ViewBinding binding, List<? extends Object> changedComponents);
}
