/*
 * Shows a short toast, or nothing when the controller has no activity.
 */
package net.daldetra.android.controller.base

import android.widget.Toast
import com.bluelinelabs.conductor.Controller

fun showMessage(controller: Controller, message: String) {
    controller.activity?.let { Toast.makeText(it, message, Toast.LENGTH_SHORT).show() }
}
