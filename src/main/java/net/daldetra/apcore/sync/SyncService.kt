package net.daldetra.apcore.sync

import android.content.Context
import data.PhotoRatingRealm
import logging.Logger
import net.daldetra.apcore.SportManager
import net.daldetra.apcore.UserSession
import net.daldetra.apcore.models.UserItemStatus
import net.daldetra.apcore.openRealm
import net.daldetra.apcore.sync.usersync.UserItem
import kotlin.concurrent.thread

/** Sends the user's pending items to the backend. */
object SyncService {
    fun requestSync(items: List<UserItem>, context: Context) {
        val user = UserSession.currentUser() ?: return
        if (UserItem.PhotoRating in items) thread { syncPhotoRatings(user.token) }
    }

    private fun syncPhotoRatings(token: String) {
        SportManager.openRealm().use { realm ->
            realm.where(PhotoRatingRealm::class.java).equalTo("rawStatus", UserItemStatus.PendingSync.key).findAll().forEach { item ->
                try {
                    val rating = item.rating()
                    SportManager.api()!!.ratePhoto(token, item.photoId, rating)
                    // A rating changed while it was being sent stays pending.
                    realm.executeTransaction { if (item.rating() == rating) item.rawStatus = UserItemStatus.Synced.key }
                } catch (e: Exception) {
                    Logger.logError(e, "Error syncing rating of photo ${item.photoId}")
                }
            }
        }
    }
}
