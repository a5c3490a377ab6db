// Stand-in for Google Sign-In (play-services-auth signs in only through Google Play services on a device).
// The sign-in screen belongs to the host: it answers the sign-in intent with an intent whose extra "idToken"
// is the chosen account's ID token, a JSON object with "sub", "name" and "email". An answer without one
// (cancelled or failed) gives a failed Task holding an ApiException.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {
    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient()

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        // Every answer without an idToken extra becomes the same cancelled failure here, while the
        // real library reports the actual cause.
        val idToken = data?.getStringExtra("idToken")
                ?: return Tasks.forException(ApiException(Status(12501, "Sign-in cancelled")))
        return Tasks.forResult(GoogleSignInAccount(idToken))
    }
}

class GoogleSignInAccount(val idToken: String?)

class GoogleSignInClient {
    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
}

class GoogleSignInOptions {
    class Builder(options: GoogleSignInOptions) {
        fun requestIdToken(serverClientId: String) = this
        fun requestEmail() = this
        fun build() = GoogleSignInOptions()
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}
