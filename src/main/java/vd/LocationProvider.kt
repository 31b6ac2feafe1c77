package vd

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import io.reactivex.Observable

class LocationProvider(private val activity: Activity?) {
    /** The next GPS fix, then completes. Throws SecurityException without the location permission. */
    fun currentLocation(): Observable<Location> {
        val context = activity!!
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("No location permission")
        }
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return Observable.create { emitter ->
            val listener = LocationListener {
                emitter.onNext(it)
                emitter.onComplete()
            }
            emitter.setCancellable { manager.removeUpdates(listener) }
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper())
        }
    }
}
