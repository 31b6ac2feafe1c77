/*
 * An exception type carrying a message and an optional cause.
 */
package net.daldetra.android.controller.onboarding

class FacebookExpressLoginInfoException(message: String, cause: Throwable? = null) : Exception(message, cause)
