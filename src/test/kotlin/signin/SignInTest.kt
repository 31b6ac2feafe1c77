/*
 * Drives the app's sign-in flows under Robolectric: Facebook, email and onx sign-in from the
 * first-start page, Facebook sign-in from the profile page inside the account tab, and a
 * LoginController that finds a saved session. Each test starts the in-memory backend and registers
 * itself on the default EventBus, so LoggedInEvent and LoginEvent collect in events in the order
 * they are posted. It then starts MainActivity through AppTest and plays the user: it clicks views
 * on the top controller and answers the activities the app starts for a result with hand-made
 * Intents. Results are read from the backend's user list, UserSession, toasts, the progress layout
 * and the controller left on top.
 */
package signin

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import backend.BackendServer
import net.daldetra.android.controller.base.LoginController
import com.bluelinelabs.conductor.RouterTransaction
import com.facebook.GraphRequest
import com.facebook.internal.CallbackManagerImpl
import com.facebook.login.LoginManager
import com.powderproject.android.R
import net.daldetra.android.controller.LoggedInEvent
import net.daldetra.android.controller.LoginEvent
import net.daldetra.android.controller.account.AccountTabController
import net.daldetra.android.controller.base.AccountExistsDialogController
import net.daldetra.android.controller.home.HomeController
import net.daldetra.android.controller.onboarding.BaseOnboardingController.Companion.ONX_EMAIL
import net.daldetra.android.controller.onboarding.BaseOnboardingController.Companion.ONX_TOKEN
import net.daldetra.android.controller.onboarding.OnboardingEmailController
import net.daldetra.android.controller.onboarding.OnboardingMainController
import net.daldetra.android.controller.trail.TrailDetailController.PendingAction
import net.daldetra.apcore.SportManager
import net.daldetra.apcore.UserSession
import net.daldetra.aputils.api.UserInfo
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import testutil.AppTest
import java.time.Duration

