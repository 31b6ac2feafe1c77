/*
 * Shows trail cards for the trails near a location carried in the controller's args. create packs
 * the location's x and y into the bundle. onViewBound opens a trails Realm, runs the nearby query
 * once and binds an adapter over its results, and onViewDestroyed closes that Realm. The Realm has
 * to stay open while the list is shown, because the adapter reads trail objects from the results
 * and hands the Realm to each card it binds.
 */
package net.daldetra.android.controller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.powderproject.android.R
import net.daldetra.apcore.models.Trail
import io.realm.Realm
import net.daldetra.aputils.UnitSettings
import net.daldetra.android.APScreen
import net.daldetra.android.controller.base.BaseController
import net.daldetra.android.controller.trail.TrailCardViewHolder
import net.daldetra.android.controller.trail.TrailsNearController
import net.daldetra.apcore.RealmProvider
import net.daldetra.apcore.SportManager
import util.BundleBuilder
import net.daldetra.aputils.map.Location

/** Cards of the trails near a location, read from the trails store while the view is shown. */
class NearbyTrailsController(args: Bundle) : BaseController(args) {
    companion object {
        /**
         * The keys for the two coordinates; create and onViewBound must use the same ones.
         */
        private const val X_KEY = "NearbyTrailsController.X"
        private const val Y_KEY = "NearbyTrailsController.Y"

        fun create(location: Location): NearbyTrailsController =
            NearbyTrailsController(BundleBuilder(Bundle()).putInt(X_KEY, location.x).putInt(Y_KEY, location.y).build())
    }

    /**
     * Non-null only between onViewBound and onViewDestroyed.
     */
    private var realm: Realm? = null

    override fun getScreen(): APScreen = APScreen.NearbyTrails

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.controller_nearby_trails, container, false)

    override fun onViewBound(view: View) {
        // One Realm is opened for each view, and onViewDestroyed closes it.
        val realm = RealmProvider.getTrailsRealm(SportManager).also { realm = it }
        val location = Location(args.getInt(X_KEY), args.getInt(Y_KEY))
        // A null query gives an empty list, so the adapter shows no cards.
        val trails = TrailsNearController.queryNear(realm, location)?.findAll().orEmpty()
        // Both formatters are made once per view and shared by every card holder.
        val lengthFormatter = UnitSettings.distanceFormatter()
        val elevationFormatter = UnitSettings.elevationFormatter()
        val list = view.findViewById<RecyclerView>(R.id.nearbyTrailsRecyclerView)
        list.layoutManager = LinearLayoutManager(view.context)
        list.adapter = object : RecyclerView.Adapter<TrailCardViewHolder>() {
            override fun getItemCount(): Int = trails.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TrailCardViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_trail_card, parent, false),
                lengthFormatter, elevationFormatter)

            override fun onBindViewHolder(holder: TrailCardViewHolder, position: Int) =
                holder.bind(trails[position], position, realm)
        }
    }

    override fun onViewDestroyed(view: View) {
        realm?.close()
        realm = null
    }
}
