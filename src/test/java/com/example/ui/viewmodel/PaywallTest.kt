/*
 * Drives InspectionViewModel's free trial, paywall sheet and Pro unlock, using the in-memory auth
 * and purchase records that each test writes itself. signIn makes an account from an unsigned
 * token, and addPurchase stores an active pro-user record. verify runs an unlock and idles the
 * main looper so the outcome reaches uiState before it is read. Trial counts are checked after a
 * new view model is built. The last test composes PaywallBottomSheet on its own and checks its
 * texts and its verify callback.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.robolectric.RuntimeEnvironment
import com.example.AppDriver
import com.example.R
import com.example.data.billing.AutoUnlockManager
import com.example.ui.components.PaywallBottomSheet
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Base64

/** The free trial, the paywall sheet and the Pro unlock, through the view model as the app calls it. */
@RunWith(RobolectricTestRunner::class)
class PaywallTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /** A phone always has an ANDROID_ID; Robolectric's starts empty. */
    @Before
    fun setDeviceId() {
        // This device is "device-a". A purchase record naming "device-b" therefore belongs to
        // another phone.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-a")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Signs a Google account into the auth stand-in with an unsigned ID token naming it. */
    private fun signIn(sub: String, email: String): FirebaseUser {
        val payload = Base64.getUrlEncoder().withoutPadding()
            .encodeToString("""{"sub":"$sub","email":"$email"}""".toByteArray())
        return Firebase.auth.signInWithCredential(GoogleAuthProvider.getCredential("e30.$payload.x", null))
            .result.user!!
    }

    /** Purchase records live only where a test puts them. */
    private fun addPurchase(id: String, fields: Map<String, Any?>) {
        // Map plus puts its right side last, so every record is stored with the active status
        // whatever the fields hold.
        FirebaseFirestore.getInstance(app.getString(R.string.firestore_database_id))
            .collection(AutoUnlockManager.COLLECTION_PRO_USERS).document(id)
            .set(fields + (AutoUnlockManager.FIELD_STATUS to AutoUnlockManager.STATUS_ACTIVE))
    }

    /**
     * Runs an unlock without a success callback and returns the error that the view model shows,
     * or null.
     */
    private fun InspectionViewModel.verify(code: String): String? {
        verifyAndUnlockPro(code) {}
        idle()
        return uiState.value.paywallErrorMessage
    }

    @Test
    fun trialRefusesThe11thPhotoAndThe2ndVideoAndOpensThePaywall() {
        val vm = InspectionViewModel(app)
        // Each of the 10 free photos is allowed and then counted.
        repeat(10) { assertTrue(vm.trialAllows(isVideo = false)); vm.countTrialUse(isVideo = false) }
        assertEquals(0, vm.uiState.value.freePhotosRemaining)
        assertFalse(vm.uiState.value.showPaywallSheet)
        // The 11th check refuses and, as a side effect, opens the paywall sheet.
        assertFalse(vm.trialAllows(isVideo = false))
        assertTrue(vm.uiState.value.showPaywallSheet)

        // Closing the sheet first shows that the video refusal below opens it again.
        vm.dismissPaywall()
        // The photo allowance is used up, but the single free video is still allowed.
        assertTrue(vm.trialAllows(isVideo = true))
        vm.countTrialUse(isVideo = true)
        assertFalse(vm.trialAllows(isVideo = true))
        assertTrue(vm.uiState.value.showPaywallSheet)
        // The counts outlive the view model.
        assertEquals(1, InspectionViewModel(app).uiState.value.freeVideosUsed)
    }

    @Test
    fun verifyShowsInputMessagesAndNotFoundWithoutARecord() {
        signIn("s-input", "input@example.com")
        val vm = InspectionViewModel(app)
        vm.openPaywall()
        // Blank input, then an email without a top-level domain, then a number with 5 digits
        // instead of 10.
        assertTrue(vm.verify("  ")!!.startsWith("Enter the email address"))
        assertTrue(vm.verify("name@example")!!.startsWith("Please enter a valid email"))
        assertTrue(vm.verify("98765")!!.startsWith("Please enter a valid 10-digit"))
        // A well-formed email with no purchase record.
        assertEquals(AutoUnlockManager.MESSAGE_NOT_FOUND, vm.verify("nobody@example.com"))
        // Clearing the error leaves the sheet open and Pro still locked.
        vm.clearPaywallError()
        with(vm.uiState.value) {
            assertFalse(isProUnlocked || isVerifyingUnlock)
            assertTrue(showPaywallSheet)
            assertEquals(null, paywallErrorMessage)
        }
    }

    @Test
    fun aRecordForThisDeviceUnlocksProForThatAccountOnly() {
        addPurchase("elsewhere", mapOf("email" to "other@example.com", "deviceId" to "device-b"))
        // This record has no deviceId and matches by phone number.
        addPurchase("mine", mapOf("phone" to "9876500001"))
        val buyer = signIn("s-buyer", "buyer@example.com")
        val vm = InspectionViewModel(app)
        vm.openPaywall()
        // The email matches, but the record is bound to device-b, so this device is refused.
        assertEquals(AutoUnlockManager.MESSAGE_ALREADY_LINKED, vm.verify("other@example.com"))

        var succeeded = false
        // "+91 98765 00001" becomes "9876500001" once the country code and spaces are dropped, as
        // the assertion below shows.
        vm.verifyAndUnlockPro("+91 98765 00001") { succeeded = true }
        idle()
        with(vm.uiState.value) {
            assertTrue(succeeded && isProUnlocked && !showPaywallSheet)
            assertEquals("9876500001", unlockedAccount)
        }
        // Once Pro is unlocked, videos are allowed and no longer counted.
        assertTrue(vm.trialAllows(isVideo = true))
        vm.countTrialUse(isVideo = true)
        assertEquals(0, vm.uiState.value.freeVideosUsed)

        val restarted = InspectionViewModel(app)
        // A new view model learns Pro only through the sync with the buyer's uid and email.
        restarted.syncProStatusAfterLogin(buyer.uid, buyer.email!!)
        idle()
        assertTrue(restarted.uiState.value.isProUnlocked)

        // Another account on the same device stays locked, so the unlock belongs to the buyer's
        // account.
        val other = signIn("s-other", "someone@example.com")
        val otherVm = InspectionViewModel(app)
        otherVm.syncProStatusAfterLogin(other.uid, other.email!!)
        idle()
        assertFalse(otherVm.uiState.value.isProUnlocked)
    }

    @Test
    fun paywallSheetShowsItsTextsAndVerifyCallsThrough() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var verified: String? = null
        activity.setContent {
            PaywallBottomSheet(
                userEmail = "buyer@example.com", freePhotos = 7, freeVideos = 1, isUnlocking = false,
                errorMessage = null, onDismiss = {}, onDismissError = {},
                onUnlockPro = { code, _ -> verified = code }, onFreshErrorAction = {}
            )
        }
        idle()
        val texts = AppDriver.texts(activity)

        for (id in listOf(R.string.paywall_headline, R.string.paywall_primary_cta, R.string.paywall_verify_cta)) {
            assertTrue(app.getString(id) in texts)
        }
        // freePhotos = 7 is shown out of the 10 free photos.
        assertTrue(texts.any { "7/10 photos" in it })
        // Clicking verify passes userEmail as the code.
        AppDriver.clickTag(activity, "paywall_verify_button")
        assertEquals("buyer@example.com", verified)
    }
}
