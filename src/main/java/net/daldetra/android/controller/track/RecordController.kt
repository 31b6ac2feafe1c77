/*
 * Runs the track-recording tab: a map with start, pause, resume and finish controls, live elapsed
 * time, distance and elevation stats, and a save form for the finished track. createView binds
 * every view and resolves activity-based styling, so it must run before anything reads the
 * lateinit fields. onAttach opens Realm, starts the map and, once the map is ready, subscribes to
 * the Track table. Each emission redraws the first track and switches the controls to its
 * recording status. Starting goes through a login check that can defer the tracker service until a
 * LoggedInEvent arrives, tracked by pendingLoginStart.
 */
package net.daldetra.android.controller.track

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.SystemClock
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Chronometer
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import net.daldetra.android.controller.base.BaseController
import net.daldetra.android.controller.base.LoginController
import net.daldetra.android.controller.base.showMessage
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.powderproject.android.R
import net.daldetra.apcore.analytics.TrackAnalytics
import net.daldetra.apcore.models.Track
import net.daldetra.apcore.models.TrackUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.realm.Realm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.daldetra.aputils.UnitSettings
import net.daldetra.android.APScreen
import net.daldetra.android.RxUtils
import net.daldetra.android.activity.MainActivity
import net.daldetra.android.activity.MapViewHost
import net.daldetra.android.controller.LoggedInEvent
import net.daldetra.android.controller.LoginCompleteEvent
import net.daldetra.android.controller.NearbyTrailsController
import net.daldetra.android.controller.trail.TrailDetailController
import net.daldetra.android.controller.trail.TrailsNearController
import net.daldetra.android.widget.MapFollowButton
import net.daldetra.android.widget.TwoStateButton
import net.daldetra.apcore.RealmProvider
import net.daldetra.apcore.RideModeManager
import net.daldetra.apcore.SportManager
import net.daldetra.apcore.TrackInfoAdapter
import net.daldetra.apcore.TrackerNotificationManager
import net.daldetra.apcore.TrackerService
import net.daldetra.apcore.UserSession
import net.daldetra.apcore.models.RecordingStatus
import net.daldetra.apcore.ui.view.MapScaleView
import net.daldetra.aputils.map.MapBaseLayer
import common.HtmlFormatter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import net.daldetra.apcore.LocationProvider
import logging.Logger
import net.daldetra.aputils.map.CoordinateConverter
import net.daldetra.android.ViewUtils
import java.util.concurrent.TimeUnit

@Suppress("MemberVisibilityCanBePrivate")
class RecordController : BaseController() {

    /**
     * Receives onCreate (with no saved state) in createView and onStart in onAttach.
     */
    private lateinit var mapView: MapView
    private lateinit var recordStatsLayout: ConstraintLayout
    private lateinit var elapsedTimeChronometer: Chronometer
    private lateinit var distanceTextView: TextView
    private lateinit var elevationGainTextView: TextView
    private lateinit var followingButton: MapFollowButton
    private lateinit var satelliteButton: TwoStateButton
    private lateinit var recordTipLayout: LinearLayout
    private lateinit var recordTipHeadTextView: AppCompatTextView
    private lateinit var recordTipBlurbTextView: AppCompatTextView
    private lateinit var startButton: ImageButton
    private lateinit var pauseButton: ImageButton
    private lateinit var resumeButton: ImageButton
    private lateinit var finishButton: ImageButton
    private lateinit var mapScaleView: MapScaleView
    private lateinit var saveLayout: LinearLayout
    private lateinit var trackNameEditText: AppCompatEditText
    private lateinit var saveBlurbTextView: AppCompatTextView
    private lateinit var saveButton: AppCompatButton
    private lateinit var deleteButton: AppCompatButton

    /**
     * Assigned only when createView runs with an activity, and moveMapToLastKnownLocation reads
     * it, so map setup depends on that having happened.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var trackInfoAdapter: TrackInfoAdapter

    /**
     * Holds the one-shot location request started by the follow button. Other classes can read it,
     * but only this class can replace it. releaseLocationSubscription disposes it and leaves the
     * reference in place.
     */
    var mapFollowDisposable: Disposable? = null
        private set

    /**
     * Toggled by the satellite button. applyMapLayer turns it into a map type: Satellite becomes
     * hybrid and anything else becomes terrain.
     */
    private var baseLayer: MapBaseLayer = MapBaseLayer.Terrain

