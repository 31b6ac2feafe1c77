package net.daldetra.apcore.models

import com.google.android.gms.maps.model.LatLng
import data.PhotoRealm

enum class UserItemStatus(val key: String) {
    PendingDelete("pending_delete");
}

fun PhotoRealm.toLatLng(): LatLng? = TODO()
