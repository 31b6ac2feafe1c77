/*
 * Robolectric tests of the account tab. They cover its three pages, the About page's links and
 * sub-screens, the Settings unit switch and sign-out, and the check-ins list. Helpers find
 * controllers through child routers and move both view pagers. They also read the data of the next
 * started activity to see which URL a tap opened.
 */
package account

import android.text.Spanned
import android.text.style.URLSpan
import android.view.*
import android.widget.*
import com.bluelinelabs.conductor.Controller
import com.google.android.material.tabs.TabLayout
import com.powderproject.android.R
import java.util.Calendar
import net.daldetra.aputils.UnitSettings
import net.daldetra.android.controller.*
import net.daldetra.android.controller.account.*
import net.daldetra.android.controller.misc.*
import net.daldetra.android.controller.profile.CheckinsController
import net.daldetra.apcore.*
import net.daldetra.apcore.models.Checkin
import net.daldetra.aputils.Sport
import net.daldetra.aputils.api.UserInfo
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testutil.AppTest

@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTest() {
    /**
     * Searches every child router's backstack for the first controller of type T and throws
     * NoSuchElementException if none is attached.
     */
    private inline fun <reified T> Controller.page(): T = childRouters.flatMap { it.backstack }.map { it.controller }.filterIsInstance<T>().first()
    private val account get() = home.page<AccountTabController>()
    private fun about() = account.page<AboutController>().view!!
    private fun top() = activity.router.backstack.last().controller
    private fun user(id: Int) = UserSession.saveUser(UserInfo(id, "u@example.org", "A", "B", "t"))
    private fun click(v: View, id: Int) { v.findViewById<View>(id).performClick(); idle() }
    private fun opened() = shadowOf(activity).nextStartedActivity.dataString
    /**
     * Home page 1 holds the account tab. page is then the index inside it: 0 Profile, 1 Check-ins,
     * 2 About, as the tab titles in the first test show.
     */
    private fun show(page: Int) { home.viewPager.currentItem = 1; idle(); account.viewPager.currentItem = page; idle() }

    @Test
    fun threePagesAndSignInEventsShowProfile() {
        start(); show(2)
        val tabs = activity.findViewById<TabLayout>(R.id.accountTabLayout)
        assertEquals(listOf("Profile", "Check-ins", "About"), (0..2).map { tabs.getTabAt(it)!!.text.toString() })
        // A LoginEvent, a saved user and a removed user must each send the pager back to Profile,
        // so the loop moves to About before each one.
        listOf({ EventBus.getDefault().post(LoginEvent()) }, { user(1) }, { UserSession.removeUser() }).forEach {
            account.viewPager.currentItem = 2; idle(); it(); idle()
            assertEquals(0, account.viewPager.currentItem)
        }
    }

    @Test
    fun aboutTextLinkTermsAndPrivacy() {
        start(); show(2)
        val tv = about().findViewById<TextView>(R.id.versionTextView)
        assertTrue(tv.text.startsWith("Version") && tv.text.contains("Copyright © Trails authors ${Calendar.getInstance().get(Calendar.YEAR)}"))
        assertTrue(tv.text.endsWith(Sport.Hike.siteName()))
        (tv.text as Spanned).getSpans(0, tv.length(), URLSpan::class.java).single().onClick(tv)
        // Tapping the single URLSpan opens the hiking site, so the About text is bound to
        // Sport.Hike here.
        assertEquals(Sport.Hike.siteUrl(), opened())
        for ((id, title) in listOf(R.id.termsButton to "Terms of use", R.id.privacyButton to "Privacy policy")) {
            assertEquals(title, about().findViewById<TextView>(id).text)
            click(about(), id)
            // The expected path is the first word of the button title in lower case, e.g. "Privacy
            // policy" gives privacy.
            assertEquals("https://trails.example.org/" + title.substringBefore(" ").lowercase(), opened())
        }
    }

    @Test
    fun aboutButtonsOpenScreens() {
        start(); show(2)
        // text(s) builds a check that the new screen's first child TextView shows string s.
        val text = { s: Int -> { v: View -> assertEquals(activity.getString(s), ((v as ViewGroup).getChildAt(0) as TextView).text) } }
        listOf(Triple(R.id.aboutButton, AboutInfoController::class, text(R.string.about_info_text)),
            Triple(R.id.settingsButton, SettingsController::class, { v: View -> assertFalse(v.findViewById<View>(R.id.signOutButton).isShown) }),
            Triple(R.id.appFeedbackButton, FeedbackController::class, { v: View -> assertTrue(v.findViewById<View>(R.id.rateAppButton).isShown) }),
            Triple(R.id.helpfulTipsButton, HelpfulTipsController::class, text(R.string.helpful_tips_text))
        ).forEach { (id, cls, check) ->
            click(about(), id)
            // Each button must push its own controller while the action bar title stays About;
            // navigating up then returns to About for the next button.
            assertTrue(cls.isInstance(top()))
            assertEquals("About", activity.supportActionBar!!.title)
            check(top().view!!)
            activity.onSupportNavigateUp(); idle()
        }
    }

    @Test
    fun rateAppOpensAboutThenFeedback() {
        start(); show(0)
        val pager = account.viewPager
        // A RateAppEvent posted while on Profile switches the pager to About and leaves a screen
        // on top that has the rate button.
        EventBus.getDefault().post(RateAppEvent()); idle()
        assertEquals(2, pager.currentItem)
        click(top().view!!, R.id.rateAppButton)
        assertEquals("https://store.example.org/apps/trails", opened())
    }

    @Test
    fun settingsUnitsAndSignOut() {
        start(); user(1); show(2)
        click(about(), R.id.settingsButton)
        val v = top().view!!
        // With a fresh session, Imperial starts checked.
        assertTrue(v.findViewById<RadioButton>(R.id.imperialRadioButton).isChecked)
        click(v, R.id.metricRadioButton)
        // After choosing metric, 1000 m reads "1 km" and 10 m reads "10 m", with the space coming
        // from LabelSpace.
        assertEquals("1 km, 10 m", UnitSettings.distanceFormatter().format(1000.0) + ", " + UnitSettings.elevationFormatter().format(10.0))
        click(v, R.id.imperialRadioButton)
        assertEquals("1 mi", UnitSettings.distanceFormatter().format(1609.344))
        click(v, R.id.signOutButton)
        // Sign-out clears the user, returns the root router to home and resets the pager to
        // Profile.
        assertNull(UserSession.currentUser())
        assertSame(home, top())
        assertEquals(0, account.viewPager.currentItem)
    }

    @Test
    fun checkinsOfUserReadWhenShown() {
        // Two check-ins are stored before start; only the one with id 7 matches the user signed in
        // later.
        RealmProvider.open(SportManager).use { it.executeTransaction { r -> r.insert(Checkin(7, "Ridge Loop")); r.insert(Checkin(8, "Lake Path")) } }
        start(); show(1)
        val page = account.page<CheckinsController>().view!!
        val list = page.findViewById<ListView>(R.id.checkinsListView)
        assertEquals(activity.getString(R.string.checkins_sign_in), page.findViewById<TextView>(R.id.checkinsEmptyTextView).text)
        // Signing in does not refresh the list at once: the count stays 0 until the page is
        // selected again.
        user(7); idle()
        assertEquals(0, list.count)
        account.viewPager.currentItem = 1; idle()
        assertEquals(listOf("Ridge Loop"), (0 until list.count).map { list.getItemAtPosition(it).toString().substringBefore(",") })
    }

    @Test
    fun checkinsNone() {
        start(); user(7); show(1)
        // When signed in with no check-ins, the empty text changes from the sign-in prompt to the
        // none message.
        assertEquals(activity.getString(R.string.checkins_none), account.page<CheckinsController>().view!!.findViewById<TextView>(R.id.checkinsEmptyTextView).text)
    }
}
