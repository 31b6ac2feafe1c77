package net.daldetra.android.controller.account

import android.annotation.SuppressLint
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.powderproject.android.R
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import net.daldetra.android.APScreen
import net.daldetra.android.controller.ControllerEvent
import net.daldetra.android.controller.RateAppEvent
import net.daldetra.android.controller.base.BaseController
import net.daldetra.android.controller.misc.AboutInfoController
import net.daldetra.android.controller.misc.FeedbackController
import net.daldetra.android.controller.misc.HelpfulTipsController
import net.daldetra.android.controller.misc.SettingsController
import net.daldetra.apcore.SportManager
import net.daldetra.apcore.utils.APValues
import common.HtmlFormatter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import web.UrlEvent

@SuppressLint("SimpleDateFormat")
class AboutController : BaseController() {
    override fun getScreen(): APScreen {
        return APScreen.About
    }

    override fun hasToolbar(): Boolean {
        return false
    }

    override fun onViewBound(view: View) {
        super.onViewBound(view)

        // Registration follows the view's lifetime and is undone in onViewDestroyed, so
        // RateAppEvent is only handled while this view is bound. EventBus throws if the same
        // subscriber registers twice without unregistering in between.
        EventBus.getDefault().register(this)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_account_about, container, false)

        val versionTextView : TextView = view.findViewById(R.id.versionTextView)

        // Version, build number and build date
        var text : String = "Version 24.25.0 (Build 190) ${DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(1718669519927L))}"
        // Lines are joined with <br/> because the whole string is handled as markup. The year is
        // formatted from the device's current date, so a clock set to 2030 shows 2030. The
        // activity!! here and the currentSport()!! on the next line throw if either is null when
        // the view is created.
        text += "<br/>${activity!!.resources.getString(R.string.app_copyright_line)} ${SimpleDateFormat("yyyy").format(Date())}"  // copyright
        text += "<br/><a href='${SportManager.currentSport()!!.siteUrl()}'>${SportManager.currentSport()!!.siteName()}</a>"
        versionTextView.text = HtmlFormatter.fromHtml(text)
        // Without LinkMovementMethod, the anchor in the TextView would render as a link but would
        // not respond to taps.
        versionTextView.movementMethod = LinkMovementMethod.getInstance()

        // Setup all the buttons, using methods or creating listeners
        val aboutButton : Button = view.findViewById(R.id.aboutButton)
        aboutButton.setOnClickListener{openAbout(it)}
        val settingsButton : Button = view.findViewById(R.id.settingsButton)
        settingsButton.setOnClickListener{openSettings(it)}
        val feedbackButton : Button = view.findViewById(R.id.appFeedbackButton)
        feedbackButton.setOnClickListener{openFeedback(it)}
        val helpfulTipsButton : Button = view.findViewById(R.id.helpfulTipsButton)
        helpfulTipsButton.setOnClickListener{openHelpfulTips(it)}
        val termsOfUseButton : Button = view.findViewById(R.id.termsButton)
        // The titles for the terms and privacy buttons come from APValues using the button's own
        // context, so any label set in the layout is replaced.
        termsOfUseButton.text = APValues.instance().termsOfUseTitle(termsOfUseButton.context)
        termsOfUseButton.setOnClickListener{openTermsOfUse(it)}
        val privacyPolicy : Button = view.findViewById(R.id.privacyButton)
        privacyPolicy.text = APValues.instance().privacyPolicyTitle(privacyPolicy.context)
        privacyPolicy.setOnClickListener{openPrivacyPolicy(it)}

        return view
    }

    /**
     * Unregistering here pairs with the register call in onViewBound, so that no event arrives
     * after the view is gone.
     */
    override fun onViewDestroyed(view: View) {
        EventBus.getDefault().unregister(this)
        super.onViewDestroyed(view)
    }

    /**
     * Each open method takes the clicked view only to match the listener call, and each click
     * posts a new controller instance.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun openAbout(view: View) {
        EventBus.getDefault().post(ControllerEvent(AboutInfoController(), R.string.about_back_button))
    }

    @Suppress("UNUSED_PARAMETER")
    private fun openSettings(view: View) {
        EventBus.getDefault().post(ControllerEvent(SettingsController(), R.string.about_back_button))
    }

    @Suppress("UNUSED_PARAMETER")
    private fun openFeedback(view: View) {
        EventBus.getDefault().post(ControllerEvent(FeedbackController(), R.string.about_back_button))
    }

    @Suppress("UNUSED_PARAMETER")
    private fun openHelpfulTips(view: View) {
        EventBus.getDefault().post(ControllerEvent(HelpfulTipsController(), R.string.about_back_button))
    }

    private fun openTermsOfUse(view: View) {
        // When the controller is detached and activity is null, the click does nothing, because
        // the URL string is read from the activity.
        if (activity != null) {
            val url: String = activity!!.getString(R.string.terms_of_use_url)
            postEvent(UrlEvent(url))
        }
    }

    private fun openPrivacyPolicy(view: View) {
        if (activity != null) {
            val url: String = activity!!.getString(R.string.privacy_policy_url)
            postEvent(UrlEvent(url))
        }
    }


    /**
     * With MAIN, the event is delivered on the main thread whatever thread posted it. This handler
     * posts the same event that openFeedback posts, but it only receives events while the view is
     * bound.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun goToRateApp(event: RateAppEvent) {
        // Open the app feedback screen
        EventBus.getDefault().post(ControllerEvent(FeedbackController(), R.string.about_back_button))
    }
}
