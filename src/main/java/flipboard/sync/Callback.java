/*
 * Receives streamed search results one at a time, then completion or an error.
 */
package flipboard.sync;

import flipboard.model.SearchItem;

public interface Callback {
    void onResult(SearchItem item);

    void onError(Throwable throwable);

    void onComplete();
}
