package net.daldetra.android.widget

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import ic.Trail
import io.realm.Realm

open class TrailGemViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
    fun bindGem(item: Trail, realm: Realm): Unit = TODO()
}
