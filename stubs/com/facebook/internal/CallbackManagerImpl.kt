// Stand-in for the Facebook SDK (a sign-in service).
package com.facebook.internal

class CallbackManagerImpl {
    enum class RequestCodeOffset(private val offset: Int) {
        Login(0);

        fun toRequestCode(): Int = TODO()
    }
}
