// Stand-in for Firebase Auth (not served): signs in, within this process, the account that a Google
// credential's ID token carries (a JSON object with "sub", "name" and "email"), and refuses a credential
// that carries none.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONException
import org.json.JSONObject

class FirebaseUser(val uid: String, val displayName: String?, val email: String?)

class AuthCredential(val idToken: String?)

class AuthResult(val user: FirebaseUser)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?) = AuthCredential(idToken)
}

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val token = try {
            JSONObject(credential.idToken ?: "")
        } catch (e: JSONException) {
            null
        }
        if (token == null || token.optString("sub").isEmpty())
            return Tasks.forException(Exception("The supplied auth credential is malformed or has expired."))
        // Any JSON token with a non-empty "sub" signs in here without signature or expiry checks,
        // unlike Firebase Auth, which verifies the Google ID token.
        val user = FirebaseUser(token.getString("sub"), token.optString("name", null), token.optString("email", null))
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}
