package net.daldetra.apcore.sync

import android.content.Context
import net.daldetra.apcore.sync.usersync.UserItem

object SyncService {
    fun requestSync(items: List<UserItem>, context: Context): Unit = TODO()
}
