// Stand-in for the maker's logging library: formats the message and hands it to android.util.Log.
package com.mindsea.library.logging;

public final class Log {
    private static final String TAG = "Barcelona";

    private Log() {}

    private static String format(String format, Object... args) {
        return args.length == 0 ? format : String.format(format, args);
    }

    public static void d(String format, Object... args) {
        android.util.Log.d(TAG, format(format, args));
    }

    public static void i(String format, Object... args) {
        android.util.Log.i(TAG, format(format, args));
    }

    public static void w(String format, Object... args) {
        android.util.Log.w(TAG, format(format, args));
    }

    public static void e(String format, Object... args) {
        android.util.Log.e(TAG, format(format, args));
    }

    public static void exception(Throwable throwable, String format, Object... args) {
        android.util.Log.e(TAG, format(format, args), throwable);
    }
}
