/*
 * Hosts the single Conductor router and connects it to app-wide events. onCreate sets up the
 * session, image cache and sport before attaching the router, so the controllers it creates find
 * them ready. Controllers open screens by posting a ControllerEvent: the activity records the
 * event's title and pushes the controller. A change listener reads that title when a transition
 * starts, then drops it when a pop finishes. A UrlEvent opens its address in another app, and
 * registered MapViews receive the activity's resume, pause and destroy calls.
 */
package net.daldetra.android.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.gms.maps.MapView
import com.powderproject.android.R
import io.reactivex.plugins.RxJavaPlugins
import logging.Logger
import net.daldetra.android.controller.ControllerEvent
import net.daldetra.android.controller.base.BaseController
import net.daldetra.android.controller.home.HomeController
import net.daldetra.android.controller.onboarding.BaseOnboardingController
import net.daldetra.android.controller.onboarding.OnboardingMainController
import net.daldetra.apcore.ImageCache
import net.daldetra.apcore.SportManager
import net.daldetra.apcore.UserSession
import net.daldetra.aputils.Sport
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import web.UrlEvent

/** Lets a controller hand its MapView to the activity, which passes on its lifecycle. */
interface MapViewHost {
    fun registerMapView(mapView: MapView)
}

/**
 * The app's one activity. Its router's root is HomeController; at first start the sign-in page
 * with Skip goes on top. Pushed screens show the action bar with a back button titled from the
 * ControllerEvent that opened them.
 */
class MainActivity : AppCompatActivity(), MapViewHost {

    /**
     * Set in onCreate; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var router: Router
        private set
    /**
     * Receive onResume, onPause and onDestroy in step with the activity until it is destroyed.
     */
    private val mapViews = mutableListOf<MapView>()
    /**
     * Title string resources keyed by the controller they were pushed with. Controllers pushed any
     * other way have no entry, so the action bar stays hidden over them.
     */
    private val backTitles = mutableMapOf<Controller, Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sends Rx errors that no subscriber can receive to the log, instead of RxJava's default,
        // which rethrows them.
        RxJavaPlugins.setErrorHandler { Logger.logError(it, "Undeliverable Rx error") }
        // Initialised before the router is built, because the onboarding check below reads
        // UserSession.
        UserSession.init(applicationContext)
        ImageCache.init(applicationContext)
        // Hike becomes the sport when none has been chosen yet.
        if (SportManager.currentSport() == null) {
            SportManager.setCurrentSport(Sport.Hike)
        }
        setContentView(R.layout.activity_main)
        // Conductor restores any saved back stack from savedInstanceState, so a root may already
        // exist after recreation.
        router = Conductor.attachRouter(this, findViewById<ViewGroup>(R.id.controllerContainer), savedInstanceState)
        router.addChangeListener(object : ControllerChangeHandler.ControllerChangeListener {
            // Runs as each transition starts, so the bar matches the incoming controller.
            override fun onChangeStarted(to: Controller?, from: Controller?, isPush: Boolean, container: ViewGroup, handler: ControllerChangeHandler) {
                updateActionBar(to)
            }

            override fun onChangeCompleted(to: Controller?, from: Controller?, isPush: Boolean, container: ViewGroup, handler: ControllerChangeHandler) {
                // On a pop the leaving controller is gone, so its title entry is removed. On a
                // push it stays, ready for when the user comes back to it.
                if (!isPush) backTitles.remove(from)
            }
        })
        // Only runs on a fresh start; after recreation the restored stack is kept, and no second
        // onboarding page is pushed.
        if (!router.hasRootController()) {
            router.setRoot(RouterTransaction.with(HomeController()))
            // The first-start sign-in page goes over Home only for a signed-out user who has not
            // skipped it before.
            if (UserSession.currentUser() == null && !UserSession.shouldSkipOnboarding()) {
                router.pushController(RouterTransaction.with(OnboardingMainController(BaseOnboardingController.firstStartArgs())))
            }
        }
        // Registered only after the router is set, because onControllerEvent pushes onto it.
        EventBus.getDefault().register(this)
    }

    private fun updateActionBar(top: Controller?) {
        // Without an action bar in the theme there is nothing to update.
        val bar = supportActionBar ?: return
        val title = backTitles[top]
        // The bar shows only for a BaseController that wants a toolbar and was pushed by a
        // ControllerEvent. Home reports no toolbar, and a null top has no title, so both hide the
        // bar.
        if (top is BaseController && top.hasToolbar() && title != null) {
            bar.title = getString(title)
            bar.setDisplayHomeAsUpEnabled(true)
            bar.show()
        } else {
            bar.hide()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onControllerEvent(event: ControllerEvent) {
        // Stored before the push so that the change listener finds the title when it calls
        // updateActionBar.
        backTitles[event.controller] = event.titleRes
        router.pushController(RouterTransaction.with(event.controller))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUrlEvent(event: UrlEvent) {
        // Hands the address to whichever app handles VIEW for it; if none does, startActivity
        // throws ActivityNotFoundException.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(event.url)))
    }

    /**
     * Map views are only added here; the list is emptied in onDestroy and nowhere else.
     */
    override fun registerMapView(mapView: MapView) {
        mapViews.add(mapView)
    }

    /**
     * The bar's up arrow acts as Back on the router's stack.
     */
    override fun onSupportNavigateUp(): Boolean = router.handleBack()

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The activity's default back handling runs only when the router has nothing left to pop.
        if (!router.handleBack()) {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    /** Results of requests that controllers registered reach them through Conductor's handler. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // After the activity's own handling, the result is forwarded to the framework fragment
        // tagged LifecycleHandler; if no such fragment exists, the call is skipped.
        @Suppress("DEPRECATION")
        fragmentManager.findFragmentByTag("LifecycleHandler")?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        // Map views resume after the activity does, and in onPause they pause before it.
        mapViews.forEach { it.onResume() }
    }

    override fun onPause() {
        mapViews.forEach { it.onPause() }
        super.onPause()
    }

    override fun onDestroy() {
        // Unregistered first, so no event pushes onto the router of an activity that is going
        // away.
        EventBus.getDefault().unregister(this)
        // Each registered map view is destroyed, then the list is emptied, so none outlives the
        // activity.
        mapViews.forEach { it.onDestroy() }
        mapViews.clear()
        super.onDestroy()
    }
}
