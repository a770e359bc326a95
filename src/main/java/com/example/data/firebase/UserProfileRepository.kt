package com.example.data.firebase

import android.content.Context
import com.example.R
import com.example.data.model.AuthProviderType
import com.example.data.model.UserProfile
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.auth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.snapshots
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

/**
 * Firestore-backed repository for the top-level `users/{userId}` profile document.
 *
 * Scope safety:
 * - This repository is limited to the `users` collection.
 *
 * Runtime safety:
 * - Never trust the caller's `userId` alone — always verify it matches the current
 *   Firebase Auth user before writing. Prevents any future caller bug
 *   from writing to the wrong user's document.
 * - Uses the project-specific Firestore database configured through
 *   `R.string.firestore_database_id`.
 *
 * Data-safety:
 * - `updateProfile` only writes the three user-editable fields (displayName, phoneNumber,
 *   organization) plus `updatedAt`.
 * - Every caught exception is routed through [handleFirestoreError] and returned as a
 *   failed [Result]; `CancellationException` is explicitly rethrown.
 */
class UserProfileRepository(
    private val db: FirebaseFirestore,
    private val auth: FirebaseAuth = Firebase.auth
) {
    /**
     * App-context-only entry point, so UI layers (ViewModels, Activity) don't need to
     * know which Firestore database we're using. Reads the database ID from
     * `R.string.firestore_database_id` and resolves the named-database instance
     * via `getInstance(databaseId)`.
     */
    constructor(context: Context) : this(
        FirebaseFirestore.getInstance(
            context.applicationContext.getString(R.string.firestore_database_id)
        )
    )

    companion object {
        const val COLLECTION_USERS = "users"
    }

    /** Defense-in-depth ownership guard: every client write must target the caller's own user doc. */
    private fun requireUserId(): String {
        return auth.currentUser?.uid
            ?: error("User must be signed in before accessing Firestore.")
    }

    /**
     * Only store a display-safe profile photo URL (https-only, bounded length) —
     * never anything `http://`, oversized, or otherwise disallowed. Returns empty string
     * instead of throwing so a malformed remote value can never block profile creation.
     */
    private fun sanitizePhotoUrl(raw: String?): String {
        val value = raw?.trim().orEmpty()
        return if (value.startsWith("https://") && value.length <= UserProfile.MAX_PHOTO_URL_LENGTH) value else ""
    }

    /** Resolves `authProvider` from the signed-in Firebase account's linked providers. */
    private fun resolveProviderWireValue(user: FirebaseUser): String {
        val providerIds = user.providerData.map { it.providerId }.toSet()
        val hasGoogle = providerIds.contains("google.com")
        val hasPhone = providerIds.contains("phone")
        return when {
            // Order matters: an account with both providers must hit this branch before the
            // phone-only one. An account with neither Google nor phone falls through to GOOGLE.
            hasGoogle && hasPhone -> AuthProviderType.LINKED.wireValue
            hasPhone -> AuthProviderType.PHONE.wireValue
            else -> AuthProviderType.GOOGLE.wireValue
        }
    }

    /** Real-time (optional) listener of a single user document; returns `null` if it doesn't exist yet. */
    fun observeProfile(userId: String): Flow<UserProfile?> {
        return db.collection(COLLECTION_USERS)
            .document(userId)
            .snapshots()
            .map { snapshot ->
                if (snapshot.exists()) {
                    // ESTIMATE fills pending serverTimestamp fields with a local estimate instead
                    // of null while a local write is unconfirmed.
                    snapshot.toObject(
                        UserProfile::class.java,
                        DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
                    )
                } else {
                    null
                }
            }
    }

    /**
     * Creates `users/{uid}` from [user]'s Firebase Auth claims if the doc is missing
     * (first login), or — if it already exists — only fills in blank `email`,
     * `phoneNumber` or `photoUrl` fields that the account can now provide, and sets
     * `authProvider` to the linked value once both Google and phone are linked.
     * Never overwrites a non-blank existing contact field with a weaker/empty one.
     */
    suspend fun ensureProfileExists(user: FirebaseUser): Result<Unit> {
        // Built before the try so the catch block can report the path even when the ownership
        // check fails.
        val path = "$COLLECTION_USERS/${user.uid}"
        return try {
            val ownerId = requireUserId()
            // A mismatch throws IllegalStateException, which the catch below turns into a failed
            // Result.
            check(ownerId == user.uid) { "Signed-in user mismatch; refusing cross-user write." }

            val docRef = db.collection(COLLECTION_USERS).document(user.uid)
            val snapshot = docRef.get().await()
            val providerWire = resolveProviderWireValue(user)

            if (!snapshot.exists()) {
                // Trim and cap at 80 characters, matching updateProfile's display-name limit. A
                // whitespace-only name falls back. For example, phone "+1 555 123 4567" has digits
                // ending "4567", giving "Inspector • 4567".
                val fallbackName = user.displayName?.trim()?.take(UserProfile.MAX_DISPLAY_NAME_LENGTH).orEmpty().ifBlank {
                    val phoneDigits = user.phoneNumber.orEmpty().filter { it.isDigit() }
                    if (phoneDigits.length >= 4) "Inspector \u2022 ${phoneDigits.takeLast(4)}" else "FieldMap User"
                }
                val initialData = mapOf(
                    "userId" to user.uid,
                    "displayName" to fallbackName,
                    "phoneNumber" to user.phoneNumber.orEmpty().trim().take(UserProfile.MAX_PHONE_LENGTH),
                    "email" to user.email.orEmpty().trim().take(UserProfile.MAX_EMAIL_LENGTH),
                    "organization" to "",
                    "photoUrl" to sanitizePhotoUrl(user.photoUrl?.toString()),
                    "authProvider" to providerWire,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "updatedAt" to FieldValue.serverTimestamp()
                )
                docRef.set(initialData).await()
                return Result.success(Unit)
            }

            // If the snapshot cannot be mapped to UserProfile, nothing is written and the call
            // still succeeds.
            val existing = snapshot.toObject(
                UserProfile::class.java,
                DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
            ) ?: return Result.success(Unit)

            val updateMap = mutableMapOf<String, Any>()
            val incomingEmail = user.email.orEmpty().trim().take(UserProfile.MAX_EMAIL_LENGTH)
            val incomingPhone = user.phoneNumber.orEmpty().trim().take(UserProfile.MAX_PHONE_LENGTH)
            val incomingPhoto = sanitizePhotoUrl(user.photoUrl?.toString())
            if (existing.email.isBlank() && incomingEmail.isNotBlank()) {
                updateMap["email"] = incomingEmail
            }
            if (existing.phoneNumber.isBlank() && incomingPhone.isNotBlank()) {
                updateMap["phoneNumber"] = incomingPhone
            }
            if (existing.photoUrl.isBlank() && incomingPhoto.isNotBlank()) {
                updateMap["photoUrl"] = incomingPhoto
            }
            // Only upgrades to LINKED and never rewrites it otherwise. For example, a stored
            // phone-only value becomes LINKED once Google is also linked.
            if (existing.authProvider != providerWire && providerWire == AuthProviderType.LINKED.wireValue) {
                updateMap["authProvider"] = providerWire
            }
            // With nothing to fill, no write happens, so updatedAt keeps its previous value.
            if (updateMap.isNotEmpty()) {
                updateMap["updatedAt"] = FieldValue.serverTimestamp()
                docRef.update(updateMap).await()
            }
            Result.success(Unit)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.WRITE, path)
            Result.failure(e)
        }
    }

    /**
     * Updates ONLY the three user-editable fields (plus `updatedAt`). Every other field
     * (`userId`, `authProvider`, `email`, `createdAt`) is left untouched.
     */
    suspend fun updateProfile(
        userId: String,
        displayName: String,
        phoneNumber: String,
        organization: String
    ): Result<Unit> {
        val path = "$COLLECTION_USERS/$userId"
        return try {
            val ownerId = requireUserId()
            check(ownerId == userId) { "Signed-in user changed; refusing cross-user write." }

            val normalizedName = displayName.trim()
            // Validation failures throw IllegalArgumentException. They are caught below and
            // returned as failures through handleFirestoreError like Firestore errors.
            require(normalizedName.isNotEmpty()) { "Display name cannot be empty." }
            require(normalizedName.length <= UserProfile.MAX_DISPLAY_NAME_LENGTH) { "Display name must be 80 characters or fewer." }

            val normalizedPhone = phoneNumber.trim()
            // An empty phone is allowed and clears the stored value.
            require(normalizedPhone.length <= UserProfile.MAX_PHONE_LENGTH) { "Phone number must be 24 characters or fewer." }

            val normalizedOrg = organization.trim()
            require(normalizedOrg.length <= UserProfile.MAX_ORGANIZATION_LENGTH) { "Organization must be 100 characters or fewer." }

            // update fails if the document doesn't exist, so ensureProfileExists must have created
            // it first.
            db.collection(COLLECTION_USERS)
                .document(userId)
                .update(
                    mapOf(
                        "displayName" to normalizedName,
                        "phoneNumber" to normalizedPhone,
                        "organization" to normalizedOrg,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                )
                .await()
            Result.success(Unit)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, path)
            Result.failure(e)
        }
    }
}
