/*
 * User profile mapped to a Firestore document: id is filled from the document ID, unknown stored
 * fields are ignored on read, and both timestamps are set by the server when written as null.
 * Every property has a default, so a no-argument constructor exists for deserialization.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

@IgnoreExtraProperties
data class UserProfile(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val displayName: String = "",
    val phoneNumber: String = "",
    val email: String = "",
    val organization: String = "",
    val photoUrl: String = "",
    val authProvider: String = AuthProviderType.GOOGLE.wireValue,
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
) {
    /**
     * Parses the stored authProvider string on every read.
     */
    val providerType: AuthProviderType get() = AuthProviderType.fromWireValue(authProvider)

    /**
     * Upper length limits for the text fields; the class itself does not check them.
     */
    companion object {
        const val MAX_DISPLAY_NAME_LENGTH = 80
        const val MAX_PHONE_LENGTH = 24
        const val MAX_EMAIL_LENGTH = 160
        const val MAX_ORGANIZATION_LENGTH = 100
        const val MAX_PHOTO_URL_LENGTH = 512
    }
}
