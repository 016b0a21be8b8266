/*
 * Routes messages to android.util.Log under the single tag "RSCore", so the app's messages can be
 * filtered by that one tag.
 */
package rs.core.api;

import android.util.Log;

public class RSCoreLog {
    private static final String TAG = "RSCore";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
