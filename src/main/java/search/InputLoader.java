/*
 * Runs one list input's option query on a worker thread named after its index, then posts the
 * options to the main looper. There they reach the InputLoaderCallback unless cancel ran first.
 * The cancelled flag is shared by the worker, which stops reading rows, and by the posted
 * delivery, which drops the options. index and attribute let the callback tell several loaders
 * apart.
 */
package search;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.feature.FeatureIterator;
import app.feature2.ConnectionResult;
import app.feature2.FeatureRequest;
import app.util.ConnectionManager;
import de.garverex.android.feature.Feature;
import de.garverex.riwajump.model.search.ListInputModel;
import logging.Logger;

/**
 * Reads the options of a list input (key and value attribute of its table) off the UI thread and
 * hands them to the callback on the main thread: first an empty "no choice" option, then the rows
 * sorted by label.
 */
public class InputLoader {
    private final int index;
    private final Context context;
    private final String datastore;
    private final ListInputModel input;
    private final SearchOptionAdapter adapter;
    private final String appId;
    /**
     * Written by cancel on any thread and read both by the worker and by the main-thread delivery,
     * hence volatile.
     */
    private volatile boolean cancelled = false;

    public InputLoader(int index, Context context, String datastore, ListInputModel input, SearchOptionAdapter adapter, String appId) {
        this.index = index;
        this.context = context;
        this.datastore = datastore;
        this.input = input;
        this.adapter = adapter;
        this.appId = appId;
    }

    /** Starts reading; the callback gets the options unless {@link #cancel()} ran. */
    public void setCallback(final InputLoaderCallback callback) {
        // Every call starts a new thread, so calling setCallback twice runs the query twice and
        // delivers twice.
        new Thread(() -> {
            final List<SearchOption<?, ?>> options = load();
            new Handler(Looper.getMainLooper()).post(() -> {
                // Checked at delivery time, so a cancel after the read finished but before the
                // main thread ran still drops the options.
                if (!cancelled && callback != null) {
                    callback.onInputLoaded(this, options);
                }
            });
        }, "search-input-" + index).start();
    }

    private List<SearchOption<?, ?>> load() {
        List<SearchOption<Object, String>> rows = new ArrayList<>();
        FeatureRequest request = new FeatureRequest();
        SearchConverter.applyDatastore(request, datastore);
        request.setTypeName(input.getDatatypeName());
        request.setAttributes(new String[]{input.getKeyAttribute(), input.getValueAttribute()});
        FeatureIterator it = null;
        try {
            ConnectionResult result = ConnectionManager.createResult(context, appId, -200, request.getKey());
            it = result.getReader(context, request);
            // A null reader yields no rows, and cancelling ends the loop with the rows read so
            // far.
            while (it != null && it.hasNext() && !cancelled) {
                Feature f = it.next();
                Object label = f.getAttribute(input.getValueAttribute());
                rows.add(new SearchOption<>(f.getAttribute(input.getKeyAttribute()), label != null ? label.toString() : ""));
            }
        } catch (Exception e) {
            Logger.error("search: list input " + input.getAttribute() + " not loaded: " + e.getMessage());
        } finally {
            if (it != null) {
                it.close();
            }
        }
        // Only the read rows are sorted, case-insensitively by their string form; a null label
        // became "" and so sorts first among them.
        Collections.sort(rows, (a, b) -> a.toString().compareToIgnoreCase(b.toString()));
        List<SearchOption<?, ?>> options = new ArrayList<>();
        // The null-keyed empty option is added after sorting, so it always stays at index 0.
        options.add(new SearchOption<Object, String>(null, ""));
        options.addAll(rows);
        return options;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public int getIndex() {
        return index;
    }

    public String getAttribute() {
        return input.getAttribute();
    }
}
