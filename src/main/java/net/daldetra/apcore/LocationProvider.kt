/*
 * Turns a single GPS fix from LocationManager into an Observable that emits that fix and then
 * completes.
 */
package net.daldetra.apcore

import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import io.reactivex.Observable
import net.daldetra.android.Utils

class LocationProvider(private val activity: Activity?) {
    /** The next GPS fix, then completes. Throws SecurityException without the location permission. */
    fun currentLocation(): Observable<Location> {
        // !! throws when activity is null, before the permission check.
        val context = activity!!
        // The check runs when the Observable is built, not when it is subscribed.
        if (!Utils.hasRequiredPermissions(context)) throw SecurityException("No location permission")
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Updates are requested only on subscribe; completing or disposing the emitter runs the
        // cancellable, which removes the listener.
        return Observable.create { emitter ->
            val listener = LocationListener {
                emitter.onNext(it)
                emitter.onComplete()
            }
            emitter.setCancellable { manager.removeUpdates(listener) }
            // A zero minimum time and distance ask for the first fix as soon as possible,
            // delivered on the main looper.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper())
        }
    }
}
