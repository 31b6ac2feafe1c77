package net.daldetra.android.controller

import com.bluelinelabs.conductor.Controller

/** Asks the host to push a controller; titleRes names the screen it goes back to. */
class ControllerEvent(val controller: Controller, val titleRes: Int)

/** A user signed in; the Account tab turns to its Profile page. */
class LoginEvent

/** Opens the About page and its Feedback screen. */
class RateAppEvent

/** A sign-in finished; a screen waiting on it goes on. */
class LoggedInEvent

/** RecordController took the LoggedInEvent it waited for. */
class LoginCompleteEvent

/** PhotoDetailController took the LoggedInEvent it waited for. */
class LoginHandledEvent
