/*
 * List adapter specialized for Feature items. Its DiffItemCallback treats features with equal IDs
 * as the same item and compares contents with compareTo. For changed items it builds a payload
 * naming the attributes that differ, which BindingListAdapter routes to the partial-rebind path.
 * submitFeatures passes a feature list to the diffing submitList.
 */
package app.filelist.adapter;

import androidx.recyclerview.widget.DiffUtil;

import de.garverex.android.feature.Feature;

import app.feature.MutableFeature;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public abstract class DiffListAdapter extends BindingListAdapter<Feature> {

    protected static class DiffItemCallback extends DiffUtil.ItemCallback<Feature> {
        public DiffItemCallback() {
        }

        @Override
        public boolean areContentsTheSame(Feature oldItem, Feature newItem) {
            Intrinsics.checkNotNullParameter(oldItem, "oldFeature");
            Intrinsics.checkNotNullParameter(newItem, "newFeature");
            // Contents count as equal only when compareTo reports 0, so the ordering defined by
            // Feature decides whether an item is redrawn.
            return oldItem.compareTo(newItem) == 0;
        }

        @Override
        public boolean areItemsTheSame(Feature oldItem, Feature newItem) {
            Intrinsics.checkNotNullParameter(oldItem, "oldFeature");
            Intrinsics.checkNotNullParameter(newItem, "newFeature");
            return Intrinsics.areEqual(oldItem.getID(), newItem.getID());
        }

        public Object getChangePayload(Feature oldItem, Feature newItem) {
            Intrinsics.checkNotNullParameter(oldItem, "oldFeature");
            Intrinsics.checkNotNullParameter(newItem, "newFeature");
            // First collects the names declared by the old feature's type whose values differ
            // between the two features.
            List changes = new ArrayList();
            Iterable<String> names = oldItem.getFeatureType().getNames();
            Intrinsics.checkNotNullExpressionValue(names, "getNames(...)");
            for (String str : names) {
                if (!Intrinsics.areEqual(oldItem.getAttribute(str), newItem.getAttribute(str))) {
                    Intrinsics.checkNotNull(str);
                    changes.add(str);
                }
            }
            // Then checks a MutableFeature's own attribute map against the new item's values. Only
            // the old item's keys are visited here, so an attribute present only on the new item
            // is caught only by the loop above.
            if (oldItem instanceof MutableFeature) {
                Map<String, Object> map = ((MutableFeature) oldItem).getAttributeMap();
                if (map != null) {
                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                        String str2 = entry.getKey();
                        if (!Intrinsics.areEqual(entry.getValue(), newItem.getAttributeValue(str2))) {
                            Intrinsics.checkNotNull(str2);
                            changes.add(str2);
                        }
                    }
                }
            }
            // The two loops can report the same name, so duplicates are removed: if "name" differs
            // in both, the payload is ["name"]. With no differing attribute, DiffUtil's default
            // payload of null is returned, which leads to a full rebind.
            List<String> attrList = CollectionsKt.distinct(changes);
            return attrList.isEmpty() ? super.getChangePayload(oldItem, newItem) : attrList;
        }
    }

    public DiffListAdapter(DiffUtil.ItemCallback<Feature> diffCallback) {
        super(diffCallback);
        Intrinsics.checkNotNullParameter(diffCallback, "diffCallback");
    }

    public final void submitFeatures(List<? extends Feature> list) {
        submitList((List) list);
    }
}
