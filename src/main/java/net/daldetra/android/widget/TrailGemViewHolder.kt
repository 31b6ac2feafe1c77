package net.daldetra.android.widget

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import net.daldetra.apcore.models.Trail
import io.realm.Realm

/** Base of trail cards; a featured trail is a gem, and its card is marked activated. */
open class TrailGemViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
    fun bindGem(item: Trail, realm: Realm) {
        view.isActivated = item.isFeatured
    }
}
