/*
 * Shows one photo in a detail panel: it binds the stored photo's URL, location and average rating,
 * then shows either the user's own rating or that average. Views are found in createView and kept
 * in fields that the panel getters hand out. onAttach opens a Realm, starts the photo query and
 * adds layout listeners; onDetach undoes each of these steps. Once the bottom bar lays out without
 * a drawable, Picasso loads the photo into this controller as its Target, and setPhotoBitmap then
 * sizes the image and root view to the screen. Root view height changes go to the parent as the
 * panel offset, and user ratings are saved in a coroutine before a sync request.
 */
package net.daldetra.android.controller.photo

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import net.daldetra.android.controller.base.BaseController
import net.daldetra.android.controller.base.ControllerAction

import com.google.android.gms.maps.model.LatLng
import com.powderproject.android.R
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import content.UserProfile

import data.PhotoRatingRealm
import data.PhotoRealm

import details.DetailSummary

import io.realm.Realm

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import links.AppLinkProcessor

import logging.Logger

import net.daldetra.android.controller.LoggedInEvent
import net.daldetra.android.controller.LoginHandledEvent
import net.daldetra.android.controller.home.ChildController
import net.daldetra.android.controller.home.DetailPanelHost
import net.daldetra.android.controller.home.HomeController
import net.daldetra.android.controller.home.ParentController
import net.daldetra.android.controller.trail.TrailDetailController
import net.daldetra.android.disposeSafely
import net.daldetra.android.dp
import net.daldetra.apcore.ImageCache
import net.daldetra.apcore.SportManager
import net.daldetra.apcore.UserSession
import net.daldetra.apcore.models.UserItemStatus
import net.daldetra.apcore.models.toLatLng
import net.daldetra.apcore.openRealm
import net.daldetra.apcore.sync.SyncService
import net.daldetra.apcore.sync.usersync.UserItem
import net.daldetra.aputils.widget.ExpandablePanel
import net.daldetra.aputils.widget.LinkTextView
import net.daldetra.aputils.widget.starview.StarView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import panel.PanelActions

import ratings.updatePhotoRating

import util.BundleBuilder

class PhotoDetailController(args: Bundle) : BaseController(args), DetailPanelHost, Target, View.OnLayoutChangeListener, ChildController, AppLinkProcessor, PanelActions {

  private var photoImageView: ImageView? = null
  private var bottomBar: View? = null
  private var countTextView: TextView? = null
  private var editableRatingView: StarView? = null
  private var toggleImageView: ImageView? = null
  private var captionTextView: TextView? = null
  private var captionPanel: ExpandablePanel? = null
  private var ratingView: StarView? = null
  private var captionView: View? = null
  private var contentView: View? = null
  private var rateButton: Button? = null
  private var profileImageView: ImageView? = null
  private var rateContainer: View? = null
  /**
   * Set by the rating subscription and exposed as hasUserRating; a stored rating of 0 counts as
   * not rated.
   */
  private var userRated: Boolean = false
  private var location: LatLng? = null
  private var realm: Realm? = null
  private var photoSubscription: Disposable? = null
  private var ratingSubscription: Disposable? = null
  private var parent: ParentController? = null
  private var photoUrl: String? = null
  private var photoSelectionListener: PhotoSelectionListener? = null
  /**
   * Widths seen at the last layout pass; null forces a rescale, and onDetach resets them so the
   * next attach rescales again.
   */
  private var lastBottomWidth: Int? = null
  private var lastCaptionWidth: Int? = null
  /**
   * Average from the last bound photo, kept so the rating subscription can fall back to it; 0
   * until a photo is bound.
   */
  private var communityRating: Float = 0f
  /**
   * Height last reported to the parent; updateOffset compares against it before notifying.
   */
  private var panelOffset = 0.dp
  override val panelSlideOffset: Int
    get() = panelOffset

