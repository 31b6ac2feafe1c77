/*
 * Declares what a photo detail panel has to expose: its views, rating state and profile binding.
 * On top of these it supplies shared defaults that fill in the caption, rating count and uploader,
 * toggle the rating layer and save a rating. Every view accessor may return null, and the defaults
 * then skip that part.
 */
package net.daldetra.android.controller.home

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.powderproject.android.R
import content.UserProfile
import data.PhotoRealm
import net.daldetra.aputils.widget.ExpandablePanel
import net.daldetra.aputils.widget.starview.StarView

/** A detail panel showing a photo: its caption, ratings and uploader, and a layer to rate it. */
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

    fun bindPanelPhoto(photo: PhotoRealm) {
        captionText()?.text = photo.caption
        // The plural form is chosen by ratingCount, and the same count fills in the text: 1 picks
        // the singular form, 3 the plural.
        countText()?.let { it.text = it.resources.getQuantityString(R.plurals.photo_rating_count, photo.ratingCount, photo.ratingCount) }
        bindProfile(photo.uploader)
    }

    fun toggleVisibleRatingLayer() {
        val layer = ratingContainer ?: return
        // The tap handler is set again on every toggle, so a tap always reaches onRatingChanged
        // marked as coming from the user.
        editableRatingStars()?.onRatingTapped = { onRatingChanged(it, true) }
        // Any state other than VISIBLE, including INVISIBLE, opens the layer.
        layer.visibility = if (layer.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    /** A rating the user enters is saved, and the rating layer closes. */
    fun onRatingChanged(rating: Float, fromUser: Boolean) {
        updateUserRating(rating, fromUser)
        if (fromUser) ratingContainer?.visibility = View.GONE
    }
}
