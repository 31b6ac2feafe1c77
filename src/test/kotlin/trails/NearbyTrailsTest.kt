/*
 * Holds the trail and store helpers the trail tests share, and checks the nearby-trails page:
 * which stored trails TrailsNearController.queryNear picks around a location, and how each card
 * shows length, ascent, difficulty, the featured tag and conditions. list opens the page on the
 * activity's router and returns the cards the RecyclerView has laid out.
 */
package trails

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.RouterTransaction
import com.powderproject.android.R.drawable.*
import com.powderproject.android.R.id.*
import com.powderproject.android.R
import net.daldetra.apcore.models.Trail
import net.daldetra.android.controller.NearbyTrailsController
import net.daldetra.android.controller.trail.TrailsNearController
import net.daldetra.apcore.RealmProvider
import net.daldetra.apcore.SportManager
import net.daldetra.apcore.UserSession
import net.daldetra.aputils.UnitType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testutil.AppTest
import net.daldetra.aputils.map.Location

/**
 * f runs after the defaults (title T plus id, coordinates 0), so it can override any of them.
 */
fun trail(id: Int, lng: Int = 0, lat: Int = 0, f: Trail.() -> Unit = {}) =
    Trail().apply { this.id = id; title = "T$id"; rawLng = lng; rawLat = lat; f() }

/**
 * Inserts all items in one transaction and closes the Realm afterwards.
 */
fun store(vararg items: Any) = RealmProvider.open(SportManager).use { r -> r.executeTransaction { items.forEach(r::insert) } }

/**
 * The resource id Robolectric's shadow records for the drawable shown in the ImageView.
 */
fun View.icon(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId

@RunWith(RobolectricTestRunner::class)
class NearbyTrailsTest : AppTest() {
    private fun list(at: Location): List<View> {
        activity.router.pushController(RouterTransaction.with(NearbyTrailsController.create(at)))
        idle()
        val list = activity.findViewById<RecyclerView>(nearbyTrailsRecyclerView)
        // Only children the RecyclerView has laid out are returned, not every adapter item.
        return List(list.childCount, list::getChildAt)
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility

    @Test
    fun queryNearFindsTrailsInBoundsAndListShowsThem() {
        start()
        val at = Location(-105_000_000, 40_000_000)
        val d = TrailsNearController.NEAR_DIST
        // Trail 1 sits exactly on a corner at distance d and trail 2 at the centre, while trails 3
        // and 4 lie one unit past the edge on x and on y; only 1 and 2 come back, so the bounds
        // include their edges.
        store(trail(1, at.x + d, at.y - d), trail(2, at.x, at.y), trail(3, at.x + d + 1, at.y), trail(4, at.x, at.y - d - 1))
        assertEquals(listOf(1, 2), RealmProvider.getTrailsRealm(SportManager).use { TrailsNearController.queryNear(it, at)!!.findAll().map { t -> t.id } })
        assertEquals(listOf("T1", "T2"), list(at).map { it.text(titleTextView) })
    }

    @Test
    fun cardsShowTrailsAndConditions() {
        start()
        UserSession.unitType = UnitType.Metric
        // Three days of 86,400,000 ms back, which the card prints as 3 days ago.
        val ago = System.currentTimeMillis() - 3 * 86_400_000L
        store(trail(1) { length = 1234.0; ascent = 100.4; difficulty = 2; isFeatured = true
                conditionsStatus = "Closed"; conditionsDetails = "Snow"; conditionsUpdatedAt = ago },
            trail(2) { length = 500.0; ascent = 30.0 })
        // Destructuring needs at least two cards and takes them in the order trail 1, trail 2.
        val (closed, plain) = list(Location(0, 0))
        fun View.check(len: String, diff: Int, feat: Int, ic: Int, status: String, color: Int) {
            assertEquals(listOf(len, "Conditions: $status"), listOf(text(lengthTextView), text(conditionTextView)))
            assertEquals(listOf(diff, ic), listOf(icon(difficultyImageView), icon(conditionsDetailImageView)))
            assertEquals(feat, shown(featuredTextView))
            assertEquals(activity.getColor(color), findViewById<TextView>(conditionTextView).currentTextColor)
        }
        // In metric, 1234 m prints as 1.2 km and 100.4 m of ascent as 100 m; difficulty 2 picks
        // the difficult icon.
        closed.check("1.2 km ⸳ 100 m Ascent", difficulty_difficult, View.VISIBLE, condition_closed, "Closed", R.color.condition_closed)
        assertEquals(listOf("Snow", "3 days ago"), listOf(closed.text(conditionDetailTextView), closed.text(conditionUpdatedTextView)))
        // Trail 2 has no status, so it reads Unknown with the unknown icon and colour, and its
        // default difficulty gives the easy icon.
        plain.check("0.5 km ⸳ 30 m Ascent", difficulty_easy, View.GONE, condition_unknown, "Unknown", R.color.condition_unknown)
        assertEquals(View.GONE, plain.shown(conditionsDetailLayout))
    }
}
