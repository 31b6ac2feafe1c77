package net.daldetra.android.controller.home

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import content.UserProfile
import data.PhotoRealm
import net.daldetra.aputils.widget.ExpandablePanel
import net.daldetra.aputils.widget.starview.StarView

interface DetailPanelHost {
    val panelSlideOffset: Int
    val profileImage: ImageView?
    val ratingContainer: View?
    val hasUserRating: Boolean
    val photoLocation: LatLng?
    fun bindProfile(photo: UserProfile?)
    fun captionContainer(): View?
    fun toggleImage(): ImageView?
    fun captionText(): TextView?
    fun expandablePanel(): ExpandablePanel?
    fun ratingStars(): StarView?
    fun editableRatingStars(): StarView?
    fun rateButtonView(): Button?
    fun countText(): TextView?
    fun toggleRate()
    fun updateUserRating(rating: Float, fromUser: Boolean)
    fun bindPanelPhoto(photo: PhotoRealm): Unit = TODO()
    fun toggleVisibleRatingLayer(): Unit = TODO()
    fun onRatingChanged(rating: Float, fromUser: Boolean): Unit = TODO()
}
