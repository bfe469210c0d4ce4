/*
 * Receives a list input's options on the main thread, with the empty option first, unless the
 * loader was cancelled.
 */
package search;

import java.util.List;

/**
 * Gets the options of a list input once its loader read them.
 */
public interface InputLoaderCallback {
    void onInputLoaded(InputLoader loader, List<SearchOption<?, ?>> options);
}
