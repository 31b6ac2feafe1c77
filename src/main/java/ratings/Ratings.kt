package ratings

import data.PhotoRatingRealm
import net.daldetra.apcore.SportManager
import net.daldetra.apcore.models.UserItemStatus
import net.daldetra.apcore.openRealm

/** Saves the user's rating of a photo, to be synced; returns the error, if any. */
fun updatePhotoRating(photoId: Int, rating: Float): Throwable? = try {
    SportManager.openRealm().use { realm ->
        realm.executeTransaction {
            val model = it.where(PhotoRatingRealm::class.java).equalTo("photoId", photoId).findFirst()
                ?: it.insert(PhotoRatingRealm(photoId))
            model.value = rating
            model.rawStatus = UserItemStatus.PendingSync.key
        }
    }
    null
} catch (e: Exception) {
    e
}
