package net.daldetra.android.controller.account

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.support.RouterPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.powderproject.android.R
import net.daldetra.android.APScreen
import net.daldetra.android.controller.LoginEvent
import net.daldetra.android.controller.RateAppEvent
import net.daldetra.android.controller.base.BaseController
import net.daldetra.android.controller.onboarding.OnboardingMainController
import net.daldetra.android.controller.profile.CheckinsController
import common.UserLoginEvent
import common.UserLogoutEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AccountTabController : BaseController() {
    /**
     * Each instance is created once and reused. The order must match tabTitles and the indexes
     * used by selectProfileTab (0) and selectAboutTab (2).
     */
    private val controllers: Array<Controller> = arrayOf(OnboardingMainController(), CheckinsController(), AboutController()) // the controllers shown in the tabs
    private val tabTitles = arrayOf(R.string.account_profile, R.string.account_checkins, R.string.account_about) // map to the controllers array position
    private val pagerAdapter = object : RouterPagerAdapter(this) {
        override fun getCount(): Int {
            return controllers.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            // Before the controller is attached, resources is null and the tab title is empty.
            return resources?.getString(tabTitles[position]).orEmpty()
        }

        override fun configureRouter(router: Router, position: Int) {
            // A restored router already has its root. Only a fresh router gets the controller, so
            // existing page state is never replaced.
            if (!router.hasRootController()) {
                val page = RouterTransaction.with(controllers[position])
                router.setRoot(page)
            }
        }
    }

    // For the tab layout and view pager in this controller
    lateinit var tabLayout : TabLayout
    lateinit var viewPager : ViewPager

    /**
     * Set when onAttachActivity runs before createView has initialised viewPager. Cleared once
     * createView passes the activity on.
     */
    private var pendingActivityAttach = false  // Used to ensure we can properly pass the activity in case createView hasn't been executed yet

    override fun getScreen(): APScreen {
        return APScreen.AccountTab
    }

    override fun hasToolbar(): Boolean {
        return false
    }

    /**
     * Only the visible tab's controller is told about the activity. The others are told when their
     * page is selected.
     */
    public override fun onAttachActivity(activity: Activity?) {
        // This is a tab controller.  We need to manually call the onActivityAttach methods of the subcontrollers, but only for the currently active controller
        if (::viewPager.isInitialized) {
            val controller: BaseController = controllers[viewPager.currentItem] as BaseController
            controller.onAttachActivity(activity)
        } else {
            // Just mark as pending, and do it by createView (when tab layout and view pager are both initialized)
            pendingActivityAttach = true
        }
    }

    // Selects the third tab, the about tab
    fun selectAboutTab() {
        // Index 2 is AboutController in controllers.
        viewPager.setCurrentItem(2, true)
    }

    // Selects the first tab, the onboardingMainController (possibly the profile tab, the login)
    fun selectProfileTab() {
        // Index 0 is OnboardingMainController in controllers.
        viewPager.setCurrentItem(0, true)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        val view: View = inflater.inflate(R.layout.controller_account_tab, container, false) // container must not be null!

        tabLayout = view.findViewById(R.id.accountTabLayout)
        viewPager = view.findViewById(R.id.accountViewPager)
        viewPager.adapter = pagerAdapter
        // The limit is larger than the three pages, so every page stays created rather than being
        // destroyed when switching tabs.
        viewPager.offscreenPageLimit = 9
        tabLayout.setupWithViewPager(viewPager)

        // ViewPager does not call onPageSelected for the initial page, which is why the pending
        // attach below is needed.
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // This is a tab controller.  We need to manually call the onActivityAttach methods of the subcontrollers, but only for the currently active controller
                val controller: BaseController = controllers[position] as BaseController
                controller.onAttachActivity(activity)
            }
        })

        // Registered here and unregistered in onViewDestroyed, so the tab-switching handlers only
        // run while viewPager exists.
        EventBus.getDefault().register(this)

        // Attach the activity to whichever controller is going to be selected
        if (pendingActivityAttach) {
            val controller: BaseController = controllers[viewPager.currentItem] as BaseController
            controller.onAttachActivity(activity)
            pendingActivityAttach = false
        }

        return view
    }

    override fun onViewDestroyed(view: View) {
        EventBus.getDefault().unregister(this)
        super.onViewDestroyed(view)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun goToLogin(event: LoginEvent) {
        // Go to the profile tab
        selectProfileTab()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun goToRateApp(event: RateAppEvent) {
        // Go to the about tab
        selectAboutTab()
    }

    /**
     * Both login and logout return to the profile tab.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserLogin(e: UserLoginEvent){
        selectProfileTab()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserLogout(e: UserLogoutEvent){
        selectProfileTab()
    }

}
