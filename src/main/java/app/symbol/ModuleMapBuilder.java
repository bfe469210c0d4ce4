/*
 * Builds name-to-bytes maps of SVG symbols from two sources. loadLocalSymbols reads every .svg in
 * the asset folder and prefixes each name with the built-in store. loadRemoteSymbols asks the
 * symbol service for a zip, which readZip unpacks. Each call returns a fresh HashMap and turns
 * failures into a log line. The local path keeps what was read before a failure, while the remote
 * path returns an empty map.
 */
package app.symbol;

import android.content.Context;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.layer.LayerException;
import app.net.status.SessionClient;
import app.remote.ServiceRegistry;
import app.remote.ServiceRequest;
import logging.Logger;

/**
 * Collects the SVG symbols of a module, keyed as the styles look them up ("store.name.svg"): the
 * app's own from the assets folder symbols/ in the built-in store, a module's from the server's
 * symbol service (its file names carry their store).
 */
public class ModuleMapBuilder {
    private static final String ASSET_DIR = "symbols";
    private static final String BUILT_IN_STORE = "_buildIn.";

    public Map<String, byte[]> loadLocalSymbols(Context context) {
        Map<String, byte[]> symbols = new HashMap<>();
        try {
            // list may give null or an empty array for a missing folder; either way the map stays
            // empty.
            String[] names = context.getAssets().list(ASSET_DIR);
            if (names != null) {
                for (String name : names) {
                    if (name.endsWith(".svg")) {
                        try (InputStream in = context.getAssets().open(ASSET_DIR + "/" + name)) {
                            // The key is the store prefix plus the file name, so "arrow.svg"
                            // becomes "_buildIn.arrow.svg". A read failure ends the whole loop,
                            // and only earlier files are kept.
                            symbols.put(BUILT_IN_STORE + name, IOUtils.toByteArray(in));
                        }
                    }
                }
            }
        } catch (IOException e) {
            Logger.warn("symbols: assets not readable: " + e.getMessage());
        }
        return symbols;
    }

    /**
     * The module's symbols from the server (symbol.get_all_symbols answers a zip of the SVG
     * files); an empty, mutable map when the call fails.
     */
    public Map<String, byte[]> loadRemoteSymbols(SessionClient session, Integer moduleId) {
        Map<String, byte[]> symbols = new HashMap<>();
        if (session == null) {
            return symbols;
        }
        try {
            Map<String, Object> args = new HashMap<>();
            args.put("module_key", moduleId);
            ServiceRequest<Map<String, byte[]>> request = ServiceRegistry.symbolService.invoke("get_all_symbols", args);
            request.setReader(in -> readZip(in));
            session.executeWithRelogin(request);
            // Copying into the local HashMap keeps the returned map changeable by the caller. A
            // null result leaves it empty.
            if (request.getResult() != null) {
                symbols.putAll(request.getResult());
            }
        } catch (Exception e) {
            Logger.warn("symbol.get_all_symbols " + moduleId + ": " + e.getMessage());
        }
        return symbols;
    }

    private static Map<String, byte[]> readZip(InputStream in) throws LayerException {
        Map<String, byte[]> symbols = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (!entry.isDirectory() && entry.getName().endsWith(".svg")) {
                    // Folder parts are dropped, so "a/b/x.svg" is stored as "x.svg". Two entries
                    // with the same file name leave only the later one.
                    String name = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
                    // ZipInputStream reports end of stream at the end of the current entry, so
                    // toByteArray reads just this file; getNextEntry then moves on.
                    symbols.put(name, IOUtils.toByteArray(zip));
                }
            }
        } catch (IOException e) {
            throw new LayerException("symbols not readable", e);
        }
        return symbols;
    }
}