  /**
   * Disposes any earlier subscription first, so repeated attaches never leave two queries feeding
   * bindPhotoModel; with no open Realm the subscription stays null.
   */
  private fun loadPhotoSubscription() {
    photoSubscription?.disposeSafely()
    photoSubscription = realm
        ?.where(PhotoRealm::class.java)
        ?.equalTo("id", photoId())
        ?.findAllAsync()
        ?.asFlowable()
        ?.subscribe {
          // Only the first row with this id is bound; an empty result leaves the views as they
          // are.
          it.firstOrNull()?.let { bindPhotoModel(it) }
        }
  }

  fun bindPhotoModel(photo : PhotoRealm) {
    // The non-null assertion throws a NullPointerException if no current sport is set.
    photoUrl = photo.imageUrl(SportManager.currentSport()!!)
    setLocation(photo.toLatLng())

    // Stored before the rating query starts, so its fallback branch shows this photo's average and
    // not a previous one.
    communityRating = photo.averageRating()

    bindPanelPhoto(photo)

    // bindPhotoModel runs on every photo emission, so the old rating query is dropped first;
    // otherwise each update would add another subscriber.
    ratingSubscription?.disposeSafely()

    // Show the user's own rating if there is one, otherwise the community rating
    ratingSubscription = realm
        ?.where(PhotoRatingRealm::class.java)
        ?.equalTo("photoId", photoId())
        ?.notEqualTo("rawStatus", UserItemStatus.PendingDelete.key)
        ?.findAllAsync()
        ?.asFlowable()
        ?.observeOn(AndroidSchedulers.mainThread())
        ?.filter { it.isLoaded }
        ?.filter { it.isValid }
          ?.subscribe {
            // Ratings pending deletion are filtered out by the query, so a removed rating falls
            // back to the community value as soon as Realm updates.
            val ratingModel = it.firstOrNull()
            userRated = ratingModel != null && ratingModel.rating() > 0f

            when {
              // Example: a stored 4.0 shows four stars in User style and puts 4.0 in the editor;
              // no row or 0 shows, say, a 3.5 average in Community style and clears the editor.
              ratingModel != null && ratingModel.rating() > 0f -> {
                ratingView?.setRatingStyle(StarView.RatingStyle.User)
                ratingView?.setRating(ratingModel.rating())
                editableRatingView?.setRating(ratingModel.rating())
              }
              else -> {
                ratingView?.setRatingStyle(StarView.RatingStyle.Community)
                ratingView?.setRating(communityRating)
                editableRatingView?.setRating(0f)
              }
            }
          }
  }

  override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
    val view = inflater.inflate(R.layout.controller_photo_detail, container, false)

    photoImageView = view.findViewById(R.id.imageView)

    setToggleImageView(view.findViewById(R.id.toggle_image_view))
    setRatingView(view.findViewById(R.id.stars_view))

    // These stars only display; rating input goes through the separate editable stars.
    ratingView?.isEditable = false

    setCountTextView(view.findViewById(R.id.count_text_view))
    setRateButton(view.findViewById(R.id.rate_photo_button))

    rateButton?.setOnClickListener {
      toggleRate()
    }
    setCaptionView(view.findViewById(R.id.caption_view))
    setRateContainer(view.findViewById(R.id.rate_container))
    setProfileImageView(view.findViewById(R.id.profile_image_view))
    setCaptionTextView(view.findViewById(R.id.caption_text_view))
    // Same id as the caption view above, so one view is kept both as a plain View and as an
    // ExpandablePanel.
    setCaptionPanel(view.findViewById(R.id.caption_view))

    setEditableRatingView(view.findViewById(R.id.editable_rating_view))

    // Reports a rating of 0 as a change made by the user.
    view.findViewById<Button>(R.id.clear_button).setOnClickListener {
      onRatingChanged(0f, true)
    }

    bottomBar = view.findViewById(R.id.bottom_bar)

    // Make sure we rescale the image on layout changes
    bottomBar?.addOnLayoutChangeListener(this)
    view.addOnLayoutChangeListener(this)

