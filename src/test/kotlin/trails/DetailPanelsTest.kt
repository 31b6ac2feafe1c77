/*
 * Checks the detail panel that home shows for a trail or track controller: how its height follows
 * the shown child and survives another screen, what the pages print for stored and unknown ids,
 * and which text sections buildTextSections makes for each sport. Items are stored through the
 * trail and store helpers kept beside NearbyTrailsTest, and show reads texts from home.panel after
 * the panel is shown.
 */
package trails

import android.view.View
import android.widget.TextView
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.powderproject.android.R.id.*
import com.powderproject.android.R
import net.daldetra.apcore.models.Track
import net.daldetra.android.controller.home.ParentController
import net.daldetra.android.controller.misc.SettingsController
import net.daldetra.android.controller.trail.TrackDetailController as Track2
import net.daldetra.android.controller.trail.TrailDetailController2 as Trail2
import net.daldetra.android.controller.trail.buildTextSections
import net.daldetra.apcore.SportManager
import net.daldetra.aputils.Sport
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.AppTest

@RunWith(RobolectricTestRunner::class)
class DetailPanelsTest : AppTest() {
    /**
     * Idles after showing, so the child's view is laid out before its texts are read; with no ids
     * the result is empty.
     */
    private fun show(c: Controller, vararg ids: Int): List<String> {
        home.showPanel(c)
        idle()
        return ids.map { home.panel.findViewById<TextView>(it).text.toString() }
    }

    @Test
    fun homeShowsDetailInPanelSizedByChild() {
        start()
        store(Track().apply { id = 7 })
        val track = Track2.newInstance(7)
        show(track)
        assertSame(track.view, track.getRootView())
        val trackHeight = home.panel.layoutParams.height
        val detail = Trail2.newInstance(5)
        show(detail)
        // A trail page reports home as its listener and its own view as its root.
        assertEquals(home to detail.view, detail.getListener() to detail.getRootView())
        assertEquals(View.VISIBLE, home.panel.visibility)
        val height = detail.view!!.height
        // The panel takes the height of its child, so the shorter trail page shrinks it below the
        // track page's height.
        assertTrue(height in 1 until trackHeight && height == home.panel.layoutParams.height)
        show(Track2.newInstance(7))
        assertEquals(trackHeight, home.panel.height)
        activity.router.pushController(RouterTransaction.with(SettingsController()))
        idle()
        activity.router.handleBack()
        idle()
        // Covering home with settings and going back keeps the panel shown at the track's height.
        assertEquals(View.VISIBLE to trackHeight, home.panel.visibility to home.panel.height)
        (home as ParentController).onChildOffsetChanged(321)
        // A child's offset report sets the panel's layout height to exactly that value.
        assertEquals(321, home.panel.layoutParams.height)
    }

    @Test
    fun detailsShowStoredItemsOrDefaults() {
        start()
        store(trail(5) { title = "Ridge"; length = 2345.0; difficulty = 1 },
            Track().apply { id = 7; title = "Morning"; distance = 5000.0; ascent = 123.9; descent = 45.0 })
        // Stored lengths are metres shown in miles: 2345 / 1609.344 ≈ 1.46, printed as 1.5 mi;
        // difficulty 1 picks the intermediate symbol.
        assertEquals(listOf("Ridge", "1.5 mi"), show(Trail2.newInstance(5), titleTextView, lengthTextView))
        assertEquals(R.drawable.symbol_intermediate, home.panel.icon(symbolImageView))
        val trackIds = intArrayOf(titleTextView, lengthTextView, ascentTextView, descentTextView)
        assertEquals(listOf("Morning", "3.1 mi", "404 ft", "148 ft"), show(Track2.newInstance(7), *trackIds))
        // Id 99 is not stored, so the pages fall back to a generic title and -- for each value.
        assertEquals(listOf("Trail", "--"), show(Trail2.newInstance(99), titleTextView, lengthTextView))
        assertEquals(listOf("Track", "--", "--", "--"), show(Track2.newInstance(99), *trackIds))
    }

    @Test
    fun textSectionsFollowTheSport() {
        start()
        val t = trail(1) { overview = "o"; needToKnow = "n"; trailRunNotes = "r"; description = "d"; floraAndFauna = "f"; history = "h" }
        fun titles(sport: Sport, featured: Boolean): List<String> {
            SportManager.setCurrentSport(sport)
            t.isFeatured = featured
            return buildTextSections(t).map { it.title }
        }
        // The current sport is global, so it is set back to Hike even when an assertion fails.
        try {
            val head = listOf("Overview", "Need To Know")
            val tail = listOf("Flora & Fauna", "History")
            assertEquals(head + "Hiking Description & Highlights" + "Trail Run Notes" + tail, titles(Sport.Hike, true))
            assertEquals(head + "Trail Run Notes" + "Route Description & Highlights" + tail, titles(Sport.Run, false))
            // For biking only the head and the XC description remain; the run notes, flora and
            // history texts are dropped.
            assertEquals(head + "XC Description & Highlights", titles(Sport.Bike, false))
        } finally {
            SportManager.setCurrentSport(Sport.Hike)
        }
    }
}
