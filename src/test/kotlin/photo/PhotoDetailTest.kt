/*
 * Robolectric tests of the photo detail panel: binding and image sizing, rating with sync and
 * clearing, the signed-out login path, and caption links. A loopback HttpServer serves blank PNGs
 * whose height is the number in the path and whose width is twice that, so image sizes are known
 * in advance. waitFor advances the main looper while background loads run. Some tests also start a
 * local backend whose ratings map is checked.
 */
package photo

import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import net.daldetra.android.controller.base.LoginController
import com.powderproject.android.R
import com.sun.net.httpserver.HttpServer
import content.UserProfile
import data.PhotoRatingRealm
import data.PhotoRealm
import io.realm.Realm
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import javax.imageio.ImageIO
import net.daldetra.android.controller.photo.PhotoDetailController
import net.daldetra.android.controller.photo.PhotoSelectionListener
import net.daldetra.android.controller.trail.TrailDetailController
import net.daldetra.apcore.SportManager
import net.daldetra.apcore.UserSession
import net.daldetra.apcore.models.UserItemStatus
import net.daldetra.aputils.widget.starview.StarView
import net.daldetra.aputils.widget.starview.StarView.RatingStyle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testutil.AppTest
import trails.store

/** The photo panel in HomeController, its image served from a local server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class PhotoDetailTest : AppTest() {
    /**
     * Port 0 takes a free port on the loopback address; the server starts during construction and
     * is stopped after each test.
     */
    private val images = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            val size = ex.requestURI.path.removePrefix("/").removeSuffix(".png").toInt()
            // A path such as /90.png yields a 180 by 90 image.
            val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(size * 2, size, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
            ex.sendResponseHeaders(200, png.size.toLong())
            ex.responseBody.use { it.write(png) }
        }
        start()
    }
    private lateinit var panel: PhotoDetailController

    @After
    fun stopImages() = images.stop(0)

    private fun <T : View> v(id: Int): T = panel.view!!.findViewById<T>(id)!!

    private fun waitFor(what: () -> Boolean) {
        // Up to 400 rounds, each of 50 ms of looper time and a 25 ms real sleep, so the wait gives
        // up after at least 10 s of real time.
        repeat(400) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); if (what()) return; Thread.sleep(25) }
        fail("timed out")
    }

    private fun showPhoto(caption: String = "Ridge") {
        val base = "http://127.0.0.1:${images.address.port}"
        // Photo 7 has three ratings averaging 3.5, a profile image from 4.png and a photo from
        // 90.png.
        store(PhotoRealm(7, caption, 3, 3.5f, UserProfile("$base/4.png"), 45_000_000, -110_000_000, "$base/90.png"))
        start()
        panel = PhotoDetailController.create(7)
        home.showPanel(panel)
        idle()
    }

    private fun stars() = v<StarView>(R.id.stars_view).let { it.getRatingStyle() to it.getRating() }

    @Test
    fun bindsPhotoAndScalesImage() {
        showPhoto()
        // Cycling the activity through pause, stop, start and resume checks that the panel still
        // loads after being stopped.
        app.pause().stop().start().resume()
        val image = v<ImageView>(R.id.imageView)
        // 4.png is 8 px wide, and at mdpi the drawable's intrinsic width equals its pixel width.
        waitFor { image.drawable != null && v<ImageView>(R.id.profile_image_view).drawable.intrinsicWidth == 8 }
        assertEquals("Ridge", v<TextView>(R.id.caption_text_view).text.toString())
        assertEquals("3 ratings", v<TextView>(R.id.count_text_view).text.toString())
        val bar = v<View>(R.id.bottom_bar).height
        // The 180 by 90 photo is scaled to the 360 dp width, so its 90 px height becomes 180; the
        // image and the panel both add the bottom bar's height.
        assertEquals(180 + bar, image.layoutParams.height)
        assertEquals(180 + bar, home.panel.layoutParams.height)
        var chosen: List<Int>? = null
        panel.setPhotoSelectionListener(object : PhotoSelectionListener {
            override fun onPhotosSelected(photoIds: List<Int>, index: Int) { chosen = photoIds }
        })
        image.performClick()
        assertEquals(listOf(7), chosen)
    }

    private fun tapStar(n: Int) {
        val s = v<StarView>(R.id.editable_rating_view)
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            // Touches land in the middle of star n, e.g. n = 4 puts x at 3.5 fifths of the width,
            // which StarView turns into a rating of 4.
            s.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, s.width * (n - 0.5f) / 5, 5f, 0))
        }
    }

    @Test
    fun rateSavesShowsAndSyncsThenClearShowsCommunity() {
        val server = backend.BackendServer.start()
        try {
            showPhoto()
            // Signs up on the local backend so the rating upload carries a real token; the
            // backend's ratings are then read under key 1.
            UserSession.saveUser(SportManager.api()!!.signUpWithEmail("a@b.c", "pw"))
            val layer = v<View>(R.id.rate_container)
            v<View>(R.id.rate_photo_button).performClick()
            idle()
            assertEquals(View.VISIBLE, layer.visibility)
            tapStar(4)
            // The view must show the user style with 4, and the backend must hold 4 for photo 7.
            waitFor { stars() == RatingStyle.User to 4f && server.ratings[1]?.get(7) == 4f }
            // The stored rating must reach Synced once the upload succeeds.
            waitFor { Realm.getInstance("main").use { it.where(PhotoRatingRealm::class.java).findFirst()!!.rawStatus } == UserItemStatus.Synced.key }
            v<View>(R.id.rate_photo_button).performClick()
            v<View>(R.id.clear_button).performClick()
            // Clearing brings back the community average and empties the user's ratings on the
            // server.
            waitFor { stars() == RatingStyle.Community to 3.5f && server.ratings[1]!!.isEmpty() }
        } finally {
            server.stop()
        }
    }

    @Test
    fun ownRatingShownUnlessPendingDelete() {
        // A rating marked PendingDelete is ignored, so the community average shows.
        store(PhotoRatingRealm(7, 5f, UserItemStatus.PendingDelete.key))
        showPhoto()
        assertEquals(RatingStyle.Community to 3.5f, stars())
        // Storing a synced rating later updates the open panel without reopening it.
        store(PhotoRatingRealm(7, 2f, UserItemStatus.Synced.key))
        idle()
        assertEquals(RatingStyle.User to 2f, stars())
        assertEquals(true, panel.hasUserRating)
    }

    @Test
    fun rateSignedOutAsksForLoginThenOpensRating() {
        val server = backend.BackendServer.start()
        try {
            showPhoto()
            v<View>(R.id.rate_photo_button).performClick()
            // One second of looper time lets the login screen be pushed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val login = activity.router.backstack.last().controller as LoginController
            // The login screen holds the photo rating as the action to resume after sign-in.
            assertEquals(TrailDetailController.PendingAction.PhotoRating, login.action)
            login.view!!.findViewById<View>(R.id.emailButton).performClick()
            idle()
            activity.findViewById<EditText>(R.id.emailEditText).setText("a@b.c")
            activity.findViewById<EditText>(R.id.passwordEditText).setText("pw")
            activity.findViewById<View>(R.id.signUpButton).performClick()
            // A backstack of one means the login screen has closed.
            waitFor { activity.router.backstackSize == 1 }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // After sign-up, the rating layer opens by itself, and a second tap on the rate button
            // hides it.
            assertEquals(View.VISIBLE, v<View>(R.id.rate_container).visibility)
            v<View>(R.id.rate_photo_button).performClick()
            assertEquals(View.GONE, v<View>(R.id.rate_container).visibility)
        } finally {
            server.stop()
        }
    }

    @Test
    fun captionLinkOpensInViewer() {
        // The URL in the caption becomes a ClickableSpan, and tapping it must start an ACTION_VIEW
        // activity for that URL.
        showPhoto("Map at https://maps.example.org/ridge")
        val text = v<TextView>(R.id.caption_text_view).text as Spanned
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(v(R.id.caption_text_view))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://maps.example.org/ridge", intent.dataString)
    }
}
