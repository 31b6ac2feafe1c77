/*
 * Sends info, error and warning lines to the Android log under one tag.
 */
package logging

import android.util.Log

object Logger {
    private const val TAG = "Trails"

    fun log(message: String) {
        Log.i(TAG, message)
    }

    fun logError(e: Throwable?, message: String) {
        Log.e(TAG, message, e)
    }

    /**
     * Falls back to the exception's class name when its message is null.
     */
    fun logException(e: Throwable) = logError(e, e.message ?: e.javaClass.simpleName)

    fun logWarning(e: Throwable?, message: String) {
        Log.w(TAG, message, e)
    }
}
