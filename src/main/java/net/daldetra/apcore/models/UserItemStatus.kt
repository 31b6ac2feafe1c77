package net.daldetra.apcore.models

import com.google.android.gms.maps.model.LatLng
import data.PhotoRealm
import net.daldetra.aputils.map.CoordinateConverter

enum class UserItemStatus(val key: String) {
    Synced("synced"),
    PendingSync("pending_sync"),
    PendingDelete("pending_delete");
}

fun PhotoRealm.toLatLng(): LatLng? =
    LatLng(CoordinateConverter.toLatitude(rawLatitude), CoordinateConverter.toLongitude(rawLongitude))
