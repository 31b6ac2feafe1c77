/*
 * Shows one trail's title, difficulty symbol and distance in a sliding panel, loading the trail
 * from Realm by the id held in its arguments Bundle. newInstance stores the id, and the
 * constructor reads it back under the same key. createView inflates the layout and reports the
 * height from each layout pass as the peek height through setPeekHeight. That height reaches the
 * listener given to setListener. onViewBound then fills the views from the database.
 */
package net.daldetra.android.controller.trail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import net.daldetra.android.controller.base.BaseController
import com.powderproject.android.R
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import net.daldetra.apcore.models.Trail
import kotlin.math.abs
import net.daldetra.android.controller.home.PanelHost
import net.daldetra.android.controller.home.PanelListener
import net.daldetra.android.dpToPx
import net.daldetra.apcore.RealmProvider
import net.daldetra.apcore.SportManager
import net.daldetra.apcore.UserSession
import net.daldetra.apcore.models.TrailIconHelper
import net.daldetra.aputils.LabelType
import net.daldetra.aputils.MeasurementFormattingOptions
import net.daldetra.aputils.MeasurementType
import util.BundleBuilder
import net.daldetra.aputils.MeasurementFormatter
import net.daldetra.android.controller.home.ScrollableContent

class TrailDetailController2(args: Bundle) : BaseController(args), PanelHost {

    companion object {
        private const val TRAIL_ID_KEY = "ConnectorDetailController.TRAIL_ID_KEY"
        val key: String get() = TRAIL_ID_KEY

        /**
         * The id is written through the key constant, the same constant trailId reads, so both
         * sides always agree.
         */
        fun newInstance(id: Int): TrailDetailController2 {
            val args = BundleBuilder(Bundle())
                    .putInt(TrailDetailController2.key, id)
                    .build()
            return TrailDetailController2(args)
        }
    }

    /**
     * If the key is missing, getInt yields 0 and onViewBound looks up a trail with id 0.
     */
    private val trailId: Int = args.getInt(TRAIL_ID_KEY)
    private var rootView: View? = null
    private var listener: PanelListener? = null
    override val isExpanded: Boolean = false
    override val scrollView: ScrollableContent?
        get() = null

    /**
     * Starts at dpToPx(0) and changes only through setPeekHeight.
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
     * offset is assigned before the listener runs, so a listener that reads offset sees the new
     * height; with no listener, the height is only stored.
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
        val view = inflater.inflate(R.layout.controller_connector_detail, container, false)
        // Runs after every layout of the root; abs(top - bottom) is its height, e.g. top 0 and
        // bottom 640 report 640.
        view.addOnLayoutChangeListener { _, _, top, _, bottom, _, _, _, _ ->
            val height = abs(top - bottom)
            setPeekHeight(height)
        }
        rootView = view
        return view
    }

    override fun onViewBound(view: View) {
        val realm = RealmProvider.open(SportManager)
        // The finally block closes the Realm even if the query or a view lookup throws; the
        // managed trail object is read only inside this block.
        try {
            val trail: Trail? = realm.where(Trail::class.java).equalTo("id", trailId).findFirst()
            // When no trail matches, the views keep their layout defaults.
            if (trail != null) {
                val title = view.findViewById<TextView>(R.id.titleTextView)
                title.text = trail.title

                val symbolView = view.findViewById<ImageView>(R.id.symbolImageView)
                // The difficulty type selects the drawable through TrailIconHelper.getSymbol,
                // while the card holder maps the same type with getDifficultyIcon.
                val type = TrailIconHelper.getDifficultyType(trail)
                val icon = TrailIconHelper.getSymbol(type)
                symbolView.setImageResource(icon)

                val formatter = MeasurementFormatter(
                        MeasurementType.Distance,
                        UserSession.unitType,
                        LabelType.Short,
                        listOf(MeasurementFormattingOptions.LabelSpace)
                )

                val lengthView = view.findViewById<TextView>(R.id.lengthTextView)
                // Shows the distance in the user's unit type with between zero and one fraction
                // digit.
                val length: String = formatter.format(trail.length, true, 0, 1)
                lengthView.text = length
            }
        } finally {
            realm.close()
        }

        // The superclass hook runs only after the views are filled and the Realm is closed.
        super.onViewBound(view)
    }

    override fun setListener(listener: PanelListener?) {
        this.listener = listener
    }
}
