package net.daldetra.apcore.utils

import android.content.Context
import com.powderproject.android.R

/** Texts that differ per app build, read from strings. */
class APValues {
    fun termsOfUseTitle(context: Context): String = context.getString(R.string.terms_of_use_title)

    fun privacyPolicyTitle(context: Context): String = context.getString(R.string.privacy_policy_title)

    companion object {
        private val values = APValues()

        fun instance(): APValues = values
    }
}
