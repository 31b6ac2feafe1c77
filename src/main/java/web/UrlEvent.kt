package web

/** Asks the host to open url with ACTION_VIEW. */
class UrlEvent(val url: String)
