/*
 * Background loader for the module list. Offline or with import enabled, the stored modules are
 * rebuilt without asking the server; otherwise the modules are fetched after a login and passed to
 * ModulePrefs.buildModuleList.
 */
package modulelist;

import android.content.AsyncTaskLoader;
import android.content.Context;

import app.basemap.BaseMapFinder;
import app.cache.ModulePrefs;
import app.util.ConnectionManager;

import de.garverex.android.module.Module;

import java.util.List;

import logging.Logger;

/**
 * Loads the module list of the module screen: offline or in import mode from the stored modules,
 * else from the server's module service.
 */
public class ModuleListLoader extends AsyncTaskLoader<List<Module>> {

    private final String appId;

    public ModuleListLoader(Context context, String appId) {
        super(context);
        this.appId = appId;
    }

    @Override
    protected void onStartLoading() {
        // No result is kept, so every start loads again.
        forceLoad();
    }

    @Override
    public List<Module> loadInBackground() {
        Context ctx = getContext();
        try {
            if (ConnectionManager.isOffline(ctx, appId) || ConnectionManager.isImportEnabled(ctx)) {
                return ModulePrefs.buildModuleList(null, ctx, appId);
            }
            List<Module> modules = new BaseMapFinder().findModules(
                    ConnectionManager.getInstance().getOrLogin(ctx, -200), new Integer[]{1, 2, 3});
            return ModulePrefs.buildModuleList(modules, ctx, appId);
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }
}
