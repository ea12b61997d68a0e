/*
 * Wraps a result callback so that, on success and on failure alike, this request's items are first
 * taken out of the owner's pendingRemovals and only then is the delegate called. Because of this
 * order, the delegate already sees the pending collection without these items.
 */
package flipboard.sync;

import java.util.Iterator;
import java.util.List;

import flipboard.json.EventParams;

final class RemovingCallback implements ResultCallback {
    final RemovalOwner owner;
    final List pendingRemovals;
    final ResultCallback delegate;

    RemovingCallback(RemovalOwner owner, List pendingRemovals, ResultCallback delegate) {
        this.owner = owner;
        this.pendingRemovals = pendingRemovals;
        this.delegate = delegate;
    }

    @Override
    public final void onSuccess(EventParams result) {
        removeItems();
        delegate.onSuccess(result);
    }

    private void removeItems() {
        for (Iterator i = pendingRemovals.iterator(); i.hasNext();) {
            // Each entry is removed by value from the owner's collection.
            owner.pendingRemovals.remove(i.next());
        }
    }

    @Override
    public final void onFailure(String message) {
        removeItems();
        delegate.onFailure(message);
    }
}
