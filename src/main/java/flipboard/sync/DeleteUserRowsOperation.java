package flipboard.sync;

/**
 * Deletes all rows of the given account from the operation's table.
 */
final class DeleteUserRowsOperation extends DatabaseOperation {
    final AppState owner;
    final Account account;
    
    DeleteUserRowsOperation(AppState owner, Account account) {
        this.owner = owner;
        this.account = account;
    }

    @Override
    public final void perform() {
        // Rows are matched on the uid column against the account's username. The count deleted is
        // logged.
        int rows = delete("uid = ?", new String[]{account.username});
        AppState.log.info("Deleted %d rows for user %s from table %s", rows, account, tableName);
    }
}
