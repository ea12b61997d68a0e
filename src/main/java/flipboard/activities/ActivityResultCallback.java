/*
 * Callback for one started request; it receives the request code, result code and returned data.
 */
package flipboard.activities;

import android.content.Intent;

/**
 * The result of one request started with FlipboardActivity.startActivityForResultWithCallback.
 */
interface ActivityResultCallback {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
