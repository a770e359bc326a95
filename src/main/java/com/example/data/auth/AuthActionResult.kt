package com.example.data.auth

import com.google.firebase.auth.FirebaseUser

/**
 * The outcome of an explicit sign-in: the signed-in user, the user backing out, or a message to
 * show.
 */
sealed interface AuthActionResult {
    data class Success(val user: FirebaseUser) : AuthActionResult
    data object Cancelled : AuthActionResult
    data class Error(val message: String) : AuthActionResult
}
