package vd

import android.app.Activity
import android.location.Location
import io.reactivex.Observable

class LocationProvider(private val activity: Activity?) {
    fun currentLocation(): Observable<Location> = TODO()
}
