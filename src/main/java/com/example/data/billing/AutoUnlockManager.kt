/*
 * Checks whether the signed-in user has bought lifetime Pro by finding an active record in the
 * Firestore pro_users collection, and keeps the result in private SharedPreferences.
 * verifyAndUnlock normalizes the typed email or phone number and queries each search variant in
 * turn until one matches. It binds the matched record to this device's Android ID on first claim,
 * then stores the unlock flag, the user's uid and the normalized account. isLifetimeProUnlocked
 * later reads only those preferences, with no network call, and compares them against the current
 * Firebase user.
 */
package com.example.data.billing

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import com.example.R
import com.example.data.firebase.OperationType
import com.example.data.firebase.handleFirestoreError
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import kotlinx.coroutines.tasks.await
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Auto-unlock Lifetime Pro based on Razorpay Payment Page payments recorded in Firestore.
 *
 * Firestore collection expected:
 *   collection: pro_users
 *   doc:
 *     - email: "buyer@example.com"
 *     - phone: "9876543210"
 *     - status: "active"
 *     - deviceId: "android-id-here"
 */
sealed class UnlockVerificationResult {
    /**
     * Holds the normalized account, so for phone input it carries the last 10 digits rather than
     * an email.
     */
    data class Success(val matchedEmail: String) : UnlockVerificationResult()
    data class NotFound(val message: String) : UnlockVerificationResult()
    data class AlreadyLinkedToAnotherDevice(val message: String) : UnlockVerificationResult()
    data class InvalidInput(val message: String) : UnlockVerificationResult()
    data class Error(val message: String) : UnlockVerificationResult()
}

/**
 * The default db opens the Firestore database named by a string resource; db and auth can both be
 * passed in instead.
 */
