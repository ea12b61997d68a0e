/*
 * A plain list holder without synchronization, shared by reference.
 */
package flipboard.sync;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the entries whose removal is still being sent; RemovingCallback drops them when the
 * request ends.
 */
class RemovalOwner {
    final List pendingRemovals = new ArrayList();
}
