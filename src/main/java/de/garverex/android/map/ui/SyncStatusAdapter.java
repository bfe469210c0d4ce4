/*
 * Backs a RecyclerView with one row per sync status, identified by its module key. updateItems
 * merges a new list into the shown one by key and sends one notification per changed, removed or
 * inserted row instead of a full refresh. New keys are appended at the end. Each
 * SyncStatusViewHolder draws the title, status text, progress bar and icon of a row from its
 * status. Icon clicks go to the listener given to the constructor.
 */
package de.garverex.android.map.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.text.StringsKt;

import kotlin.collections.CollectionsKt;

import de.garverex.android.module.Module;
import de.garverex.android.util.SyncStatusManager;

import java.util.ArrayList;
import java.util.List;

public final class SyncStatusAdapter extends RecyclerView.Adapter<SyncStatusAdapter.SyncStatusViewHolder> {

    public interface OnSyncStatusClickListener {
        void onSyncStatusClicked(SyncStatusManager.SyncStatus syncStatus);
    }

    /**
     * Display order of the rows, changed only by updateItems.
     */
    private final List<SyncStatusManager.SyncStatus> items = new ArrayList<>();
    private final OnSyncStatusClickListener listener;

    public SyncStatusAdapter(OnSyncStatusClickListener listener) {
        this.listener = listener;
    }