    /**
     * Both formatters are read once, when the controller is constructed.
     */
    private var distanceFormatter = UnitSettings.distanceFormatter()
    private var elevationFormatter = UnitSettings.elevationFormatter()
    /**
     * Opened in onAttach and closed in onDetach.
     */
    private var realm: Realm? = null
    /**
     * The Track query subscription created in setupMap and disposed in onDetach.
     */
    private var trackerDisposable: Disposable? = null
    /**
     * Set when start is pressed with no account. handleLoggedIn acts only while this is true and
     * clears it before starting the tracker.
     */
    private var pendingLoginStart = false
    /**
     * While true, the next track emission recomputes the chronometer base from the track's elapsed
     * time and then clears the flag. Start, resume and view-state restore set it again.
     */
    private var needsClockSync = true
    /**
     * Map objects drawn for the previous emission. Each emission removes and clears them first, so
     * the map only ever shows the current track.
     */
    private val polylines = mutableListOf<Polyline>()
    private var startMarkers: MutableList<Marker> = mutableListOf()
    /**
     * This and the next four fields are resolved in createView from the activity. Without an
     * activity they keep these defaults, and a null icon or description suppresses the start
     * marker.
     */
    private var trackColor: Int = 0
    private var trackWidth: Float = 0f
    private var startPointIcon: BitmapDescriptor? = null
    private var startDescription: String? = null
    private var mapPadding: Int = 0

    override fun getScreen(): APScreen = APScreen.RecordTab

