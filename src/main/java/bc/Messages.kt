package bc

import com.bluelinelabs.conductor.Controller

fun showMessage(controller: Controller, message: String): Unit = TODO()
