/*
 * A screen with one button, which posts a UrlEvent carrying the store address taken from string
 * resources. The activity hears that event and opens the address.
 */
package net.daldetra.android.controller.misc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.powderproject.android.R
import net.daldetra.android.APScreen
import net.daldetra.android.controller.base.BaseController
import web.UrlEvent

/** Asks the user to rate the app on its store page. */
class FeedbackController : BaseController() {
    override fun getScreen(): APScreen = APScreen.Feedback

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_feedback, container, false)
        view.findViewById<View>(R.id.rateAppButton).setOnClickListener {
            // The address is read from the button's context at the moment of the click.
            postEvent(UrlEvent(it.context.getString(R.string.app_store_url)))
        }
        return view
    }
}
