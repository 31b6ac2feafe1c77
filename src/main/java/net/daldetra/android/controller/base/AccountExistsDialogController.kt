package net.daldetra.android.controller.base

class AccountExistsDialogController(val email: String, val onOnx: () -> Unit, val onFacebook: () -> Unit) : BaseController()