class AutoUnlockManager(
    context: Context,
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance(
        context.applicationContext.getString(R.string.firestore_database_id),
    ),
    private val auth: FirebaseAuth = Firebase.auth,
) {
    private val appContext = context.applicationContext
    /**
     * These preferences are the only shared state: verifyAndUnlock writes them and
     * isLifetimeProUnlocked reads them back.
     */
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        const val PREFS_NAME = "indigps_pro"
        const val KEY_IS_LIFETIME_PRO = "is_lifetime_pro"
        const val KEY_UNLOCKED_ACCOUNT = "unlocked_account"
        const val KEY_UNLOCKED_UID = "unlocked_uid"
        const val COLLECTION_PRO_USERS = "pro_users"
        const val FIELD_EMAIL = "email"
        const val FIELD_PHONE = "phone"
        const val FIELD_STATUS = "status"
        const val FIELD_DEVICE_ID = "deviceId"
        const val STATUS_ACTIVE = "active"
        /** Razorpay Payment Page URL for Lifetime Pro. */
        const val RAZORPAY_PAYMENT_PAGE_URL = "https://rzp.io/rzp/YOUR_PAYMENT_PAGE_ID"
        const val PRO_PRICE_INR = 199
        const val MESSAGE_NOT_FOUND =
            "No completed payment found for this email/phone yet. If you just paid, wait 10 seconds and tap Verify again."
        const val MESSAGE_ALREADY_LINKED =
            "This purchase is already linked to another device."
    }

    /**
     * The default arguments are read from the Firebase user each time the method is called, so a
     * signed-out caller passes nulls.
     */
    fun isLifetimeProUnlocked(userId: String? = auth.currentUser?.uid, userEmail: String? = auth.currentUser?.email): Boolean {
        // Without the flag, the saved uid and account are never consulted.
        if (!prefs.getBoolean(KEY_IS_LIFETIME_PRO, false)) return false

        val savedUid = prefs.getString(KEY_UNLOCKED_UID, "")?.trim().orEmpty()
        val savedAccount = prefs.getString(KEY_UNLOCKED_ACCOUNT, "")?.trim()?.lowercase(Locale.US).orEmpty()
        val currentUid = userId?.trim().orEmpty()
        val currentEmail = userEmail?.trim()?.lowercase(Locale.US).orEmpty()

        if (savedUid.isNotEmpty() && currentUid.isNotEmpty()) {
            return savedUid == currentUid || (currentEmail.isNotEmpty() && savedAccount == currentEmail)
        }

        // Phone unlocks store ten digits with no '@', so they never take this branch.
        if (savedAccount.contains("@") && currentEmail.isNotEmpty()) {
            return savedAccount == currentEmail
        }

        // Reached when neither a uid nor an email comparison is possible, for example when the
        // user is signed out.
        return true
    }

    /**
     * Returns the stored value as saved, without trimming or lowercasing.
     */
    fun getUnlockedAccount(): String = prefs.getString(KEY_UNLOCKED_ACCOUNT, "") ?: ""

    /**
     * Returns an empty string when the system gives back null.
     */
    fun getCurrentAndroidId(): String {
        return Settings.Secure.getString(
            appContext.contentResolver,
            Settings.Secure.ANDROID_ID,
        )?.trim().orEmpty()
    }

    /**
     * User enters the same identifier they used on the Razorpay Payment Page.
     * We match active documents in the pro_users collection.
     */
    suspend fun verifyAndUnlock(rawInput: String): UnlockVerificationResult {
        val input = rawInput.trim()
        if (input.isEmpty()) {
            return UnlockVerificationResult.InvalidInput(
                "Enter the email address or 10-digit mobile number used on the Razorpay Payment Page.",
            )
        }

        val currentUser = auth.currentUser
            ?: return UnlockVerificationResult.Error(
                "Please sign in first so we can verify your purchase securely.",
            )

        // Any '@' selects the email path, even if the rest of the input looks like a number.
        val isEmail = input.contains("@")
        val fieldName: String
        val normalizedAccount: String
        val searchVariants: List<String>

        if (isEmail) {
            val normalizedEmail = input.lowercase(Locale.US)
            val atIndex = normalizedEmail.indexOf('@')
            val dotIndex = normalizedEmail.indexOf('.', atIndex + 1)
            if (atIndex <= 0 || dotIndex <= atIndex + 1 || dotIndex >= normalizedEmail.lastIndex || normalizedEmail.length > 160) {
                return UnlockVerificationResult.InvalidInput(
                    "Please enter a valid email address (e.g., name@example.com).",
                )
            }
            fieldName = FIELD_EMAIL
            normalizedAccount = normalizedEmail
            // Also tries the trimmed input in its typed casing; distinct drops it when it is
            // already lowercase.
            searchVariants = listOf(normalizedEmail, input).distinct()
        } else {
            // Separators are dropped, so "+91 98765-43210" becomes "919876543210".
            val digits = input.filter { it.isDigit() }
            if (digits.length < 10) {
                return UnlockVerificationResult.InvalidInput(
                    "Please enter a valid 10-digit mobile number or email address.",
                )
            }
            fieldName = FIELD_PHONE
            // Example: "919876543210" gives "9876543210". The variants are then "9876543210",
            // "+919876543210", "919876543210" and "+919876543210", and distinct leaves three
            // queries.
            normalizedAccount = digits.takeLast(10)
            searchVariants = listOf(
                normalizedAccount,
                "+91$normalizedAccount",
                "91$normalizedAccount",
                "+$digits",
            ).distinct()
        }

        // Checked before any network call, so a device without an ID never queries Firestore.
        val androidId = getCurrentAndroidId()
        if (androidId.isBlank() || androidId.length > 128) {
            return UnlockVerificationResult.Error(
                "Could not identify this device securely. Please restart the app and try again.",
            )
        }

        try {
            var matchedDocument: DocumentSnapshot? = null
            // Variants are queried one after another and the loop stops at the first non-empty
            // result, so a phone number costs up to four round trips.
            for (variant in searchVariants) {
                val snapshot = db.collection(COLLECTION_PRO_USERS)
                    .whereEqualTo(fieldName, variant)
                    .whereEqualTo(FIELD_STATUS, STATUS_ACTIVE)
                    .limit(1)
                    .get()
                    .await()
                if (!snapshot.isEmpty) {
                    matchedDocument = snapshot.documents.first()
                    break
                }
            }

            val document = matchedDocument
                ?: return UnlockVerificationResult.NotFound(MESSAGE_NOT_FOUND)

            // A missing or blank deviceId marks the record as unclaimed. The update is awaited
            // before prefs are written, so if it fails the exception goes to the catch blocks and
            // no local unlock is saved.
            val boundDeviceId = document.getString(FIELD_DEVICE_ID)?.trim().orEmpty()
            if (boundDeviceId.isEmpty()) {
                document.reference.update(mapOf(FIELD_DEVICE_ID to androidId)).await()
            } else if (boundDeviceId != androidId) {
                return UnlockVerificationResult.AlreadyLinkedToAnotherDevice(
                    MESSAGE_ALREADY_LINKED,
                )
            }

            // apply writes in the background; these three keys are exactly what
            // isLifetimeProUnlocked compares.
            prefs.edit()
                .putBoolean(KEY_IS_LIFETIME_PRO, true)
                .putString(KEY_UNLOCKED_UID, currentUser.uid)
                .putString(KEY_UNLOCKED_ACCOUNT, normalizedAccount)
                .apply()

            return UnlockVerificationResult.Success(matchedEmail = normalizedAccount)
        } catch (e: CancellationException) {
            throw e
        } catch (e: FirebaseFirestoreException) {
            // Failures from both the query and the deviceId update end up here and are all logged
            // as a LIST operation.
            handleFirestoreError(e, OperationType.LIST, COLLECTION_PRO_USERS)
            return UnlockVerificationResult.Error(
                when (e.code) {
                    FirebaseFirestoreException.Code.UNAVAILABLE ->
                        "No internet connection. Please connect to the internet and tap Verify again."
                    FirebaseFirestoreException.Code.PERMISSION_DENIED ->
                        "Unable to verify right now. If you already claimed this purchase on another phone, it is locked to that device."
                    else -> "Verification failed temporarily. Please wait a moment and try again."
                },
            )
        } catch (e: Exception) {
            // Any other failure, including non-Firestore exceptions from await, returns a generic
            // connection message.
            handleFirestoreError(e, OperationType.LIST, COLLECTION_PRO_USERS)
            return UnlockVerificationResult.Error(
                "Could not reach verification server. Please check your connection and try again.",
            )
        }
    }
}
