package net.daldetra.android.controller.profile

import net.daldetra.android.controller.base.BaseController

class CheckinsController : BaseController()
