package common

/** Posted by UserSession when a user is saved. */
class UserLoginEvent

/** Posted by UserSession when the user is removed. */
class UserLogoutEvent
