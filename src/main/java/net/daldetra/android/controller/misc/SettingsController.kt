package net.daldetra.android.controller.misc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import com.powderproject.android.R
import net.daldetra.android.APScreen
import net.daldetra.android.controller.base.BaseController
import net.daldetra.apcore.UserSession
import net.daldetra.aputils.UnitType

/** The units distances and elevations are shown in, and sign-out for a signed-in user, which returns to the Account tab. */
class SettingsController : BaseController() {
    override fun getScreen(): APScreen = APScreen.Settings

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_settings, container, false)
        val units: RadioGroup = view.findViewById(R.id.unitsRadioGroup)
        units.check(if (UserSession.unitType == UnitType.Metric) R.id.metricRadioButton else R.id.imperialRadioButton)
        units.setOnCheckedChangeListener { _, id ->
            UserSession.unitType = if (id == R.id.metricRadioButton) UnitType.Metric else UnitType.Imperial
        }
        val signOut: View = view.findViewById(R.id.signOutButton)
        signOut.visibility = if (UserSession.currentUser() != null) View.VISIBLE else View.GONE
        // Back on the Account tab first, so its page switch hears the sign-out.
        signOut.setOnClickListener {
            router.popCurrentController()
            UserSession.removeUser()
        }
        return view
    }
}
