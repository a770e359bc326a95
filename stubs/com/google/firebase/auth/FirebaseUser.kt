/*
 * Stand-in for the user types of Firebase Authentication (com.google.firebase:firebase-auth),
 * which no registry serves here. Only the members the app reads; users live in memory only.
 */
package com.google.firebase.auth

import android.net.Uri

/** One identity of a user, as seen by one sign-in provider. */
interface UserInfo {
    val providerId: String
    val uid: String
    val displayName: String?
    val email: String?
    val phoneNumber: String?
}

/** The signed-in account: its own uid plus one [UserInfo] per linked provider. */
class FirebaseUser internal constructor(
    override val uid: String,
    override val email: String?,
    override val displayName: String?,
    override val phoneNumber: String?,
    val photoUrl: Uri?,
    val isEmailVerified: Boolean,
    val providerData: List<UserInfo>,
) : UserInfo {
    override val providerId: String get() = "firebase"
}

/** A provider's view of the account, e.g. the Google account behind a sign-in. */
internal data class ProviderInfo(
    override val providerId: String,
    override val uid: String,
    override val displayName: String?,
    override val email: String?,
    override val phoneNumber: String?,
) : UserInfo
