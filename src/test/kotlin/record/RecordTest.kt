/*
 * Robolectric tests of the record tab: starting, pausing, resuming, finishing and deleting a
 * track, and the map's follow and satellite buttons. begin grants location permission, sets metric
 * units and may seed a track in the recording Realm before start. runService takes the service
 * that a tap started and creates it by hand. fix feeds a GPS location to the shadow
 * LocationManager and advances one second. stopTracker destroys the service and undoes the
 * property and RxJava overrides after each test.
 */
package record

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Notification
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import net.daldetra.android.controller.base.LoginController
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.powderproject.android.R
import com.powderproject.android.R.id
import net.daldetra.apcore.models.Track
import net.daldetra.apcore.models.TrackPoint
import net.daldetra.apcore.models.TrackSegment
import net.daldetra.apcore.models.Trail
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import io.realm.Realm
import net.daldetra.android.activity.MainActivity
import net.daldetra.android.controller.LoggedInEvent
import net.daldetra.android.controller.NearbyTrailsController
import net.daldetra.android.controller.track.RecordController
import net.daldetra.android.widget.TwoStateButton
import net.daldetra.apcore.TrackerService
import net.daldetra.apcore.UserSession
import net.daldetra.apcore.models.RecordingStatus
import net.daldetra.apcore.models.RecordingStatus.Paused
import net.daldetra.aputils.UnitType
import net.daldetra.aputils.api.UserInfo
import net.daldetra.aputils.UnitSettings
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals as eq
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import testutil.AppTest
import java.time.Duration
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class RecordTest : AppTest() {
    /**
     * Set to true in begin and cleared after each test.
     */
    private val visible = "robolectric.areWindowsMarkedVisible"
    private val ctx = RuntimeEnvironment.getApplication()
    private var service: ServiceController<TrackerService>? = null
    private val map get() = v<MapView>(id.mapView).map
    private val tracker = TrackerService::class.java

    @After
    fun stopTracker() {
        service?.destroy()
        System.clearProperty(visible)
        RxJavaPlugins.reset()
    }

    private fun pass(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))
    private fun <T : View> v(id: Int): T = activity.findViewById(id)
    private fun shown(vararg ids: Int) = ids.map { v<View>(it).visibility == View.VISIBLE }
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun tap(id: Int) = v<View>(id).performClick().also { idle() }
    /**
     * Returns the first track in the recording Realm, or null once that track has been saved or
     * deleted.
     */
    private fun track() = Realm.getInstance("recording").use { it.where(Track::class.java).findFirst() }
    /**
     * The backstack of whichever child router of home holds RecordController.
     */
    private fun tab() = home.childRouters.first { r -> r.backstack.any { it.controller is RecordController } }.backstack
    private fun signIn() = UserSession.saveUser(UserInfo(1, "a@b.c", "A", "B", "t"))

    private fun begin(user: Boolean = true, status: RecordingStatus? = null) {
        System.setProperty(visible, "true")
        shadowOf(ctx).grantPermissions(ACCESS_FINE_LOCATION)
        UserSession.init(ctx)
        if (user) signIn()
        UserSession.unitType = UnitType.Metric
        // Seeds a track in the given status with one empty segment, so a test can begin paused or
        // active without running the service.
        status?.let { s -> Realm.getInstance("recording").executeTransaction { it.insert(Track().apply { this.status = s; segments!!.add(TrackSegment()) }) } }
        start()
    }

    private fun runService() {
        val intent = shadowOf(ctx).nextStartedService
        eq(tracker.name, intent.component!!.className)
        // startCommand(0, 1) delivers the intent with flags 0 and start id 1.
        service = Robolectric.buildService(tracker, intent).create().startCommand(0, 1)
        idle()
    }

    private fun fix(lat: Double, alt: Double) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            // Longitude stays at -110, so only latitude and altitude vary between fixes.
            latitude = lat; longitude = -110.0; altitude = alt; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() }
        shadowOf(ctx.getSystemService(LocationManager::class.java)).simulateLocation(location)
        pass(1)
    }

    @Test
    fun tipNamesSportAndStartRecordsWhenSignedIn() {
        begin()
        eq("Record your hike", text(id.recordTipHeadTextView))
        tap(id.startButton)
        runService()
        // Destroying and restarting the activity during recording must leave the tip hidden.
        app.pause().stop().destroy()
        start()
        eq(listOf(false), shown(id.recordTipLayout))
    }

    @Test
    fun signedOutStartWaitsForLogin() {
        begin(user = false)
        tap(id.startButton)
        eq(LoginController::class.java, tab().last().controller.javaClass)
        // No service starts until sign-in; the LoggedInEvent then carries out the pending start.
        eq(null, shadowOf(ctx).nextStartedService)
        signIn()
        EventBus.getDefault().post(LoggedInEvent())
        idle()
        runService()
    }

    @Test
    fun recordingShowsClockStatsAndRoute() {
        begin()
        tap(id.startButton)
        runService()
        with(shadowOf(service!!.get()).lastForegroundNotification) {
            // The foreground notification is titled Trails, tinted with colorPrimary and opens
            // MainActivity.
            eq(listOf("Trails", ctx.getColor(R.color.colorPrimary), MainActivity::class.java.name),
                listOf(extras.getString(Notification.EXTRA_TITLE), color, shadowOf(contentIntent).savedIntent.component!!.className))
        }
        // Three fixes 0.001 degrees of latitude apart, each about 111 m, climb 10 m and then drop
        // 5 m.
        fix(45.0, 100.0); fix(45.001, 110.0); fix(45.002, 105.0)
        pass(2)
        eq(listOf(true, true, false), shown(id.pauseButton, id.recordStatsLayout, id.startButton))
        // Five seconds pass, one for each fix plus two. About 222 m shows as 0.2 km, and only the
        // 10 m climb counts as gain.
        eq(listOf("00:05", "0.2 km", "10 m"), listOf(id.elapsedTimeChronometer, id.distanceTextView, id.elevationGainTextView).map(::text))
        // One polyline holds all three points, the single marker sits at the first fix and the
        // camera at the second.
        eq(3, map.polylines.single().options.points.size)
        eq(45.0, map.markers.single().options.position!!.latitude, 1e-9)
        eq(45.001, map.cameraTarget!!.latitude, 1e-9)
    }

    @Test
    fun pauseFreezesClockAndResumeStartsNewSegment() {
        begin()
        tap(id.startButton)
        runService()
        fix(45.0, 100.0)
        pass(2)
        tap(id.pauseButton)
        eq(tracker.name, shadowOf(ctx).nextStoppedService.component!!.className)
        // The stop request is only recorded, so the test destroys the service itself.
        service!!.destroy().also { idle() }
        eq(Paused, track()!!.status)
        eq(listOf(true, true, false), shown(id.resumeButton, id.finishButton, id.pauseButton))
        pass(10)
        // The clock stays frozen at the 3 s recorded before the pause, even after ten more
        // seconds.
        eq("00:03", text(id.elapsedTimeChronometer))
        tap(id.resumeButton)
        runService()
        fix(45.01, 100.0)
        // Resuming adds a second segment, drawn as a second polyline.
        eq(2 to 2, map.polylines.size to track()!!.segments!!.size)
    }

    @Test
    fun pauseWithoutServiceStopsRide() {
        begin(status = RecordingStatus.Active)
        // With an active track and no running service, pause still sets the track to Paused.
        tap(id.pauseButton)
        eq(Paused, track()!!.status)
        eq(listOf(true), shown(id.resumeButton))
    }

    @Test
    fun finishAndSaveWithBlankNameUsesDefault() {
        begin(status = Paused)
        Realm.getInstance("recording").use { r -> r.executeTransaction { track()!!.segments!![0].points!!.add(TrackPoint(45_000_000, -110_000_000, 0.0, 0)) } }
        Realm.getInstance("main").use { r -> r.executeTransaction { r.insert(Trail().apply { rawLat = 45_010_000; rawLng = -110_000_000 }) } }
        tap(id.finishButton)
        // The suggested name is "My Hike on" plus today's medium date; a blank name on save falls
        // back to it.
        val name = "My Hike on " + UnitSettings.dateFormat().format(System.currentTimeMillis())
        eq(name, text(id.trackNameEditText))
        eq(listOf(true, false), shown(id.saveLayout, id.resumeButton))
        v<TextView>(id.trackNameEditText).text = " "
        v<View>(id.saveButton).performClick()
        // The layout switches back to start at once, but the track leaves the recording Realm only
        // after idle.
        eq(listOf(true, false), shown(id.startButton, id.saveLayout))
        idle()
        eq(null, track())
        // The track is saved to the main Realm under the default name, and the tab then shows
        // NearbyTrailsController.
        Realm.getInstance("main").use { val n = it.where(Track::class.java).findAll().single().id
            eq(name, it.where(Track::class.java).equalTo("id", n).findFirst()!!.title) }
        eq(NearbyTrailsController::class.java, tab().last().controller.javaClass)
    }

    @Test
    fun deleteRemovesTrack() {
        begin(status = Paused)
        tap(id.finishButton)
        tap(id.deleteButton)
        eq(null, track())
        eq(listOf(true, false), shown(id.startButton, id.saveLayout))
    }

    @Test
    fun followMovesCameraOrSaysNoLocation() {
        begin()
        tap(id.mapFollowButton)
        fix(46.5, 0.0)
        eq(46.5, map.cameraTarget!!.latitude, 1e-9)
        val clock = TestScheduler()
        // The computation scheduler is swapped for a TestScheduler so that ten seconds can be
        // advanced at once.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        val uncaught = mutableListOf<Throwable>()
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        // Uncaught exceptions on the test thread are collected, so an error on the timeout path
        // fails the check below instead of ending the run.
        thread.setUncaughtExceptionHandler { _, e -> uncaught += e }
        tap(id.mapFollowButton)
        clock.advanceTimeBy(10, SECONDS)
        idle()
        thread.uncaughtExceptionHandler = handler
        eq("We couldn't determine your location", ShadowToast.getTextOfLatestToast())
        // The whole test must show just this one toast and collect no uncaught errors.
        eq(1 to emptyList<Throwable>(), ShadowToast.shownToastCount() to uncaught)
    }

    @Test
    fun satelliteTogglesMapTypeAndButton() {
        begin()
        // Each tap toggles the button: first to hybrid with the button on, then back to terrain
        // with it off.
        for ((type, state) in listOf(GoogleMap.MAP_TYPE_HYBRID to TwoStateButton.State.On, GoogleMap.MAP_TYPE_TERRAIN to TwoStateButton.State.Off)) {
            tap(id.satButton)
            eq(type to state, map.mapType to v<TwoStateButton>(id.satButton).state)
        }
    }
}
