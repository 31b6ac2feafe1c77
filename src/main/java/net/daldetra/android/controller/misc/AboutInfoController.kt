package net.daldetra.android.controller.misc

import net.daldetra.android.controller.base.BaseController

class AboutInfoController : BaseController()
