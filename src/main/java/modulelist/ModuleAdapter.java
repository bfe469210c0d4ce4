/*
 * Binds module rows for the module list and decides per row whether it can be picked: an
 * online-only module is disabled while this app's connection is in import mode. The mode is asked
 * from ConnectionManager on every isEnabled call rather than stored, so a mode change shows on the
 * next redraw.
 */
package modulelist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import app.util.ConnectionManager;
import app.util.ConnectionManager.ConnectionMode;

import de.garverex.android.map.R;
import de.garverex.android.module.Module;

import java.util.List;

/**
 * Rows of the module screen: check box, name and availability. In import mode a module that is
 * only available online can't be chosen.
 */
public class ModuleAdapter extends ArrayAdapter<Module> {

    private final String appId;

    public ModuleAdapter(Context context, String appId) {
        super(context, R.layout.module_list_item);
        this.appId = appId;
    }

    public void setModules(List<Module> modules) {
        // With automatic notification off, clear and addAll fire nothing; the single
        // notifyDataSetChanged at the end fires once and, as ArrayAdapter does, turns notification
        // back on.
        setNotifyOnChange(false);
        clear();
        // A null list leaves the adapter empty.
        if (modules != null) {
            addAll(modules);
        }
        notifyDataSetChanged();
    }

    private boolean isImportMode() {
        return ConnectionManager.isMode(getContext(), appId, ConnectionMode.IMPORT);
    }

    @Override
    public boolean isEnabled(int position) {
        Module module = getItem(position);
        // A missing item stays enabled; only an online-only module in import mode is disabled.
        return module == null || !(isImportMode() && module.isOnlyOnline());
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Any disabled row makes this false.
        for (int i = 0; i < getCount(); i++) {
            if (!isEnabled(i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.module_list_item, parent, false);
        Module module = getItem(position);
        boolean enabled = isEnabled(position);
        CheckBox select = row.findViewById(R.id.select);
        select.setChecked(module.isSelected());
        // The box and the row are set on every bind, since a reused row keeps the previous
        // module's state.
        select.setEnabled(enabled);
        row.setEnabled(enabled);
        // The permission name wins when present.
        String name = module.getPermissionName() != null ? module.getPermissionName() : module.getName();
        ((TextView) row.findViewById(R.id.module_name)).setText(name);
        ((TextView) row.findViewById(R.id.module_availability)).setText(module.getAvailability());
        return row;
    }
}
