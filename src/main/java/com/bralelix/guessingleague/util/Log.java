package com.bralelix.guessingleague.util;

/**
 * The global logger class which prints all messages with the application tag
 *
 */
public class Log {
    /**
     * Every message shares this tag, so logcat can be filtered on it.
     */
    private static final String TAG = "guesscup";
    
    /**
     * Log level Debug
     * @param msg - message to print
     */
    public static void d(String msg) {
        android.util.Log.d(TAG, msg);
    }
    
    /**
     * Log level Warning
     * @param msg - message to print
     */
    public static void w(String msg) {
        android.util.Log.w(TAG, msg);
    }
    
    /**
     * Log level Information
     * @param msg - message to print
     */
    public static void i(String msg) {
        android.util.Log.i(TAG, msg);
    }
    
    /**
     * Log level Verbose
     * @param msg - message to print
     */
    public static void v(String msg) {
        android.util.Log.v(TAG, msg);
    }
    
    /**
     * Log level Error
     * @param msg - message to print
     */
    public static void e(String msg) {
        android.util.Log.e(TAG, msg);
    }
    
    /**
     * Log level What a Terrible Failure
     * @param msg - message to print
     */
    public static void wtf(String msg) {
        // Depending on system settings, android.util.Log.wtf may terminate the process.
        android.util.Log.wtf(TAG, msg);
    }
}
