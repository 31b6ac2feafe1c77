package net.daldetra.android.controller.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.ViewPager
import net.daldetra.android.controller.base.ControllerAction
import net.daldetra.android.controller.base.LoginController
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.support.RouterPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.powderproject.android.R
import net.daldetra.android.APScreen
import net.daldetra.android.controller.account.AccountTabController
import net.daldetra.android.controller.base.BaseController
import net.daldetra.android.controller.track.RecordController

/**
 * Home screen: the Record and Account tabs, and a panel at the bottom that shows one detail
 * controller at a time, as tall as the controller reports.
 */
class HomeController : BaseController(), ParentController, PanelListener {

    private val tabs: Array<BaseController> = arrayOf(RecordController(), AccountTabController())
    private val tabTitles = arrayOf(R.string.home_record, R.string.home_account)
    lateinit var viewPager: ViewPager
        private set
    lateinit var panel: FrameLayout
        private set
    private lateinit var panelRouter: Router

    private val pagerAdapter = object : RouterPagerAdapter(this) {
        override fun getCount(): Int = tabs.size

        override fun getPageTitle(position: Int): CharSequence = resources?.getString(tabTitles[position]).orEmpty()

        override fun configureRouter(router: Router, position: Int) {
            if (!router.hasRootController()) {
                router.setRoot(RouterTransaction.with(tabs[position]))
            }
        }
    }

    override fun getScreen(): APScreen = APScreen.Home

    override fun hasToolbar(): Boolean = false

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_home, container, false)
        viewPager = view.findViewById(R.id.homeViewPager)
        viewPager.adapter = pagerAdapter
        view.findViewById<TabLayout>(R.id.homeTabLayout).setupWithViewPager(viewPager)
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                tabs[position].onAttachActivity(activity)
            }
        })
        panel = view.findViewById(R.id.homePanel)
        panelRouter = getChildRouter(panel)
        if (panelRouter.hasRootController()) panel.visibility = View.VISIBLE
        return view
    }

    /** Shows controller in the panel, replacing the one there. */
    fun showPanel(controller: Controller) {
        (controller as? ChildController)?.attachParent(this)
        (controller as? PanelHost)?.setListener(this)
        panel.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        panelRouter.setRoot(RouterTransaction.with(controller))
        panel.visibility = View.VISIBLE
    }

    override fun onPeekHeightChanged(height: Int) = setPanelHeight(height)

    override fun onChildOffsetChanged(offset: Int) = setPanelHeight(offset)

    private fun setPanelHeight(height: Int) {
        val params = panel.layoutParams
        if (params.height != height) {
            params.height = height
            panel.layoutParams = params
            // A change asked for during a layout pass only takes effect in the next one.
            panel.post { panel.requestLayout() }
        }
    }

    /** Opens the sign-in screen; the action runs its onComplete once the user has signed in. */
    fun showLogin(action: ControllerAction) {
        pushController(LoginController(action.action, true, action.onComplete))
    }

    /** Nothing is left to do here: the screen that asked stays attached and goes on at LoggedInEvent. */
    fun handlePendingAction() {}
}
