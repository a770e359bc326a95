/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which no registry
 * serves here. It holds only the members the app calls. The signed-in user is kept in memory for
 * the life of the process; there is no server, so a Google ID token is read but not verified.
 */
package com.google.firebase.auth

import android.net.Uri
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import com.google.firebase.FirebaseException
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/** The process-wide auth instance, reached through [Firebase.auth]. */
val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.instance

/** Holds the signed-in user and tells the registered listeners when it changes. */
class FirebaseAuth private constructor() {

    /** Told of the current state when added and after each sign-in or sign-out. */
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    /**
     * Signs in the account named by a Google credential. The uid is stable per Google account
     * (token `sub`); a token that is not a readable JWT with a `sub` claim fails the task.
     */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val claims = credential.idToken?.let(::readJwtClaims)
        val sub = claims?.optString("sub").orEmpty()
        if (credential.provider != GoogleAuthProvider.PROVIDER_ID || sub.isEmpty()) {
            return Tasks.forException(
                FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed."),
            )
        }
        val email = claims!!.optString("email").ifEmpty { null }
        val name = claims.optString("name").ifEmpty { null }
        val photo = claims.optString("picture").ifEmpty { null }?.let(Uri::parse)
        val google = ProviderInfo(GoogleAuthProvider.PROVIDER_ID, sub, name, email, null)
        val user = FirebaseUser(
            uid = UUID.nameUUIDFromBytes("google.com:$sub".toByteArray()).toString().replace("-", "").take(28),
            email = email,
            displayName = name,
            phoneNumber = null,
            photoUrl = photo,
            isEmailVerified = claims.optBoolean("email_verified", false),
            providerData = listOf(google),
        )
        currentUser = user
        notifyListeners()
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
        notifyListeners()
    }

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    private fun notifyListeners() = listeners.forEach { it.onAuthStateChanged(this) }

    /** Decodes the payload (second part) of a JWT, or null when it is not one. */
    private fun readJwtClaims(token: String): JSONObject? = try {
        val payload = token.split('.').getOrNull(1) ?: return null
        JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
    } catch (_: Exception) {
        null
    }

    internal companion object {
        val instance = FirebaseAuth()
    }
}

/** The outcome of a sign-in. */
class AuthResult(val user: FirebaseUser?)

/** A credential handed to [FirebaseAuth.signInWithCredential]. */
open class AuthCredential(val provider: String, internal val idToken: String?)

/** Makes credentials from Google ID tokens. */
object GoogleAuthProvider {
    const val PROVIDER_ID = "google.com"

    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(PROVIDER_ID, idToken)
}

/** An auth failure, with a code such as ERROR_INVALID_CREDENTIAL. */
class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)
