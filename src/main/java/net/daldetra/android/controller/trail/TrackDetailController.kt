/*
 * Shows one track's title, distance, ascent and descent in a sliding panel, reading the track from
 * Realm by the integer id stored in its arguments Bundle. newInstance writes that id, and the
 * constructor reads it back under the same key. createView inflates the layout and adds a
 * layout-change listener that reports the view's height as the panel's peek height. setPeekHeight
 * stores that height in offset and forwards it to whatever PanelListener setListener last
 * supplied. onViewBound then fills the text views from the database.
 */
package net.daldetra.android.controller.trail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import net.daldetra.android.controller.base.BaseController
import com.powderproject.android.R
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import net.daldetra.apcore.models.Track
import kotlin.math.abs
import net.daldetra.aputils.UnitSettings
import net.daldetra.android.controller.home.PanelHost
import net.daldetra.android.controller.home.PanelListener
import net.daldetra.android.dpToPx
import net.daldetra.apcore.RealmProvider
import net.daldetra.apcore.SportManager
import net.daldetra.apcore.UserSession
import net.daldetra.aputils.LabelType
import net.daldetra.aputils.MeasurementFormattingOptions
import net.daldetra.aputils.MeasurementType
import util.BundleBuilder
import net.daldetra.aputils.MeasurementFormatter
import net.daldetra.android.controller.home.ScrollableContent

class TrackDetailController(args: Bundle) : BaseController(args), PanelHost {

    companion object {
        private const val TRACK_ID_KEY = "TrackDetailController.TRACK_ID_KEY"
        val key: String get() = TRACK_ID_KEY

        /**
         * The id goes through BundleBuilder under the same key that trackId reads, so a controller
         * built here always finds its id.
         */
        fun newInstance(id: Int): TrackDetailController {
            val args = BundleBuilder(Bundle())
                    .putInt(key, id)
                    .build()
            return TrackDetailController(args)
        }
    }

    /**
     * Read once at construction; if the key is absent, getInt yields 0 and onViewBound looks up a
     * track with id 0.
     */
    private val trackId: Int = args.getInt(TRACK_ID_KEY)
    private var rootView: View? = null
    private var listener: PanelListener? = null
    override val isExpanded: Boolean = false
    override val scrollView: ScrollableContent?
        get() = null

    /**
     * Holds the latest peek height; only setPeekHeight changes it, so it keeps its initial value
     * until the first layout pass.
     */
    override var offset: Int = dpToPx(0)
        private set

    override val panelState: SlidingUpPanelLayout.PanelState
        get() = super.panelState

    override val peekHeight: Int
        get() = super.peekHeight

    override fun onSlide(slideOffset: Float) {
        // Do nothing.
    }

    override val anchorOffset: Float
        get() = super.anchorOffset

    /**
     * Stores the height before notifying, so a listener that reads offset during the callback sees
     * the new value; with no listener set, the height is only stored.
     */
    fun setPeekHeight(height: Int) {
        offset = height
        listener?.onPeekHeightChanged(height)
    }

    fun getListener(): PanelListener? {
        return listener
    }

    override fun getRootView(): View? {
        return rootView
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_track_detail, container, false)
        // Fires after every layout of the root, so listeners can hear the same height more than
        // once; abs(top - bottom) is the height in pixels, e.g. top 1200 and bottom 1500 give 300.
        view.addOnLayoutChangeListener { _, _, top, _, bottom, _, _, _, _ ->
            val height = abs(top - bottom)
            setPeekHeight(height)
        }
        // Kept for getRootView, which returns null until createView has run.
        rootView = view
        return view
    }

    override fun onViewBound(view: View) {
        val realm = RealmProvider.open(SportManager)
        // use closes the Realm when the block ends, including when the query or a formatter
        // throws.
        realm.use {
            val track: Track? = realm.where(Track::class.java).equalTo("id", trackId).findFirst()
            // When no track matches, the views keep whatever the layout put in them.
            if (track != null) {
                val title = view.findViewById<TextView>(R.id.titleTextView)
                title.text = track.title

                val formatter = MeasurementFormatter(
                        MeasurementType.Distance,
                        UserSession.unitType,
                        LabelType.Short,
                        listOf(MeasurementFormattingOptions.LabelSpace)
                )

                val lengthView = view.findViewById<TextView>(R.id.lengthTextView)
                // The last two arguments are the minimum and maximum fraction digits, so the
                // distance shows up to one decimal in the user's unit type.
                val length: String = formatter.format(track.length, true, 0, 1)
                lengthView.text = length

                val elevationFormatter = UnitSettings.elevationFormatter()

                val ascentView = view.findViewById<TextView>(R.id.ascentTextView)
                // toInt() converts ascent before formatting; for a fractional value this truncates
                // toward zero, e.g. 123.9 becomes 123, and descent below is handled the same way.
                val ascent: String = elevationFormatter.format(track.ascent.toInt())
                ascentView.text = ascent

                val descentView = view.findViewById<TextView>(R.id.descentTextView)
                val descent: String = elevationFormatter.format(track.descent.toInt())
                descentView.text = descent
            }
        }

        // The superclass hook runs only after the views have been filled and the Realm has been
        // closed.
        super.onViewBound(view)
    }

    override fun setListener(listener: PanelListener?) {
        this.listener = listener
    }
}
