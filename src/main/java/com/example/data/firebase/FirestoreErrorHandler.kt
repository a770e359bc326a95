/*
 * Logs a failed Firestore call as one JSON record holding the error text, the operation's wire
 * name, the document path and the signed-in user's details. It also lists each linked sign-in
 * provider, and writes the record at error level under the FirestoreError tag with the exception
 * attached.
 */
package com.example.data.firebase

import android.util.Log
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import org.json.JSONArray
import org.json.JSONObject

fun handleFirestoreError(
    error: Exception,
    operationType: OperationType,
    path: String?
) {
    // A failure while reading the current user becomes null, so the error is still logged, just
    // without user details.
    val user = try {
        Firebase.auth.currentUser
    } catch (e: Exception) {
        null
    }

    val providerArray = JSONArray()
    user?.providerData?.forEach { provider ->
        providerArray.put(JSONObject().apply {
            put("providerId", provider.providerId)
            put("uid", provider.uid)
            // JSONObject.NULL keeps the key present with a JSON null, because putting a plain null
            // would drop the key.
            put("displayName", provider.displayName ?: JSONObject.NULL)
            put("email", provider.email ?: JSONObject.NULL)
            put("phoneNumber", provider.phoneNumber ?: JSONObject.NULL)
        })
    }

    val errorInfo = JSONObject().apply {
        // A null message falls back to the exception's simple class name.
        put("error", error.message ?: error.javaClass.simpleName)
        put("operationType", operationType.wireName)
        put("path", path ?: JSONObject.NULL)
        put("authInfo", JSONObject().apply {
            put("userId", user?.uid ?: JSONObject.NULL)
            put("email", user?.email ?: JSONObject.NULL)
            put("phoneNumber", user?.phoneNumber ?: JSONObject.NULL)
            put("emailVerified", user?.isEmailVerified ?: false)
            put("providerInfo", providerArray)
        })
    }

    Log.e("FirestoreError", errorInfo.toString(), error)
}