/** Sign-in through the first-start page and LoginController, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTest() {
    /**
     * Created fresh in setUp, which also points the app's api.url setting at it, so each test
     * begins with no users.
     */
    private lateinit var server: BackendServer
    /**
     * Tests check both how many events arrived and their order, with LoggedInEvent expected before
     * LoginEvent.
     */
    private val events = mutableListOf<Any>()
    /**
     * The request code under which the Login stub starts its login activity; answer checks each
     * started request against it.
     */
    private val fbCode = CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()
    /**
     * Read anew on each use; last() throws if the activity's backstack is empty.
     */
    private val top get() = activity.router.backstack.last().controller
    /**
     * Throws ClassCastException once the top controller is no longer the first-start page.
     */
    private val page get() = top as OnboardingMainController

    @Before fun setUp() {
        server = BackendServer.start()
        EventBus.getDefault().register(this)
    }

    /**
     * JUnit runs this before AppTest.endApp; clearing remoteconfig.onx keeps the onx button hidden
     * in later tests.
     */
    @After fun tearDown() {
        EventBus.getDefault().unregister(this)
        server.stop()
        System.clearProperty("remoteconfig.onx")
    }

    @Subscribe fun onLoggedIn(e: LoggedInEvent) { events.add(e) }
    @Subscribe fun onLogin(e: LoginEvent) { events.add(e) }

    /**
     * Without the skip flag the app opens on its sign-in page, and granted=false leaves location
     * unpermitted. idleFor advances the main looper clock by 50 ms, which also runs tasks posted
     * with a delay that plain idle() would leave queued.
     */
    private fun firstStart(granted: Boolean = true) {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION)
        start(skipOnboarding = false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /**
     * Polls up to 200 times, about four seconds of sleeping in all: each round runs what other
     * threads posted to the main looper, checks, then sleeps 20 ms.
     */
    private fun waitFor(check: () -> Boolean) {
        repeat(200) { idle(); if (check()) return; Thread.sleep(20) }
        fail("timed out")
    }

    /**
     * Takes the next unanswered start-for-result, so answers must follow the app's starts in
     * order; if there is none, request is null and this throws. receiveResult hands the answer to
     * the activity's onActivityResult.
     */
    private fun answer(code: Int, result: Int, data: Intent) {
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(code, request.requestCode)
        shadowOf(activity).receiveResult(request.intent, result, data)
        idle()
    }

    /**
     * The Login stub cancels on RESULT_CANCELED, succeeds on RESULT_OK with a token and reports an
     * error otherwise.
     */
    private fun fbAnswer(result: Int, token: String?) = answer(fbCode, result, Intent().putExtra(LoginManager.TOKEN, token))

    /**
     * Looks only in the top controller's view, so views inside child routers need a direct
     * performClick.
     */
    private fun click(id: Int) = top.view!!.findViewById<View>(id).performClick().also { idle() }

    @Test fun facebookSignsInAtBackend() {
        GraphRequest.registerProfile("fb-1", JSONObject("""{"id":"42","first_name":"Ann","last_name":"Lee","email":"ann@x.org","location":{"name":"Boulder"}}"""))
        firstStart()
        assertTrue(page.skipButton.isShown)
        assertFalse(page.view!!.findViewById<View>(R.id.onxButton).isShown)
        // No token is saved in the Login stub's preferences, so retrieveLoginStatus calls
        // onFailure at start, and the test expects that failure in the Crashlytics log.
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").any { "retrieveLoginStatus failed" in it.msg })
        assertTrue(events.isEmpty())
        click(R.id.facebookButton)
        fbAnswer(RESULT_OK, "fb-1")
        waitFor { events.size == 2 }
        // single() also proves that the backend made exactly one user for this profile.
        val user = server.users.single()
        assertEquals(listOf("42", "Ann", "ann@x.org"), listOf(user.fbId, user.firstName, UserSession.currentUser()!!.email))
        assertTrue(events[0] is LoggedInEvent && events[1] is LoginEvent)
        assertTrue(top is HomeController)
    }

    @Test fun facebookCancelHidesProgressAndFailuresShowErrors() {
        GraphRequest.registerProfile("fb-2", JSONObject("""{"id":"7","first_name":"Bo","last_name":"Ng"}"""))
        firstStart()
        val progress = page.progressLayout!!
        click(R.id.facebookButton)
        assertTrue(progress.isShown)
        fbAnswer(RESULT_CANCELED, null)
        assertFalse(progress.isShown)
        click(R.id.facebookButton)
        // No profile is registered for this token, so the GraphRequest stub answers with an error
        // instead.
        fbAnswer(RESULT_OK, "unknown")
        assertEquals("Something went wrong. Please try again", ShadowToast.getTextOfLatestToast())
        // Nothing is expected to listen on port 1, so the backend call fails; the next test's
        // setUp sets api.url again.
        System.setProperty("api.url", "http://127.0.0.1:1")
        click(R.id.facebookButton)
        fbAnswer(RESULT_OK, "fb-2")
        waitFor { ShadowToast.getTextOfLatestToast() == "Error logging in. Please try again" }
        assertFalse(progress.isShown)
        assertNull(UserSession.currentUser())
    }

    @Test fun profilePageHidesProgressAfterSignIn() {
        GraphRequest.registerProfile("fb-3", JSONObject("""{"id":"8","first_name":"Em","last_name":"Ro"}"""))
        start()
        home.viewPager.currentItem = 1
        idle()
        // Account tab controllers sit in home's child routers, not on the activity's router; first
        // throws if none matches.
        val account = home.childRouters.flatMap { it.backstack }.first { it.controller is AccountTabController }.controller
        val profile = account.childRouters.flatMap { it.backstack }.first { it.controller is OnboardingMainController }.controller as OnboardingMainController
        profile.facebookButton.performClick()
        idle()
        fbAnswer(RESULT_OK, "fb-3")
        waitFor { events.size == 2 }
        assertEquals(View.GONE, profile.progressLayout!!.visibility)
    }

    @Test fun emailSignInAndServerRefusal() {
        // The account already exists, so the sign-up below is refused with this message while the
        // sign-in succeeds.
        SportManager.api()!!.signUpWithEmail("cy@x.org", "pw")
        firstStart()
        click(R.id.emailButton)
        assertTrue(top is OnboardingEmailController)
        top.view!!.findViewById<EditText>(R.id.emailEditText).setText("cy@x.org")
        top.view!!.findViewById<EditText>(R.id.passwordEditText).setText("pw")
        click(R.id.signUpButton)
        waitFor { ShadowToast.getTextOfLatestToast() == "An account with this email already exists" }
        click(R.id.signInButton)
        waitFor { events.size == 2 }
        assertEquals(server.users.single().token, UserSession.currentUser()!!.token)
        assertTrue(top is HomeController)
    }

    @Test fun firstStartAsksForLocationAndRemembersSkip() {
        firstStart(granted = false)
        // Robolectric records a runtime permission request as a started activity with this action.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.action)
        assertArrayEquals(arrayOf(ACCESS_FINE_LOCATION), request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
        click(R.id.skipButton)
        assertTrue(top is HomeController)
        // The same flag AppTest.start sets, so a later start goes straight to home.
        assertTrue(UserSession.shouldSkipOnboarding())
    }

    @Test fun loginControllerGoesOnWithSavedSession() {
        start()
        UserSession.saveUser(UserInfo(1, "a@x.org", "A", "B", "t"))
        var done = false
        activity.router.pushController(RouterTransaction.with(LoginController(PendingAction.SaveTrack, true) { done = true }))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // With a user already saved, the controller runs its callback, posts only LoggedInEvent
        // and leaves home on top.
        assertTrue(done && events.single() is LoggedInEvent)
        assertTrue(top is HomeController)
    }

    @Test fun onxAccountExistsOffersFacebookOrOnx() {
        System.setProperty("remoteconfig.onx", "true")
        SportManager.api()!!.signUpWithEmail("di@x.org", "pw")
        firstStart()
        val onx = Intent().putExtra(ONX_EMAIL, "di@x.org").putExtra(ONX_TOKEN, "onx-1")
        click(R.id.onxButton)
        // The backend refuses onx sign-in for an existing non-onx account unless the request asks
        // to link, so the dialog appears.
        answer(79, RESULT_OK, onx)
        waitFor { top is AccountExistsDialogController }
        click(R.id.continueFacebookButton)
        fbAnswer(RESULT_CANCELED, null)
        click(R.id.onxButton)
        answer(79, RESULT_OK, onx)
        waitFor { top is AccountExistsDialogController }
        click(R.id.continueOnxButton)
        waitFor { UserSession.currentUser() != null }
        // single() shows no new user was made: the backend sets onx on such an existing account
        // only when the request carries link.
        assertTrue(server.users.single().onx)
        assertTrue(top is HomeController)
    }
}