    @Override
    public SyncStatusViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(2131492984, parent, false);
        return new SyncStatusViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(SyncStatusViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Linear search on module key; returns the first matching position, or -1 when no row has that
     * key.
     */
    public final int positionOfId(int moduleKey) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            if (items.get(i).getModuleKey() == moduleKey) {
                return i;
            }
        }
        return -1;
    }

    // Keeps items whose module key is still present, drops the others and appends the new ones.
    public final void updateItems(List<SyncStatusManager.SyncStatus> newItems) {
        // The count is read by notifyItemRangeRemoved before clearing; swapping these two lines
        // would report a range of zero rows.
        if (newItems == null || newItems.isEmpty()) {
            notifyItemRangeRemoved(0, getItemCount());
            items.clear();
            return;
        }

        List<SyncStatusManager.SyncStatus> itemsToRemove = new ArrayList<>();
        int index = 0;
        // Example: current keys [1,2,3], new keys [2,4]. Key 1 is removed at 0. Key 2 is changed
        // at 1-1=0. Key 3 is removed at 2-1=1. Then 4 is inserted at position 1.
        for (Object currentItem : items) {
            int currentIndex = index++;
            // The counter turns negative only after Integer.MAX_VALUE rows; that case throws
            // instead of notifying a bogus position.
            if (currentIndex < 0) {
                CollectionsKt.throwIndexOverflow();
            }
            SyncStatusManager.SyncStatus current = (SyncStatusManager.SyncStatus) currentItem;
            List<SyncStatusManager.SyncStatus> newItemsList = newItems;
            // The list of new keys is rebuilt on each pass; collectionSizeOrDefault presizes it to
            // the collection's size.
            List<Integer> newIds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(newItemsList, 10));
            for (SyncStatusManager.SyncStatus status : newItemsList) {
                newIds.add(status.getModuleKey());
            }
            if (newIds.contains(current.getModuleKey())) {
                // For a kept key the row is rebound, but the list keeps its existing SyncStatus
                // object; new objects are added only for keys not yet shown.
                notifyItemChanged(currentIndex - itemsToRemove.size());
                continue;
            }

            // Each removal is reported at its position after the removals already reported.
            notifyItemRemoved(currentIndex - itemsToRemove.size());
            itemsToRemove.add(current);
        }

        // Removal waits until the loop ends because changing items while iterating it with
        // for-each would throw ConcurrentModificationException.
        items.removeAll(itemsToRemove);

        List<SyncStatusManager.SyncStatus> itemsToAdd = new ArrayList<>();
        for (SyncStatusManager.SyncStatus newItem : newItems) {
            Iterable<SyncStatusManager.SyncStatus> currentItemsIterable = items;
            List<Integer> currentIds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(currentItemsIterable, 10));
            for (SyncStatusManager.SyncStatus item : currentItemsIterable) {
                currentIds.add(item.getModuleKey());
            }
            // Keys are checked only against items, not against itemsToAdd, so two new entries with
            // the same unseen key are both appended.
            if (!currentIds.contains(newItem.getModuleKey())) {
                itemsToAdd.add(newItem);
            }
        }

        // Read before addAll so the inserted range starts just after the rows that are kept.
        int previousSize = getItemCount();
        items.addAll(itemsToAdd);
        notifyItemRangeInserted(previousSize, itemsToAdd.size());
    }

    public static final class SyncStatusViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView subtitleView;
        private final ContentLoadingProgressBar progressBar;
        private final ImageView iconView;
        private final OnSyncStatusClickListener listener;

        public SyncStatusViewHolder(View itemView, OnSyncStatusClickListener listener) {
            super(itemView);
            this.titleView = itemView.findViewById(2131297324);
            this.subtitleView = itemView.findViewById(2131297325);
            this.progressBar = (ContentLoadingProgressBar) itemView.findViewById(2131297050);
            this.iconView = itemView.findViewById(2131296447);
            this.listener = listener;
        }

        public final void bind(SyncStatusManager.SyncStatus syncStatus) {
            Module module = syncStatus.getModule();
            String permissionName = module.getPermissionName();
            // Uses the permission name unless it is null or blank, then the module name.
            String title = (permissionName == null || StringsKt.isBlank(permissionName))
                    ? module.getName()
                    : module.getPermissionName();
            titleView.setText(title);

            String status = syncStatus.getStatus().getLabel();
            // Error detail is added only when it is not blank.
            if (syncStatus.getStatus() == SyncStatusManager.Status.ERROR && !StringsKt.isBlank(syncStatus.getText())) {
                status = status + ": " + syncStatus.getText();
            }
            subtitleView.setText(status);

            // Holders are recycled, so a grey or red tint from an earlier CANCELED or ERROR
            // binding must be cleared before this status is drawn.
            progressBar.getProgressDrawable().clearColorFilter();

            switch (syncStatus.getStatus()) {
                case PENDING:
                    progressBar.setIndeterminate(true);
                    setIconState(false);
                    break;
                case RUNNING:
                    // Replaces the subtitle set above; text is added when its length is nonzero,
                    // so whitespace-only text is still shown here, unlike in the ERROR check.
                    StringBuilder builder = new StringBuilder();
                    if (syncStatus.getText().length() > 0) {
                        builder.append(syncStatus.getStatus().getLabel());
                        builder.append(": ");
                        builder.append(syncStatus.getText());
                    } else {
                        builder.append(syncStatus.getStatus().getLabel());
                    }
                    subtitleView.setText(builder);
                    progressBar.setIndeterminate(false);
                    long progress = syncStatus.getProgressCurrent();
                    long max = syncStatus.getProgressMax();
                    // With no usable maximum the bar shows zero and keeps its old max. Otherwise 3
                    // of 10 gives max 10 and progress 3, and negative progress shows as 0.
                    if (max <= 0L) {
                        progressBar.setProgress(0);
                    } else {
                        progressBar.setMax((int) max);
                        progressBar.setProgress(Math.max((int) progress, 0));
                    }
                    setIconState(false);
                    break;
                case FINISHED:
                    progressBar.setIndeterminate(false);
                    progressBar.setMax(100);
                    progressBar.setProgress(100);
                    setIconState(true);
                    break;
                case CANCELED:
                    progressBar.setIndeterminate(false);
                    progressBar.setMax(100);
                    progressBar.setProgress(100);
                    Drawable canceledDrawable = progressBar.getProgressDrawable();
                    // MULTIPLY tints the full bar; setting the same drawable again applies the
                    // filtered drawable to the bar.
                    canceledDrawable.setColorFilter(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY));
                    progressBar.setProgressDrawable(canceledDrawable);
                    setIconState(true);
                    break;
                case ERROR:
                    progressBar.setIndeterminate(false);
                    progressBar.setMax(100);
                    progressBar.setProgress(100);
                    Drawable errorDrawable = progressBar.getProgressDrawable();
                    errorDrawable.setColorFilter(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY));
                    progressBar.setProgressDrawable(errorDrawable);
                    setIconState(true);
                    break;
                // Any other status leaves the bar and icon as the recycled view last had them.
                default:
                    break;
            }

            // Set on every bind so a recycled row reports its current status. setIconState
            // disables the icon in finished states, and a disabled view performs no clicks, so
            // only PENDING and RUNNING rows reach the listener.
            iconView.setOnClickListener(view -> listener.onSyncStatusClicked(syncStatus));
        }

        /**
         * True disables the icon and shows one image; false enables it and shows the other.
         */
        private void setIconState(boolean finishedState) {
            if (finishedState) {
                iconView.setEnabled(false);
                iconView.setImageResource(2131230880);
            } else {
                iconView.setEnabled(true);
                iconView.setImageResource(2131230879);
            }
        }
    }
}
