package testutil

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import io.realm.Realm
import net.daldetra.android.activity.MainActivity
import net.daldetra.android.controller.home.HomeController
import net.daldetra.apcore.UserSession
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity as a user would and ends it after each test, with empty stores. */
abstract class AppTest {
    lateinit var app: ActivityController<MainActivity>
    val activity: MainActivity get() = app.get()
    val home: HomeController get() = activity.router.backstack.first().controller as HomeController

    /** skipOnboarding: the user skipped the sign-in page on an earlier start. */
    fun start(skipOnboarding: Boolean = true): MainActivity {
        UserSession.init(RuntimeEnvironment.getApplication())
        if (skipOnboarding) UserSession.setSkippedOnboarding()
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @After
    fun endApp() {
        if (::app.isInitialized) app.pause().stop().destroy()
        listOf("main", "recording").forEach { name -> Realm.getInstance(name).use { it.executeTransaction { r -> r.deleteAll() } } }
    }
}
