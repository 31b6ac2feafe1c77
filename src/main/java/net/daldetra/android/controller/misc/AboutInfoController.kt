/*
 * The About information screen. It only inflates its fixed layout and reports AboutInfo as its
 * screen, with no state or listeners.
 */
package net.daldetra.android.controller.misc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.powderproject.android.R
import net.daldetra.android.APScreen
import net.daldetra.android.controller.base.BaseController

class AboutInfoController : BaseController() {
    override fun getScreen(): APScreen = APScreen.AboutInfo

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.controller_about_info, container, false)
}
