package net.daldetra.android.controller.base

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.SimpleSwapChangeHandler
import com.powderproject.android.R
import net.daldetra.android.APScreen
import net.daldetra.android.controller.LoggedInEvent
import net.daldetra.android.controller.onboarding.BaseOnboardingController
import net.daldetra.android.controller.onboarding.OnboardingMainController
import net.daldetra.android.controller.trail.TrailDetailController
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The sign-in page pushed when an action needs a user. It closes itself once a sign-in
 * (LoggedInEvent) arrives, then runs onComplete. It covers the screen that asked without removing
 * it, so that screen stays attached and hears the LoggedInEvent too. The defaults give Conductor
 * the no-argument constructor it requires.
 */
class LoginController(
    val action: TrailDetailController.PendingAction = TrailDetailController.PendingAction.SaveTrack,
    val modal: Boolean = false,
    private val onComplete: () -> Unit = {}
) : BaseController() {

    init {
        overridePushHandler(SimpleSwapChangeHandler(false))
        overridePopHandler(SimpleSwapChangeHandler(false))
    }

    override fun getScreen(): APScreen = APScreen.Login

    override fun hasToolbar(): Boolean = false

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = FrameLayout(container.context).apply {
            id = R.id.loginContainer
            setBackgroundColor(Color.WHITE)
            isClickable = true
        }
        val child = getChildRouter(view)
        if (!child.hasRootController()) {
            child.setRoot(RouterTransaction.with(OnboardingMainController(BaseOnboardingController.mandatoryArgs())))
        }
        EventBus.getDefault().register(this)
        return view
    }

    override fun onViewDestroyed(view: View) {
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoggedIn(event: LoggedInEvent) {
        router.popController(this)
        onComplete()
    }
}
