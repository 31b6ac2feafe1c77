package net.daldetra.apcore.utils

import android.content.Context

class APValues {
    fun termsOfUseTitle(context: Context): String = TODO()

    fun privacyPolicyTitle(context: Context): String = TODO()

    companion object {
        fun instance(): APValues = TODO()
    }
}
