package bc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bluelinelabs.conductor.RouterTransaction
import net.daldetra.android.APScreen
import net.daldetra.android.controller.LoggedInEvent
import net.daldetra.android.controller.base.BaseController
import net.daldetra.android.controller.onboarding.BaseOnboardingController
import net.daldetra.android.controller.onboarding.OnboardingMainController
import net.daldetra.android.controller.trail.TrailDetailController
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The sign-in page pushed when an action needs a user. It closes itself once a sign-in
 * (LoggedInEvent) arrives, then runs onComplete.
 */
class LoginController(
    val action: TrailDetailController.PendingAction,
    val modal: Boolean,
    private val onComplete: () -> Unit
) : BaseController() {
    constructor() : this(TrailDetailController.PendingAction.SaveTrack, false, {})

    override fun screen(): APScreen = APScreen.Login

    override fun hasToolbar(): Boolean = false

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = FrameLayout(container.context).apply { id = View.generateViewId() }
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
