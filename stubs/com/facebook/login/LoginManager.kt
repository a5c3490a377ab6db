// Stand-in for the Facebook SDK's LoginManager (not rebuilt): no Facebook session exists here, so logOut
// has nothing to end.
package com.facebook.login

class LoginManager private constructor() {
    /**
     * Does nothing here; the Facebook SDK's logOut clears the current access token and profile.
     */
    fun logOut() {}

    companion object {
        private val instance = LoginManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
