package bc

import net.daldetra.android.controller.base.BaseController
import net.daldetra.android.controller.trail.TrailDetailController

class LoginController(val action: TrailDetailController.PendingAction, val modal: Boolean, val onComplete: () -> Unit) : BaseController()
