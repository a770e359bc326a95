package com.example.standin

import android.content.Context
import android.credentials.ClearCredentialStateException
import android.credentials.ClearCredentialStateRequest
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.util.Base64
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the phone's Google sign-in provider (not the app's code): a Robolectric shadow of
 * the framework credential service that androidx.credentials reaches on Android 14+. It answers
 * with a Google ID token credential for one stand-in account (the token is an unsigned JWT naming
 * the account, which the Firebase Auth stand-in reads), or with no credential / cancelled as
 * [next] says. As on a phone, a silent request (filter by authorized accounts) finds the account
 * only after it has signed in to the app once, and clearing the credential state forgets that.
 * Registered for every run in robolectric.properties.
 */
@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredentialManagerService {
    sealed interface Next {
        data class Account(val id: String, val displayName: String) : Next
        data object NoCredential : Next
        data object Cancelled : Next
    }

    companion object {
        val STAND_IN_ACCOUNT = Next.Account("inspector@example.com", "Stand-in Inspector")
        @JvmStatic var next: Next = STAND_IN_ACCOUNT
        /** Whether the account has signed in to this app before (silent sign-in finds it). */
        @JvmStatic var authorized = false

        /** Back to a phone whose account has not signed in to the app yet (tests call it first). */
        fun reset() {
            next = STAND_IN_ACCOUNT
            authorized = false
        }

        private fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    @Implementation
    protected fun getCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val silent = request.credentialOptions.any {
            it.credentialRetrievalData.getBoolean("com.google.android.libraries.identity.googleid.BUNDLE_KEY_FILTER_BY_AUTHORIZED_ACCOUNTS")
        }
        val n = next
        when {
            n is Next.Account && (authorized || !silent) -> {
                authorized = true
                val claims = JSONObject().put("sub", n.id).put("email", n.id).put("name", n.displayName).put("email_verified", true)
                val data = GoogleIdTokenCredential.Builder().setId(n.id).setDisplayName(n.displayName)
                    .setIdToken("${b64("{\"alg\":\"none\"}")}.${b64(claims.toString())}.stand-in").build().data
                executor.execute {
                    callback.onResult(GetCredentialResponse(Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)))
                }
            }
            n == Next.Cancelled -> executor.execute {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "user cancelled"))
            }
            else -> executor.execute {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no stand-in account"))
            }
        }
    }

    @Implementation
    protected fun clearCredentialState(
        request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: OutcomeReceiver<Void?, ClearCredentialStateException>,
    ) {
        authorized = false
        executor.execute { callback.onResult(null) }
    }
}
