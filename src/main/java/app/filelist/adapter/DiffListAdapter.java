package app.filelist.adapter;

import androidx.recyclerview.widget.h_2;

import de.garverex.android.feature.Feature;

import app.feature.MutableFeature;

import h5.s_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import u5.p_2;

public abstract class DiffListAdapter extends BindingListAdapter<Feature> {

    /**
     * a() is true when compareTo returns 0, and b() is true when the IDs are equal. c() returns
     * the names of changed attributes.
     */
    protected static class DiffItemCallback extends h_2.d_2<Feature> {
        public DiffItemCallback() {
        }

        @Override
        public boolean a(Feature oldItem, Feature newItem) {
            p_2.f(oldItem, "oldFeature");
            p_2.f(newItem, "newFeature");
            return oldItem.compareTo(newItem) == 0;
        }

        @Override
        public boolean b(Feature oldItem, Feature newItem) {
            p_2.f(oldItem, "oldFeature");
            p_2.f(newItem, "newFeature");
            return p_2.b(oldItem.getID(), newItem.getID());
        }

        public Object c(Feature oldItem, Feature newItem) {
            p_2.f(oldItem, "oldFeature");
            p_2.f(newItem, "newFeature");
            List changes = new ArrayList();
            // Only names from the old item's feature type are checked, so an attribute present
            // only on newItem is not reported.
            Iterable<String> names = oldItem.getFeatureType().getAttributeNames();
            p_2.e(names, "getAttributeNames(...)");
            for (String str : names) {
                if (!p_2.b(oldItem.getAttribute(str), newItem.getAttribute(str))) {
                    p_2.c(str);
                    changes.add(str);
                }
            }
            // Extended features also check their attribute map. A key changed in both places is
            // added twice at this point.
            if (oldItem instanceof MutableFeature) {
                Map<String, Object> map = ((MutableFeature) oldItem).getAttributeMap();
                if (map != null) {
                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                        String str2 = entry.getKey();
                        if (!p_2.b(entry.getValue(), newItem.getAttributeValue(str2))) {
                            p_2.c(str2);
                            changes.add(str2);
                        }
                    }
                }
            }
            List<String> attrList = s_2.j0(changes);
            // When nothing changed, the superclass result is returned, so an empty list is never
            // handed back.
            return attrList.isEmpty() ? super.c(oldItem, newItem) : attrList;
        }
    }

    public DiffListAdapter(h_2.d_2<Feature> diffCallback) {
        super(diffCallback);
        p_2.f(diffCallback, "diffCallback");
    }

    public final void submitFeatures(List<? extends Feature> list) {
        F((List) list);
    }
}
