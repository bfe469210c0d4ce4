/*
 * Loads a module's SVG symbols into the shared SvgCache unless they are already available, and a
 * static lock makes concurrent calls run one at a time. Offline, symbols come from files for the
 * map book and also for "map.0"; online, remote symbols are fetched and merged with the local
 * ones.
 */
package app.map;

import android.content.Context;

import app.svg.SvgCache;
import app.util.ConnectionManager;
import logging.Logger;
import app.symbol.ModuleMapBuilder;

import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * loads the svg symbols of a module, guarded by a lock
 */
public class SvgLoader {

    private static final ReentrantLock LOCK = new ReentrantLock();

    public static void loadSvgs(final Context context, final String mapBookId, final Integer moduleId) {
        LOCK.lock();
        try {
            final SvgCache cache = SvgCache.getInstance();
            final boolean offline = ConnectionManager.isOffline(context, mapBookId);
            if (!cache.isAvailable(moduleId, mapBookId, offline)) {
                Map symbols;
                final ModuleMapBuilder builder = new ModuleMapBuilder();
                symbols = builder.loadLocalSymbols(context);
                if (offline) {
                    // load symbols from files
                    cache.loadSymbols(context, moduleId, mapBookId);
                    if (!"map.0".equals(mapBookId)) {
                        // load default symbols as well
                        cache.loadSymbols(context, moduleId, "map.0");
                    }
                    cache.addModule(moduleId, symbols);
                } else {
                    final Map remoteSymbols = builder.loadRemoteSymbols(ConnectionManager.getInstance().getOrLogin(context, -200), moduleId);
                    // Local symbols are put last, so on a duplicate key the local symbol replaces
                    // the remote one.
                    remoteSymbols.putAll(symbols);
                    cache.addModule(moduleId, remoteSymbols);
                }
            }
        } catch (Exception e) {
            // Any failure is only logged, so callers get no sign that loading failed.
            Logger.log("SVGLoader failed to load svgs " + e.getMessage());
        } finally {
            // Unlocking in finally frees the lock even when loading throws.
            LOCK.unlock();
        }
    }

}
