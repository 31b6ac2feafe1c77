package net.daldetra.android.controller.base

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.SimpleSwapChangeHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import net.daldetra.android.APScreen
import org.greenrobot.eventbus.EventBus
import kotlin.coroutines.CoroutineContext

/**
 * Base of every screen. Bridges Conductor 3 to the forms the controllers use: a two-argument
 * createView, onViewBound after it, onViewDestroyed before the view goes, and a coroutine scope on
 * the main thread that ends with the controller.
 */
abstract class BaseController(args: Bundle? = null) : Controller(args), CoroutineScope {

    private val job = SupervisorJob()
    override val coroutineContext: CoroutineContext get() = Dispatchers.Main + job

    val arguments: Bundle get() = args

    open fun getScreen(): APScreen? = null

    open fun hasToolbar(): Boolean = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val view = createView(inflater, container)
        onViewBound(view)
        return view
    }

    open fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        throw UnsupportedOperationException("${javaClass.simpleName} has no view")

    open fun onViewBound(view: View) {}

    open fun onViewDestroyed(view: View) {}

    override fun onDestroyView(view: View) {
        onViewDestroyed(view)
        super.onDestroyView(view)
    }

    override fun onDestroy() {
        cancel()
        super.onDestroy()
    }

    /** Called by a parent (a tab) when this controller's page is the one shown. */
    open fun onAttachActivity(activity: Activity?) {}

    fun pushController(controller: Controller) {
        router.pushController(RouterTransaction.with(controller))
    }

    fun showDialog(dialog: Controller) {
        router.pushController(RouterTransaction.with(dialog)
            .pushChangeHandler(SimpleSwapChangeHandler(false))
            .popChangeHandler(SimpleSwapChangeHandler(false)))
    }

    fun postEvent(event: Any) {
        EventBus.getDefault().post(event)
    }
}