    return view
  }

  /**
   * The Realm must be open before loadPhotoSubscription, which queries it.
   */
  override fun onAttach(view: View) {
    realm = SportManager.openRealm()

    loadPhotoSubscription()

    (captionTextView as? LinkTextView)?.setAppLinkProcessor(this)
    // Added again on every attach, because onDetach removes them.
    view.addOnLayoutChangeListener(this)
    bottomBar?.addOnLayoutChangeListener(this)
    super.onAttach(view)
    EventBus.getDefault().register(this)
  }

  /**
   * Teardown mirrors onAttach: event bus first, then the subscriptions, and the Realm only after
   * the queries that read it are disposed.
   */
  override fun onDetach(view: View) {
    EventBus.getDefault().unregister(this)
    super.onDetach(view)

    ratingSubscription?.disposeSafely()
    photoSubscription?.disposeSafely()
    realm?.close()
    lastBottomWidth = null
    lastCaptionWidth = null

    view.removeOnLayoutChangeListener(this)
    bottomBar?.removeOnLayoutChangeListener(this)
  }

  /**
   * Delivered on the main thread and only while attached; after confirming the login, the rating
   * toggle the user asked for is retried.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun handleLoggedIn(event: LoggedInEvent) {
    EventBus.getDefault().post(LoginHandledEvent())

    toggleRate()
  }

  /**
   * Reruns the sizing on the bitmap already shown; non-bitmap drawables such as a placeholder are
   * skipped.
   */
  fun rescaleImage() {
    (photoImageView?.drawable as? BitmapDrawable)?.let {
      setPhotoBitmap(it.bitmap)
    }
  }

  /**
   * A null profile or a null or empty avatar URL loads nothing and leaves the image view as it is.
   */
  override fun bindProfile(profile: UserProfile?) {
    val avatarView = profileImage

    if (avatarView != null && profile != null) {
      profile.avatarUrl()?.let { avatarUrl ->
        if (avatarUrl.isNotEmpty()) {
          val avatarUri = Uri.parse(avatarUrl)

          ImageCache.picasso()
              .load(avatarUri)
              .placeholder(R.drawable.unknown_avater)
              .into(avatarView)
        }
      }

    }
  }

  override fun onLayoutChange(view: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
    view?.let {

      // Make sure the layout size actually changed
      if (view == bottomBar) {
        // With no drawable yet, every bottom bar layout starts a load, so a failed load is retried
        // on the next layout.
        if (photoImageView?.drawable == null) {
          photoUrl?.let {
            ImageCache.picasso().load(Uri.parse(it)).into(this)
          }
        } else {
          val width = view.width

          // Rescales only when the width differs from the last pass, so redundant layouts do not
          // resize the view again.
          if (lastBottomWidth == null || lastBottomWidth != width) {
            rescaleImage()
          }
        }

        lastBottomWidth = view.width
      } else if (view === this.view) {
        val width = view.width

        // The root view rescales when its width changes, but its height goes to updateOffset on
        // every layout.
        if (lastCaptionWidth == null || lastCaptionWidth != width) {
          rescaleImage()
          lastCaptionWidth = view.width
        }

        // top and bottom are the new bounds, so this is the root view's new height, reported as
        // the panel offset.
        val height = Math.abs(top - bottom)
        updateOffset(height)
      }

    }
  }

  /**
   * Notifies the parent only on a real change, e.g. two layouts at 600 px report once.
   */
  fun updateOffset(offset: Int) {
    if (offset != panelOffset) {
      this.panelOffset = offset
      parentController?.onChildOffsetChanged(offset)
    }
  }

  /**
   * Returns early for a null bitmap or when detached, since the display metrics need the activity.
   */
  fun setPhotoBitmap(bitmap: Bitmap?) {
    photoImageView?.let {
      if (null == bitmap || !isAttached()) {
        return@let
      }

      it.setImageBitmap(bitmap)

      val bitmapHeight = bitmap.height
      val bitmapWidth = bitmap.width

      val displayMetrics = DisplayMetrics()
      activity!!
          .windowManager!!
          .defaultDisplay.getMetrics(displayMetrics)
      val screenHeight = displayMetrics.heightPixels
      // Integer division: 1000x1500 gives 0 and takes the height branch, while 1500x1000 or a
      // square gives 1 and fits the width.
      val aspectRatio = (bitmapWidth / bitmapHeight)
      val padding = screenHeight.toDouble() * 0.33
      val bottomBarHeight = bottomBar?.height ?: 0
      val screenWidth = displayMetrics.widthPixels
      // A third of the screen height, the bar height and twice the 16.dp margin are all left out
      // of the height the photo can use.
      val availableScreenSpace = screenHeight.toDouble() - padding - bottomBarHeight - 16.dp * 2

      // (1) Try page-fitting
      var pageScale: Float = when {
        // Example: height 2000, bar 100 and a 40 px margin term leave 1200; a 1000x1500 photo gets
        // 1200 / 1500 = 0.8.
        aspectRatio < 1 -> availableScreenSpace.toFloat() / bitmapHeight.toFloat()
        else -> screenWidth / bitmapWidth.toFloat()
      }

      // (2) Try fitting width
      val fitWidthHeight = bitmapHeight * pageScale

      // Only the first branch that matches applies, and fitWidthHeight comes from the first scale;
      // in the example, 800 px fits a 1080 px screen, so 0.8 stays and the height is 1200.
      when {
        bitmapWidth * pageScale > screenWidth -> {
          pageScale = screenWidth / bitmapWidth.toFloat()
        }
        fitWidthHeight > availableScreenSpace -> {
          pageScale = availableScreenSpace.toFloat() / bitmapHeight
        }
      }

      val scaledHeight = bitmapHeight * pageScale

      val params = it.layoutParams

      // Only the height changes; the width stays as the layout sets it.
      params.height = scaledHeight.toInt()

      it.layoutParams = params

      // Opens the photo through the listener as a one-item list starting at index 0.
      it.setOnClickListener {
        photoSelectionListener?.onPhotosSelected(listOf(photoId()), 0)
      }

      val bottomPadding = bottomBar?.height ?: 0

      // Bottom padding equal to the bar height keeps the image content above a bar of that height.
      it.setPadding(0, 0, 0, bottomPadding)

      // The root view takes the image view's layout params, enlarged by the bottom bar
      view?.let { root ->
        val captionParams = it.layoutParams
        // In the example the root becomes 1200 + 100 = 1300 px, and that layout change reaches
        // onLayoutChange, which reports it as the offset.
        captionParams.height = scaledHeight.toInt() + bottomPadding
        root.layoutParams = captionParams
        root.invalidate()
      }
    }
  }

  override fun onPrepareLoad(drawable: Drawable?) {
    // Leave blank
  }

  /**
   * A load that finishes after detach is dropped by the attached check in setPhotoBitmap.
   */
  override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
    setPhotoBitmap(bitmap)
  }

  /**
   * Nothing is set on failure, so the drawable stays null and the next bottom bar layout starts
   * another load.
   */
  override fun onBitmapFailed(drawable: Drawable?) {
  }

  override fun onPanelSlide(offset: Float) {

  }

  override val parentController: ParentController?
    get() = this.parent

  /**
   * The parent receives offset changes and is asked to show the login when rating while logged
   * out.
   */
  override fun attachParent(parent: ParentController?) {
    this.parent = parent
  }

  /**
   * Bundle.getInt returns 0 when the key is absent; create always sets it.
   */
  fun photoId(): Int {
    return arguments.getInt(PHOTO_ID_KEY)
  }

  override fun captionContainer(): View? {
    return captionView
  }

  fun setCaptionView(captionView: View?) {
    this.captionView = captionView
  }

  override fun toggleImage(): ImageView? {
    return toggleImageView
  }

  fun setToggleImageView(toggleImageView: ImageView?) {
    this.toggleImageView = toggleImageView
  }

  override fun captionText(): TextView? {
    return captionTextView
  }

  fun setCaptionTextView(captionTextView: TextView?) {
    this.captionTextView = captionTextView
  }

  override fun expandablePanel(): ExpandablePanel? {
    return captionPanel
  }

  fun setCaptionPanel(captionPanel: ExpandablePanel?) {
    this.captionPanel = captionPanel
  }

  override fun ratingStars(): StarView? {
    return ratingView
  }

  fun setRatingView(ratingView: StarView?) {
    this.ratingView = ratingView
  }

  /**
   * When logged out, a login is shown with a pending photo rating action only if the parent is a
   * HomeController; any other parent gets no response.
   */
  override fun toggleRate() {
    when {
      UserSession.currentUser() == null ->
        (parentController as? HomeController)?.let { controller ->
          controller.showLogin(ControllerAction(TrailDetailController.PendingAction.PhotoRating, onComplete = { controller.handlePendingAction() }))
        }

      else -> toggleVisibleRatingLayer()
    }
  }

  override fun editableRatingStars(): StarView? {
    return editableRatingView
  }

  fun setEditableRatingView(editableRatingView: StarView?) {
    this.editableRatingView = editableRatingView
  }

  /**
   * The launch runs on the main thread, while async with an empty context runs updatePhotoRating
   * on the default dispatcher; a non-null result is treated as an error and logged.
   */
  override fun updateUserRating(rating: Float, fromUser: Boolean) {
    // Only ratings entered by the user are saved and synced
    if (fromUser) {
      CoroutineScope(EmptyCoroutineContext).launch(Dispatchers.Main) {
        CoroutineScope(EmptyCoroutineContext).async { updatePhotoRating(photoId(), rating) }
                .await()
                ?.let { e ->
                    Logger.logError(e, "Error updating user photo rating")
                }

        // A sync is requested even after a logged error, and only when an activity is present.
        activity?.let { SyncService.requestSync(listOf(UserItem.PhotoRating), it) }
      }
    }
  }

  override fun rateButtonView(): Button? {
    return rateButton
  }

  fun setRateButton(rateButton: Button?) {
    this.rateButton = rateButton
  }

  override fun countText(): TextView? {
    return countTextView
  }

  override val panelContent: View?
    get() = contentView

  /**
   * Photos have no summary, so this is always null.
   */
  override val detailSummary: DetailSummary?
    get() = null

  override val profileImage: ImageView?
    get() = profileImageView

  fun setProfileImageView(profileImageView: ImageView?) {
    this.profileImageView = profileImageView
  }

  override val ratingContainer: View?
    get() = rateContainer

  fun setRateContainer(rateContainer: View?) {
    this.rateContainer = rateContainer
  }

  override val hasUserRating: Boolean
    get() = userRated

  override val photoLocation: LatLng?
    get() = location

  /**
   * Failures to parse or open the link, such as no app handling the intent, are logged and do not
   * escape.
   */
  override fun processLink(link: String) {
    try {
      val uri = Uri.parse(link)

      val intent = Intent(Intent.ACTION_VIEW)
      intent.data = uri
      activity?.startActivity(intent)
    } catch (ex: Exception) {
      Logger.logError(ex, "Error processing link $link")
    }
  }

  /**
   * Returns the average from the last bound photo, or 0 before any photo is bound.
   */
  fun getCommunityRating(): Float {
    return communityRating
  }

  fun setLocation(location: LatLng?) {
    this.location = location
  }

  fun setCountTextView(countTextView: TextView?) {
    this.countTextView = countTextView
  }

  fun setPhotoSelectionListener(listener: PhotoSelectionListener?) {
    this.photoSelectionListener = listener
  }

  companion object {
    private const val PHOTO_ID_KEY = "PhotoDetailController.PHOTO_ID_KEY"

    /**
     * Stores the id in the arguments bundle that photoId reads.
     */
    fun create(photoId: Int): PhotoDetailController {
      return PhotoDetailController(
        BundleBuilder(Bundle())
          .putInt(PHOTO_ID_KEY, photoId)
          .build())
    }
  }
}
