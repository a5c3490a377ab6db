/*
 * Signs the user in with Google through Firebase Auth, makes sure a record for them exists in the
 * Firestore "users" collection, caches that record as JSON in preferences, then opens MainActivity
 * and closes itself. onCreate picks the path: an already signed-in Firebase user goes straight to
 * validateLogin, otherwise relogin arms the button. The button starts the Google sign-in screen,
 * onActivityResult hands the account to firebaseAuthWithGoogle, and a successful credential
 * sign-in calls validateLogin. While work is pending the progress view shows and the button hides;
 * each failure path swaps them back and shows a toast.
 */
package com.brinerio.runnerninja

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.facebook.CallbackManager
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.Gson
import com.brinerio.Utils.Preferences
import kotlinx.android.synthetic.main.activity_login_page.*

class LoginPage : Activity() {
    lateinit var callbackManager: CallbackManager
    // Created with the activity; every user read and write below goes through it.
    var db: FirebaseFirestore = FirebaseFirestore.getInstance()
    // Assigned in onCreate, before validateLogin can run, which writes the cached user under
    // "data".
    lateinit var _preferences: Preferences
    lateinit var firebaseAuth: FirebaseAuth
    // Assigned only in relogin, and the click handler that reads it is installed there too.
    lateinit var googleSignInClient: GoogleSignInClient
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_page)
        _preferences = Preferences(this,"runnerNinja",Context.MODE_PRIVATE)
        firebaseAuth = FirebaseAuth.getInstance()
        // A Firebase session left from an earlier launch skips the Google sign-in screen.
        if (firebaseAuth.currentUser != null) {
            loginButton.visibility = View.GONE
            progress.visibility = View.VISIBLE
            validateLogin()
        }else{
            loginButton.visibility = View.VISIBLE
            progress.visibility = View.GONE
            relogin()
        }
    }
    private fun relogin(){
        loginButton.visibility = View.VISIBLE
        progress.visibility = View.GONE

        // Clears any Facebook SDK login session, so only the Google flow stays active.
        LoginManager.getInstance().logOut()
        // The ID token is required because firebaseAuthWithGoogle builds the Firebase credential
        // from acct.idToken.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build()
        googleSignInClient = GoogleSignIn.getClient(this, gso)
        loginButton.setOnClickListener {
            val signInIntent: Intent = googleSignInClient.signInIntent

            // The 1234 request code must match the check in onActivityResult, or the result is
            // ignored.
            startActivityForResult(signInIntent, 1234)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        if (requestCode == 1234) {
            progress.visibility = View.VISIBLE
            loginButton.visibility = View.GONE

            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // getResult throws ApiException when sign-in fails or is cancelled, which the
                // catch below handles.
                val account = task.getResult(ApiException::class.java)!!
                firebaseAuthWithGoogle(account)
            } catch (e: ApiException) {
                loginButton.visibility = View.VISIBLE
                progress.visibility = View.GONE
                Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
            }
        }
    }
    // Requires a signed-in Firebase user, and `!!` makes it throw if the name or email is missing.
    // It looks for a document whose "id" field equals the uid. MainActivity opens only after the
    // matching Firestore write succeeds.
    fun validateLogin() {
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser!!
        // Defaults for a first login: score 0, hscore 0, no friends, control 1.
        val newUser = User(user.uid, user.displayName!!, user.email!!, 0, 0, ArrayList(), 1)
        db.collection("users").whereEqualTo("id", user.uid).get().addOnSuccessListener { task ->
            if (!task.isEmpty) {
                // Only the first matching document is cached, converted to User and then
                // serialized with Gson.
                _preferences.putString("data",Gson().toJson(task.documents[0].toObject(User::class.java))).apply()
                // Replaces the stored friends field with the empty list from newUser.
                db.collection("users").document(newUser.id).update(hashMapOf("friends" to newUser.friends)).addOnSuccessListener {
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                }
            } else {
                _preferences.putString("data",Gson().toJson(newUser)).apply()
                // The document is keyed by uid, which is also its "id" field, so the query above
                // finds it on the next login.
                db.collection("users").document(user.uid).set(newUser).addOnSuccessListener {
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                }
            }
        }
    }

    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        // Google sign-in needs only the ID token here, so the access token is null.
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        // Passing the activity ties the listener to its lifecycle.
        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) validateLogin()
                    else {
                        loginButton.visibility = View.VISIBLE
                        progress.visibility = View.GONE
                        Toast.makeText(this, task.exception!!.message, Toast.LENGTH_LONG).show()
                    }
                }
    }


    // The empty constructor and mutable fields let Firestore's toObject fill a User from a
    // document.
    class User {
        var control = 1L

        lateinit var id: String

        lateinit var name: String

        lateinit var email: String

        var score: Long = 0

        var hscore: Long = 0

        lateinit var friends: ArrayList<String>

        constructor()

        constructor(id: String, name: String, email: String, score: Long, hscore: Long, friends: ArrayList<String>, control: Long) {
            this.id = id
            this.name = name
            this.email = email
            this.score = score
            this.hscore = hscore
            this.friends = friends
            this.control = control
        }

    }

    class Friends(var data: ArrayList<Friend>)
    class Friend(
            var id: String
    )

    // Unlike User, score here is an Int, and friends is a Friends wrapper around Friend objects
    // that each hold only an id.
    class Data(
                    var id: String,
                    var name: String,
                    var email: String,
                    var score: Int = 0,
                    var friends: Friends
    )

}
