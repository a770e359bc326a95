/*
 * Signs users in to Firebase Authentication, either with a Google ID token from Android Credential
 * Manager or anonymously, and signs them out of both. For Google, Credential Manager returns a
 * CustomCredential, which is parsed into a GoogleIdTokenCredential; its ID token becomes a
 * Firebase credential. Silent sign-in turns every failure into null, while the interactive and
 * guest flows return AuthActionResult values with user-facing messages. All methods share the
 * Firebase.auth current-user state. Coroutine cancellation is always rethrown rather than reported
 * as a failure.
 */
package com.example.data.auth

import android.content.Context
import android.util.Log

import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException

import com.example.R
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.google.firebase.Firebase
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.auth

import java.util.concurrent.CancellationException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

object AuthManager {
    private const val TAG = "Auth"

    /**
     * Returns the already signed-in Firebase user (guest included) without touching Credential
     * Manager; otherwise it tries a no-UI Google sign-in and returns null on any failure, so the
     * caller can fall back to an explicit sign-in screen.
     */
    suspend fun attemptAutoSignIn(
        activityContext: Context,
        credentialManager: CredentialManager = CredentialManager.create(activityContext),
    ): FirebaseUser? {
        val auth = Firebase.auth
        auth.currentUser?.let { return it }

        return try {
            val webClientId = activityContext.getString(R.string.default_web_client_id)
            // A blank client ID means Google sign-in is not configured, so it quietly yields null
            // instead of throwing.
            if (webClientId.isBlank()) return null

            // Only accounts already authorized for this app are offered, and auto-select lets
            // Credential Manager return one without a picker, which keeps this path silent.
            val googleIdOption = GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(true)
                .setServerClientId(webClientId)
                .setAutoSelectEnabled(true)
                .build()

            val request = GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build()

            val result = credentialManager.getCredential(activityContext, request)
            val credential = result.credential

            // Only a Google ID token credential is accepted; any other credential type falls
            // through to null.
            if (credential is CustomCredential &&
                credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
                // The null second argument means only the ID token is passed to Firebase, with no
                // access token.
                val firebaseCredential = GoogleAuthProvider.getCredential(googleIdTokenCredential.idToken, null)
                auth.signInWithCredential(firebaseCredential).await().user
            } else {
                null
            }
        } catch (_: NoCredentialException) {
            // Having no saved account and the user dismissing the prompt are both expected
            // outcomes, so they are neither logged nor reported.
            null
        } catch (_: GetCredentialCancellationException) {
            null
        } catch (e: CancellationException) {
            // Placed before the generic Exception catch, so a cancelled coroutine stays cancelled
            // instead of being turned into a null result.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Silent auto-sign-in skipped", e)
            null
        }
    }

    /**
     * Interactive flow that always shows the Sign in with Google UI (no authorized-account
     * filter), mapping each failure type to a Cancelled or Error result.
     */
    suspend fun signInWithGoogle(
        activityContext: Context,
        credentialManager: CredentialManager = CredentialManager.create(activityContext),
    ): AuthActionResult {
        return try {
            val webClientId = activityContext.getString(R.string.default_web_client_id)
            if (webClientId.isBlank()) {
                return AuthActionResult.Error("Google Sign-In configuration is missing.")
            }

            val signInWithGoogleOption = GetSignInWithGoogleOption.Builder(webClientId).build()
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(signInWithGoogleOption)
                .build()

            val result = credentialManager.getCredential(activityContext, request)
            val credential = result.credential

            if (credential is CustomCredential &&
                credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
                val firebaseCredential = GoogleAuthProvider.getCredential(googleIdTokenCredential.idToken, null)
                val authResult = Firebase.auth.signInWithCredential(firebaseCredential).await()
                AuthActionResult.Success(
                    authResult.user ?: return AuthActionResult.Error("Sign-in succeeded, but no user profile was returned.")
                )
            } else {
                AuthActionResult.Error("Unsupported credential type returned.")
            }
        } catch (e: GetCredentialCancellationException) {
            Log.w(TAG, "Sign-in cancelled by user", e)
            AuthActionResult.Cancelled
        } catch (e: NoCredentialException) {
            Log.w(TAG, "No Google account available on device", e)
            AuthActionResult.Error("No Google account found on this device. Please add a Google account in device settings and try again.")
        } catch (e: GoogleIdTokenParsingException) {
            Log.e(TAG, "Failed to parse Google ID token", e)
            AuthActionResult.Error("Could not verify Google account credentials. Please try again.")
        } catch (e: GetCredentialException) {
            Log.e(TAG, "Credential Manager sign-in failed", e)
            // errorMessage is a CharSequence that may be null; in that case the generic message is
            // shown.
            AuthActionResult.Error(e.errorMessage?.toString() ?: "Google Sign-In failed. Please try again.")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Firebase Google sign-in failed", e)
            // Mostly reached by failures from the Firebase await call, which are turned into
            // readable text.
            AuthActionResult.Error(mapFirebaseAuthError(e))
        }
    }

    /** Signs in without an account (an anonymous Firebase user), so a guest reaches the main app. */
    suspend fun signInAsGuest(): AuthActionResult {
        return try {
            // The Elvis return gives an Error when Firebase completes without a user.
            val user = Firebase.auth.signInAnonymously().await().user
                ?: return AuthActionResult.Error("Guest sign-in failed. Please try again.")
            AuthActionResult.Success(user)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Guest sign-in failed", e)
            AuthActionResult.Error(mapFirebaseAuthError(e))
        }
    }

    suspend fun signOut(
        context: Context,
        credentialManager: CredentialManager = CredentialManager.create(context),
    ) {
        // Sign-out must finish even if the calling scope is cancelled.
        withContext(NonCancellable) {
            try {
                // A failure here is only logged, so the Firebase sign-out below still runs.
                credentialManager.clearCredentialState(ClearCredentialStateRequest())
            } catch (e: Exception) {
                Log.w(TAG, "Could not clear Credential Manager state during sign-out", e)
            }
            Firebase.auth.signOut()
        }
    }

    /**
     * Checks go top to bottom. Rate limiting gets a fixed message, and an auth error uses its own
     * message, falling back to one that includes its error code only when that message is null.
     * Any other exception whose message is null or blank, for example "  ", gets the connection
     * hint.
     */
    private fun mapFirebaseAuthError(e: Exception): String =
        when (e) {
            is FirebaseTooManyRequestsException ->
                "Too many sign-in attempts right now. Please wait a moment and try again."
            is FirebaseAuthException -> e.localizedMessage
                ?: "Google Sign-In failed (${e.errorCode}). Please try again."
            else -> e.localizedMessage
                ?.takeIf { it.isNotBlank() }
                ?: "Sign-in failed. Please check your internet connection and try again."
        }
}