    /**
     * Ends with updateControlsForStatus(null), so the idle layout with only the start button shows
     * until the first track emission arrives.
     */
    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_record, container, false)
        mapView = view.findViewById(R.id.mapView)

        mapView.onCreate(null)

        (activity as? MapViewHost)?.registerMapView(mapView)

        recordStatsLayout = view.findViewById(R.id.recordStatsLayout)
        elapsedTimeChronometer = view.findViewById(R.id.elapsedTimeChronometer)
        distanceTextView = view.findViewById(R.id.distanceTextView)
        elevationGainTextView = view.findViewById(R.id.elevationGainTextView)
        followingButton = view.findViewById(R.id.mapFollowButton)

        recordTipLayout = view.findViewById(R.id.recordTipLayout)
        recordTipHeadTextView = view.findViewById(R.id.recordTipHeadTextView)
        recordTipBlurbTextView = view.findViewById(R.id.recordTipBlurbTextView)

        startButton = view.findViewById(R.id.startButton)
        pauseButton = view.findViewById(R.id.pauseButton)
        resumeButton = view.findViewById(R.id.resumeButton)
        finishButton = view.findViewById(R.id.finishButton)

        mapScaleView = view.findViewById(R.id.recordMapScaleView)

        saveLayout = view.findViewById(R.id.saveLayout)
        trackNameEditText = view.findViewById(R.id.trackNameEditText)
        saveBlurbTextView = view.findViewById(R.id.saveBlurbTextView)
        saveButton = view.findViewById(R.id.saveButton)
        deleteButton = view.findViewById(R.id.deleteButton)

        // Stats stay hidden and the clock stays stopped at base 0 until a track emission sets the
        // real base.
        recordStatsLayout.visibility = View.GONE

        elapsedTimeChronometer.stop()
        elapsedTimeChronometer.base = 0

        TrackerNotificationManager.setColorResource(R.color.colorPrimary)

        // The follow button gets its click listener only after the map loads asynchronously.
        bindMapFollowButton(followingButton)

        satelliteButton = createSatelliteButton(view)

        startButton.setOnClickListener { onStartClicked(it) }
        pauseButton.setOnClickListener { onPauseClicked(it) }
        resumeButton.setOnClickListener { onResumeClicked(it) }
        finishButton.setOnClickListener { onFinishClicked(it) }

        saveButton.setOnClickListener { onSaveClicked(it) }
        deleteButton.setOnClickListener { onDeleteClicked(it) }

        // Everything in this block needs a Context. If no activity is attached, the styling
        // fields, the location client and the notification title are not set.
        activity?.let {

            if (!UserSession.shouldShowRecordTip()) {
                recordTipLayout.visibility = View.GONE
            } else {
                // The tip text falls back to "trail" when no sport is current.
                val sport = SportManager.currentSport()?.name?.lowercase() ?: "trail"
                recordTipHeadTextView.text = it.getString(R.string.record_tip_head, sport)
                recordTipBlurbTextView.text = it.getString(R.string.record_tip_blurb, sport)
            }

            fusedLocationClient = LocationServices.getFusedLocationProviderClient(it)

            trackInfoAdapter = TrackInfoAdapter(it)

            trackColor = ContextCompat.getColor(it, R.color.ap_track)
            // The dp values become pixels for the current density. For example, at density 3 the
            // 2dp width becomes 6px and the 12dp padding becomes 36px, truncated by toInt.
            trackWidth = ViewUtils.dpToPx(2f, it)
            mapPadding = ViewUtils.dpToPx(12f, it).toInt()

            startDescription = it.getString(R.string.record_track_start_desc)

            // Render the start pin drawable into a bitmap for the map marker
            startPointIcon = AppCompatResources.getDrawable(view.context, R.drawable.track_start_pin)?.let { drawable ->
                val width = drawable.intrinsicWidth
                val height = drawable.intrinsicHeight
                drawable.setBounds(0, 0, width, height)
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                drawable.draw(Canvas(bitmap))
                // If creating the descriptor throws, the error is logged and the icon stays null.
                // setupMap then draws the track line without a start marker.
                try {
                    BitmapDescriptorFactory.fromBitmap(bitmap)
                } catch (e: Exception) {
                    Logger.logError(e, "Error creating startPointIcon for record tab, ignoring")
                    null
                }
            }

            // Unlike the fallback above, this requires a current sport; a null throws here.
            val sport = SportManager.currentSport()!!
            val saveBlurb = it.getString(
                R.string.record_save_blurb,
                sport.title,
                sport.description,
                sport.name.lowercase()
            )
            saveBlurbTextView.text = HtmlFormatter.fromHtml(saveBlurb)
            // The blurb is HTML, and LinkMovementMethod makes its links respond to taps.
            saveBlurbTextView.movementMethod = LinkMovementMethod.getInstance()

            saveButton.text = it.getString(R.string.record_save_button, sport.name)

            val notificationTitle = it.getString(R.string.app_name)
            TrackerNotificationManager.setTitle(notificationTitle)
        }

        updateControlsForStatus(null)

        return view
    }

    /**
     * The EventBus unregister here pairs with the register in onAttach. Disposing
     * trackerDisposable stops map redraws; the Realm is closed, but the field keeps the closed
     * instance until the next attach reopens one.
     */
    override fun onDetach(view: View) {
        EventBus.getDefault().unregister(this)

        super.onDetach(view)

        trackerDisposable?.dispose()

        realm?.close()
    }

    /**
     * Each attach opens a fresh Realm and runs setupMap again once the map is ready, which creates
     * a new track subscription. onDetach tears both down.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)

        realm = RealmProvider.getRealm(SportManager)

        mapView.onStart()

        mapView.getMapAsync { map -> setupMap(map) }

        EventBus.getDefault().register(this)
    }

    /**
     * Configures the on and off images and routes clicks to onSatelliteToggled. The button starts
     * with whatever state the layout gives it.
     */
    fun createSatelliteButton(v: View): TwoStateButton {
        val button = v.findViewById<TwoStateButton>(R.id.satButton)

        button.scaleType = ImageView.ScaleType.CENTER_INSIDE
        button.setOffResId(R.drawable.sat_inactive)
        button.setOnResId(R.drawable.sat_active)
        button.setOnClickListener(View.OnClickListener {
            onSatelliteToggled(button, it)
        })

        return button
    }
    override fun hasToolbar(): Boolean = false

    override fun onRestoreViewState(view: View, savedViewState: Bundle) {
        super.onRestoreViewState(view, savedViewState)

        // After a restore the chronometer's base is not trusted. This forces the next emission to
        // recompute it from the track.
        needsClockSync = true
    }

    fun bindMapFollowButton(button: MapFollowButton) {

        // The listener is attached inside the callback because onFollowClicked needs the
        // GoogleMap.
        mapView.getMapAsync { map ->
            bindFollowClick(button, this, map)
        }
    }

    private fun bindFollowClick(button: MapFollowButton, controller: RecordController, map: GoogleMap) {
        button.setOnClickListener {
            onFollowClicked(controller, map, it)
        }
    }

    /**
     * Asks for the current location once. If nothing arrives within 10 seconds, the timeout
     * signals an error. On success the camera is centred there without changing the zoom. Every
     * outcome releases the subscription, and errors show a message. A SecurityException thrown
     * while the chain is built, for example without location permission, only shows the message.
     */
    private fun onFollowClicked(controller: RecordController, map: GoogleMap, view: View) {
        try {
            mapFollowDisposable = LocationProvider(controller.activity).currentLocation()
                .timeout(10, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError {
                    releaseLocationSubscription(controller)
                    showMessage(controller, "We couldn't determine your location")
                }.subscribe(
                    { location ->
                        map.moveCamera(
                            CameraUpdateFactory.newLatLng(
                                LatLng(
                                    location.latitude,
                                    location.longitude
                                )
                            )
                        )
                        releaseLocationSubscription(controller)
                    },
                    {
                        releaseLocationSubscription(controller)
                        showMessage(controller, "We couldn't determine your location")
                    },
                    {
                        releaseLocationSubscription(controller)
                    })
        } catch (e: SecurityException) {
            showMessage(controller, "We couldn't determine your location")
        }
    }

    /**
     * Passes the follow subscription, if any, to RxUtils.dispose. The field itself is not cleared.
     */
    private fun releaseLocationSubscription(controller: RecordController) {
        controller.mapFollowDisposable?.let {
            RxUtils.dispose(it)
        }
    }

    /**
     * Flips between Satellite and Terrain, updates the button image, then applies the layer once
     * the map is available.
     */
    private fun onSatelliteToggled(satelliteButton: TwoStateButton, view: View) {
        if (baseLayer == MapBaseLayer.Satellite) {
            baseLayer = MapBaseLayer.Terrain
            satelliteButton.setState(TwoStateButton.State.Off)
        } else {
            baseLayer = MapBaseLayer.Satellite
            satelliteButton.setState(TwoStateButton.State.On)
        }
        mapView.getMapAsync { map -> applyMapLayer(map) }
    }

    /**
     * Start has no logic of its own. dismissRecordTip hides the tip, sets the notification intent
     * and then attempts to start the tracker.
     */
    private fun onStartClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        dismissRecordTip()
    }

    private fun onPauseClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        stopRecording()
    }

    private fun onResumeClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        startRecording()
    }

    /**
     * Finish only prefills the track name. The save form becomes visible when a track emission
     * reports Finished, since no other code here shows saveLayout.
     */
    private fun onFinishClicked(@Suppress("UNUSED_PARAMETER") view: View) { fillDefaultTrackName() }

    /**
     * Pause. The chronometer stops at once. If the tracker service runs, it is stopped; otherwise
     * the ride is stopped through RideModeManager. The Paused layout follows from the next track
     * emission.
     */
    private fun stopRecording() {
        TrackAnalytics.logStopped()
        elapsedTimeChronometer.stop()
        if (TrackerService.isRunning()) {
            val serviceIntent = Intent(activity, TrackerService::class.java)
            if (TrackerService.isRunning()) {
                activity?.stopService(serviceIntent)
            }
        } else {
            RideModeManager.stopRide()
        }
    }

    private fun onSaveClicked(@Suppress("UNUSED_PARAMETER") view: View) { saveTrack() }

    /**
     * Resume. It does not check login, unlike start. Setting needsClockSync makes the next
     * emission rebase the chronometer on the track's elapsed time, and the service is started only
     * if it is not already running.
     */
    private fun startRecording() {
        TrackAnalytics.logStarted()
        needsClockSync = true
        val serviceIntent = Intent(activity, TrackerService::class.java)
        if (!TrackerService.isRunning()) {
            activity?.startService(serviceIntent)
        }
    }

    /**
     * The save form is hidden immediately; the next track emission sets the controls from whatever
     * track then comes first.
     */
    private fun onDeleteClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        RideModeManager.deleteTrack()
        saveLayout.visibility = View.GONE
        TrackAnalytics.logDeleteTapped()
    }

    private fun fillDefaultTrackName() {
        TrackAnalytics.logDefaultNameFilled()
        trackNameEditText.setText(buildDefaultTrackName())
        RideModeManager.resetNameInput()
    }

    /**
     * For example, a current sport named "Bike" gives "My Bike on " followed by the date in the
     * user's date format.
     */
    private fun buildDefaultTrackName(): String {
        val dateString = UnitSettings.dateFormat().format(System.currentTimeMillis())
        return "My ${SportManager.currentSport()?.name} on $dateString"
    }

    /**
     * A blank or whitespace-only name falls back to the default name. finishTrack returns the
     * track's start location, which may be null. The form and keyboard are hidden before any
     * nearby-trail lookup.
     */
    private fun saveTrack() {
        TrackAnalytics.logSaveTapped()
        val recordedTrackName = if (trackNameEditText.text.isNullOrBlank()) {
            buildDefaultTrackName()
        } else {
            trackNameEditText.text.toString()
        }

        val startLocation = RideModeManager.finishTrack(recordedTrackName)

        saveLayout.visibility = View.GONE

        activity?.let {
            val inputManager =
                it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(
                trackNameEditText.windowToken,
                0
            )
        }

        // With a start location, the lookup opens the trails Realm, counts trails near that point
        // and closes the Realm through use. A null query counts as none. NearbyTrailsController is
        // pushed only when at least one trail is found.
        startLocation?.let { safeLocation ->
            launch(Dispatchers.Main) {
                val hasNearbyTrails = RealmProvider.getTrailsRealm(SportManager).use {
                    val query = TrailsNearController.queryNear(it, safeLocation)
                    if (query != null) {
                        query.count() > 0L
                    } else {
                        false
                    }
                }
                if (hasNearbyTrails) {
                    withContext(Dispatchers.Main) {
                        pushController(NearbyTrailsController.create(safeLocation))
                    }
                }
            }
        }
    }

    /**
     * Hides the tip if it is still due. It then points the tracker notification at MainActivity,
     * reusing the top instance, and tries to start tracking. Without an activity, neither the
     * intent nor the start happens.
     */
    private fun dismissRecordTip() {
        TrackAnalytics.logTipDismissed()
        if (UserSession.shouldShowRecordTip()) {
            UserSession.recordTipShown = false
            recordTipLayout.visibility = View.GONE
        }

        activity?.let {
            val notificationIntent =
                Intent(it, MainActivity::class.java)
            notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // FLAG_IMMUTABLE keeps the notification's intent fixed once created.
            val pendingIntent = PendingIntent.getActivity(it, 13, notificationIntent,
                    PendingIntent.FLAG_IMMUTABLE)

            TrackerNotificationManager.setContentIntent(pendingIntent)

            startTrackerIfLoggedIn()
        }
    }

    /**
     * With no account, a login screen is pushed and the start is deferred until handleLoggedIn.
     * Otherwise the service is started if not running, with a clock resync requested.
     */
    private fun startTrackerIfLoggedIn() {
        if (UserSession.account() == null) {
            pushController(LoginController(TrailDetailController.PendingAction.SaveTrack, false) {})
            pendingLoginStart = true
        } else {
            if (!TrackerService.isRunning()) {
                needsClockSync = true
                val serviceIntent = Intent(activity, TrackerService::class.java)
                activity?.startService(serviceIntent)
            }
        }
    }

    /**
     * Delivered on the main thread. It does nothing unless this controller started the login. It
     * then posts LoginCompleteEvent and starts the service if it is not running.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleLoggedIn(event: LoggedInEvent) {

        if (pendingLoginStart) {
            pendingLoginStart = false

            EventBus.getDefault().post(LoginCompleteEvent())

            if (!TrackerService.isRunning()) {
                val serviceIntent = Intent(activity, TrackerService::class.java)
                activity?.startService(serviceIntent)
            }
        }
    }

    /**
     * Maps a recording status to control visibility. Null is idle, with map controls and start.
     * Active shows stats and pause. Paused shows stats, resume and finish. Finished hides
     * everything except the save form.
     */
    private fun updateControlsForStatus(status: RecordingStatus?) {

        when (status) {
            null -> {
                recordStatsLayout.visibility = View.GONE
                followingButton.visibility = View.VISIBLE
                satelliteButton.visibility = View.VISIBLE
                startButton.visibility = View.VISIBLE
                pauseButton.visibility = View.GONE
                resumeButton.visibility = View.GONE
                finishButton.visibility = View.GONE
                saveLayout.visibility = View.GONE
            }
            RecordingStatus.Active -> {
                recordStatsLayout.visibility = View.VISIBLE
                followingButton.visibility = View.VISIBLE
                satelliteButton.visibility = View.VISIBLE
                startButton.visibility = View.GONE
                pauseButton.visibility = View.VISIBLE
                resumeButton.visibility = View.GONE
                finishButton.visibility = View.GONE
                saveLayout.visibility = View.GONE
            }
            RecordingStatus.Paused -> {
                recordStatsLayout.visibility = View.VISIBLE
                followingButton.visibility = View.VISIBLE
                satelliteButton.visibility = View.VISIBLE
                startButton.visibility = View.GONE
                pauseButton.visibility = View.GONE
                resumeButton.visibility = View.VISIBLE
                finishButton.visibility = View.VISIBLE
                saveLayout.visibility = View.GONE
            }
            RecordingStatus.Finished -> {
                recordStatsLayout.visibility = View.GONE
                followingButton.visibility = View.GONE
                satelliteButton.visibility = View.GONE
                startButton.visibility = View.GONE
                pauseButton.visibility = View.GONE
                resumeButton.visibility = View.GONE
                finishButton.visibility = View.GONE
                saveLayout.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The my-location layer is enabled only when fine location permission is already granted. The
     * scale view covers zoom 2 up to the map's maximum and is driven by camera moves.
     */
    private fun setupMap(map: GoogleMap) {
        activity?.let {
            if (ContextCompat.checkSelfPermission(
                    it,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                map.isMyLocationEnabled = true
            }
        }

        map.uiSettings.isZoomControlsEnabled = false
        map.uiSettings.isCompassEnabled = false

        mapScaleView.minZoom = 2f
        mapScaleView.maxZoom = map.maxZoomLevel

        map.setOnCameraMoveListener(MapScaleListener(map, mapScaleView))

        // The async query emits once before its results load. The isLoaded filter drops that
        // emission, so the first handled result already reflects stored tracks. Later emissions
        // follow changes to the Track table.
        RealmProvider.getRealm(SportManager).use { db ->
            trackerDisposable = db.where(Track::class.java)
                .findAllAsync()
                .asFlowable()
                .filter { t -> t.isLoaded }
                .subscribe({ tracks ->
                    run {
                        for (p in polylines) {
                            p.remove()
                        }
                        polylines.clear()
                        for (sm in startMarkers) {
                            sm.remove()
                        }
                        startMarkers.clear()
                        var currentTrackHandled = false
                        if (tracks.isNotEmpty()) {
                            // The first track in query order is treated as the current one.
                            val currentTrack = tracks.first()

                            if (currentTrack != null) {

                                updateControlsForStatus(TrackUtils.statusOf(currentTrack))

                                // Done once per sync request, so later point updates don't
                                // keep resetting the clock.
                                if (needsClockSync) {
                                    needsClockSync = false

                                    // Setting base to now minus the track's elapsed time makes the
                                    // chronometer show that time and keep counting. For example,
                                    // with elapsedRealtime at 1,000,000 ms and 90,000 ms recorded,
                                    // base is 910,000 and the display starts at 01:30.
                                    elapsedTimeChronometer.base =
                                        SystemClock.elapsedRealtime() - TrackUtils.elapsedMillisOf(
                                            currentTrack
                                        )
                                    elapsedTimeChronometer.start()
                                }

                                // This check runs on every emission, so a paused track keeps the
                                // clock stopped even though the sync above may have restarted it.
                                if (TrackUtils.statusOf(currentTrack) == RecordingStatus.Paused) {
                                    elapsedTimeChronometer.stop()
                                }

                                // The distance shows 0 to 1 fraction digits. The elevation shows
                                // the first value from elevationGainOf, truncated to an integer.
                                distanceTextView.text = distanceFormatter.format(
                                    currentTrack.distance,
                                    minFractionDigits = 0,
                                    maxFractionDigits = 1
                                )
                                elevationGainTextView.text = elevationFormatter.format(
                                    TrackUtils.elevationGainOf(currentTrack)[0].toInt()
                                )

                                // currentTrackHandled is set only inside this block. A track whose
                                // segments are null therefore ends with the idle layout, replacing
                                // the status applied above.
                                currentTrack.segments?.let { segments ->
                                    var startLatLng: LatLng? = null
                                    // The bounds are accumulated across all segments. The first
                                    // point of all initialises them, and later points only widen
                                    // them.
                                    var minLat = 0.0
                                    var maxLat = 0.0
                                    var minLng = 0.0
                                    var maxLng = 0.0
                                    var first = true

                                    for (s in segments) {
                                        val points: MutableList<LatLng> = mutableListOf()

                                        s.points?.let { locations ->
                                            for (l in locations) {
                                                val latLng = LatLng(
                                                    CoordinateConverter.toLatitude(l.rawLat),
                                                    CoordinateConverter.toLongitude(l.rawLng)
                                                )
                                                points.add(
                                                    latLng
                                                )

                                                // This is the first point of the first segment that
                                                // has any points. It anchors the start marker.
                                                if (startLatLng == null) {
                                                    startLatLng = latLng
                                                }

                                                if (first) {
                                                    first = false
                                                    maxLat = latLng.latitude
                                                    minLat = latLng.latitude
                                                    minLng = latLng.longitude
                                                    maxLng = latLng.longitude
                                                } else {
                                                    if (latLng.latitude > maxLat) {
                                                        maxLat = latLng.latitude
                                                    }
                                                    if (latLng.latitude < minLat) {
                                                        minLat = latLng.latitude
                                                    }
                                                    if (latLng.longitude < minLng) {
                                                        minLng = latLng.longitude
                                                    }
                                                    if (latLng.longitude > maxLng) {
                                                        maxLng = latLng.longitude
                                                    }
                                                }
                                            }
                                        }

                                        val polyline = PolylineOptions()
                                            .addAll(points)
                                            .color(trackColor)
                                            .width(trackWidth)
                                            .zIndex(1f)
                                            .clickable(false)

                                        polylines.add(map.addPolyline(polyline))

                                        // The marker needs the start point, the icon and the
                                        // description. If any is missing, only the line is drawn.
                                        // Later segments add no second start marker.
                                        if (startMarkers.isEmpty() && startLatLng != null && startPointIcon != null && startDescription != null) {
                                            val startMarker = map.addMarker(
                                                MarkerOptions()
                                                    .position(startLatLng!!)
                                                    .icon(startPointIcon)
                                                    .title(startDescription)
                                            )
                                            if (startMarker != null) {
                                                startMarkers.add(startMarker)
                                            }
                                        }

                                        // The camera is animated after each segment to the bounds
                                        // of every point seen so far, so the last call frames the
                                        // whole track. For example, points (45.0, -122.0) and
                                        // (45.1, -121.9) give sw (45.0, -122.0) and ne (45.1,
                                        // -121.9), inset by mapPadding pixels. If no point has
                                        // been seen yet, the camera falls back to the last known
                                        // location.
                                        if (startLatLng != null) {
                                            val ne = LatLng(maxLat, maxLng)
                                            val sw = LatLng(minLat, minLng)
                                            map.animateCamera(
                                                CameraUpdateFactory.newLatLngBounds(
                                                    LatLngBounds(sw, ne),
                                                    mapPadding
                                                )
                                            )
                                        } else {
                                            moveMapToLastKnownLocation(map)
                                        }
                                    }

                                    currentTrackHandled = true
                                }
                            }

                            if (!currentTrackHandled) {
                                updateControlsForStatus(null)
                            }
                        } else {
                            // With no tracks at all, the idle controls show and the map centres on
                            // the user's last known position.
                            updateControlsForStatus(null)
                            moveMapToLastKnownLocation(map)
                        }
                    }
                }, { Logger.logError(it, "Error in trackerDisposable subscribe") })
        }
    }

    /**
     * If the client reports no last location, the camera stays where it is. Otherwise it moves
     * there at zoom 18. A SecurityException from missing permission is logged as a warning.
     */
    private fun moveMapToLastKnownLocation(map: GoogleMap) {
        try {
            fusedLocationClient.lastLocation.addOnSuccessListener {
                if (it != null) {
                    map.moveCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(
                                it.latitude,
                                it.longitude
                            ), 18f
                        )
                    )
                }
            }
        } catch (e: SecurityException) {
            Logger.logWarning(e, "Error getting last location")
        }
    }

    private fun applyMapLayer(map: GoogleMap) {
        // Satellite is shown as the hybrid type, which adds roads and labels over the imagery.
        map.mapType = if (baseLayer == MapBaseLayer.Satellite) {
            GoogleMap.MAP_TYPE_HYBRID
        } else {
            GoogleMap.MAP_TYPE_TERRAIN
        }
    }

}
