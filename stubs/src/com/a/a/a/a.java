// Stand-in for an obfuscated third-party activity-session tracker (com.a.a.a.a). The real library can't be had;
// FlipboardActivity only calls it behind the analytics+debug-log flag. This plain stand-in tracks nothing.
package com.a.a.a;

import android.app.Activity;
import android.content.Context;

public class a {
    private static a instance;

    /** The shared tracker for the application. */
    public static synchronized a a(Context context) {
        if (instance == null) {
            instance = new a();
        }
        return instance;
    }

    /** An activity was created. */
    public void a(Activity activity) {
    }

    /** An activity was destroyed. */
    public void b(Activity activity) {
    }

    /** An activity was resumed. */
    public void c(Activity activity) {
    }
}
