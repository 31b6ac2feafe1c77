package net.daldetra.android.controller.onboarding

import net.daldetra.android.controller.base.BaseController

class OnboardingEmailController : BaseController()
