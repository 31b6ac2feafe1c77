/*
 * A dialog page that shows the e-mail that already has an account, with two buttons. Each button
 * pops this page and then runs its callback. The defaults let it be built with no arguments.
 */
package net.daldetra.android.controller.base

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.powderproject.android.R

/** Tells that an account has this e-mail and offers to go on with ONX or with Facebook. */
class AccountExistsDialogController(val email: String = "", val onOnx: () -> Unit = {}, val onFacebook: () -> Unit = {}) : BaseController() {

    override fun hasToolbar(): Boolean = false

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_account_exists_dialog, container, false)
        view.findViewById<TextView>(R.id.accountExistsTextView).text = view.context.getString(R.string.signin_account_exists, email)
        view.findViewById<View>(R.id.continueOnxButton).setOnClickListener { close(onOnx) }
        view.findViewById<View>(R.id.continueFacebookButton).setOnClickListener { close(onFacebook) }
        return view
    }

    private fun close(choice: () -> Unit) {
        // Popped before the callback runs, so anything the callback pushes lands above the screen
        // under the dialog, not above the dialog.
        router.popController(this)
        choice()
    }
}
