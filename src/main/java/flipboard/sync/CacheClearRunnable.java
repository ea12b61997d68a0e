/*
 * A Runnable that clears the cache of the owner's database when run.
 */
package flipboard.sync;

final class CacheClearRunnable implements Runnable {
    final AppState owner;
    
    CacheClearRunnable(AppState owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.getDatabase().clearCache();
    }
}
