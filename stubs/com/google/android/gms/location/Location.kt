// Stand-in for fused location (Play services): answers from Android's LocationManager.
package com.google.android.gms.location

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.Task

class FusedLocationProviderClient(private val activity: Activity) {
    /** The last GPS fix LocationManager holds, or null; SecurityException without the permission. */
    val lastLocation: Task<Location?>
        get() {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw SecurityException("No location permission")
            }
            val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return Task(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER))
        }
}

object LocationServices {
    fun getFusedLocationProviderClient(activity: Activity) = FusedLocationProviderClient(activity)
}
