/*
 * A Runnable that removes the stored data of one account through the owner's removeAccountData
 * when run.
 */
package flipboard.sync;

final class OwnerRunnable implements Runnable {
    final AppState owner;
    final Account account;
    
    OwnerRunnable(AppState owner, Account account) {
        this.owner = owner;
        this.account = account;
    }

    @Override
    public final void run() {
        owner.removeAccountData(account);
    }
}
