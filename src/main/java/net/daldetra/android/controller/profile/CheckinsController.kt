/*
 * Lists the signed-in user's check-ins from the main store, newest first, each as the trail name
 * and a date in UnitSettings' date format. createView binds the list and fills it;
 * onAttachActivity, called by the parent tab when this page is shown, fills it again. With no
 * user, the list is left empty and the empty view asks the user to sign in.
 */
package net.daldetra.android.controller.profile

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.powderproject.android.R
import java.util.Date
import net.daldetra.aputils.UnitSettings
import net.daldetra.android.APScreen
import net.daldetra.android.controller.base.BaseController
import net.daldetra.apcore.RealmProvider
import net.daldetra.apcore.SportManager
import net.daldetra.apcore.UserSession
import net.daldetra.apcore.models.Checkin

/** The signed-in user's check-ins, read again each time the page is shown. */
class CheckinsController : BaseController() {
    private lateinit var listView: ListView
    private lateinit var emptyTextView: TextView

    override fun getScreen(): APScreen = APScreen.Checkins

    override fun hasToolbar(): Boolean = false

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_checkins, container, false)
        listView = view.findViewById(R.id.checkinsListView)
        emptyTextView = view.findViewById(R.id.checkinsEmptyTextView)
        listView.emptyView = emptyTextView
        showCheckins()
        return view
    }

    override fun onAttachActivity(activity: Activity?) {
        // The check skips a refresh that arrives before createView has bound the views.
        if (::listView.isInitialized) showCheckins()
    }

    private fun showCheckins() {
        val user = UserSession.currentUser()
        // The query matches userId against the current user's id, and use closes the Realm
        // afterwards.
        val checkins = if (user == null) emptyList() else RealmProvider.open(SportManager).use {
            it.where(Checkin::class.java).equalTo("userId", user.id).findAll().toList()
        }
        // The empty text is set on every refresh, so it follows sign-in and sign-out.
        emptyTextView.setText(if (user == null) R.string.checkins_sign_in else R.string.checkins_none)
        val format = UnitSettings.dateFormat()
        // date is taken as epoch milliseconds; for example, entries dated 100 and 200 list the 200
        // one first.
        listView.adapter = ArrayAdapter(listView.context, android.R.layout.simple_list_item_1,
            checkins.sortedByDescending { it.date }.map { "${it.trailName}, ${format.format(Date(it.date))}" })
    }
}
