/*
 * A change handler that behaves exactly as SimpleSwapChangeHandler, adding nothing.
 */
package changehandler

import com.bluelinelabs.conductor.changehandler.SimpleSwapChangeHandler

class DefaultChangeHandler : SimpleSwapChangeHandler()
