/*
 * Settings row whose click throws a RuntimeException with the message "Test crash".
 */
package flipboard.activities;

final class CrashTestPreference extends SettingsItem {
    CrashTestPreference(SettingsActivity activity, String title) {
        super(activity, title);
    }

    @Override
    public void onItemClick() {
        throw new RuntimeException("Test crash");
    }
}
