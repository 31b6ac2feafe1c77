// Stand-in for fused location (Play services): answers from Android's LocationManager.
package com.google.android.gms.location

import android.app.Activity
import android.location.Location
import com.google.android.gms.tasks.Task

class FusedLocationProviderClient(private val activity: Activity) {
    val lastLocation: Task<Location?> get() = TODO()
}

object LocationServices {
    fun getFusedLocationProviderClient(activity: Activity) = FusedLocationProviderClient(activity)
}
