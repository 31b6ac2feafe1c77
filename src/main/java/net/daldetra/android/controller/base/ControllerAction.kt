package net.daldetra.android.controller.base

import net.daldetra.android.controller.trail.TrailDetailController

/** What to go on with once the user has signed in. */
class ControllerAction(val action: TrailDetailController.PendingAction, val onComplete: () -> Unit)
