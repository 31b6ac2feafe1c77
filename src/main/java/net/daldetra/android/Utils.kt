/*
 * Small helpers: a fine-location permission check, disposing an Rx subscription only if it is
 * still live, and converting dp to pixels with the system display density.
 */
package net.daldetra.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import androidx.core.content.ContextCompat
import io.reactivex.disposables.Disposable

object Utils {
    /** The app needs the fine location permission to record. */
    fun hasRequiredPermissions(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
}

object RxUtils {
    fun dispose(disposable: Disposable) = disposable.disposeSafely()
}

fun Disposable.disposeSafely() {
    if (!isDisposed) dispose()
}

/**
 * The result is truncated toward zero: at density 2.75, 5 dp gives 13.75, so 13 px.
 */
fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()

val Int.dp: Int get() = dpToPx(this)
