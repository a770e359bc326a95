package com.example

import androidx.lifecycle.ViewModelProvider
import com.example.AppDriver.PHONE
import com.example.standin.ShadowCredentialManagerService
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.InspectionViewModel
import com.example.ui.viewmodel.ProfileUiState
import com.example.ui.viewmodel.ProfileViewModel
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Sign-in, guest, sign-out and the cloud profile, from the login screen and the app's root, with
 * the sign-in stand-in answering for the phone's Google account.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class SignInTest {
    /**
     * The same label is both clicked to start Google sign-in and used to detect the login screen.
     */
    private val google = "Continue with Google"

    @Before
    fun signedOut() {
        Firebase.auth.signOut()
        ShadowCredentialManagerService.reset()
    }

    @After
    fun drain() = AppDriver.drain()

    /**
     * The login screen is recognised only by its Google button text being among the visible texts.
     */
    private fun onLoginScreen(activity: MainActivity) = google in AppDriver.texts(activity)

    @Test
    fun googleSignInFromTheLoginScreenOpensTheMainApp() {
        val activity = AppDriver.launch().get()
        assertTrue(onLoginScreen(activity))
        AppDriver.click(activity, google)
        assertEquals(ShadowCredentialManagerService.STAND_IN_ACCOUNT.id, Firebase.auth.currentUser?.email)
        assertFalse(onLoginScreen(activity))
    }

    @Test
    fun anAccountThatSignedInBeforeIsSignedInSilentlyAfterTheSplash() {
        // Set before launch, because the silent sign-in is expected to happen during startup with
        // no click.
        ShadowCredentialManagerService.authorized = true
        val activity = AppDriver.launch().get()
        assertEquals(ShadowCredentialManagerService.STAND_IN_ACCOUNT.id, Firebase.auth.currentUser?.email)
        assertFalse(onLoginScreen(activity))
    }

    @Test
    fun noAccountOrCancellingKeepsTheLoginScreen() {
        val activity = AppDriver.launch().get()
        // Set after launch but before the click, so only this sign-in attempt gets the
        // no-credential answer.
        ShadowCredentialManagerService.next = ShadowCredentialManagerService.Next.NoCredential
        AppDriver.click(activity, google)
        // Matched by prefix, so the message may continue with further text.
        assertTrue(AppDriver.texts(activity).any { it.startsWith("No Google account found on this device.") })
        ShadowCredentialManagerService.next = ShadowCredentialManagerService.Next.Cancelled
        AppDriver.click(activity, google)
        assertNull(Firebase.auth.currentUser)
        // A cancelled sign-in clears the earlier error and shows none of its own.
        assertFalse(AppDriver.texts(activity).any { it.startsWith("No Google account") })
        assertTrue(onLoginScreen(activity))
    }

    @Test
    fun continueAsGuestOpensTheViewfinderWithoutAnAccount() {
        val activity = AppDriver.launch().get()
        AppDriver.click(activity, "Continue as Guest")
        // A guest is a real Firebase user, so `!!` holds, but it has no email.
        val guest = Firebase.auth.currentUser!!
        assertNull(guest.email)
        assertFalse(onLoginScreen(activity))
        // The activity's ViewModelProvider returns the view model instance the screen uses, so its
        // state reflects the UI.
        assertEquals(AppScreen.VIEWFINDER, ViewModelProvider(activity)[InspectionViewModel::class.java].uiState.value.currentScreen)
    }

    @Test
    fun signingOutFromSettingsReturnsToTheLoginScreen() {
        val activity = AppDriver.launch().get()
        AppDriver.click(activity, google)
        // Navigates through the view model instead of by clicks; settle then lets the screen
        // redraw before the account name is looked up.
        ViewModelProvider(activity)[InspectionViewModel::class.java].navigateTo(AppScreen.SETTINGS)
        AppDriver.settle()
        AppDriver.click(activity, ShadowCredentialManagerService.STAND_IN_ACCOUNT.displayName)
        AppDriver.click(activity, "Sign Out")
        // "Sign Out" is clicked twice, and the signed-out state is asserted only after the second
        // click.
        AppDriver.click(activity, "Sign Out")
        assertNull(Firebase.auth.currentUser)
        assertTrue(onLoginScreen(activity))
    }

    @Test
    fun aFirstSignInSeedsTheProfileInFirestore() {
        ShadowCredentialManagerService.next = ShadowCredentialManagerService.Next.Account("surveyor@example.com", "Asha Rao")
        val activity = AppDriver.launch().get()
        AppDriver.click(activity, google)
        val uid = Firebase.auth.currentUser!!.uid
        val doc = FirebaseFirestore.getInstance(RuntimeEnvironment.getApplication().getString(R.string.firestore_database_id))
            .collection("users").document(uid).get().result
        assertEquals("Asha Rao", doc.getString("displayName"))
        assertEquals("surveyor@example.com", doc.getString("email"))
        assertEquals("google", doc.getString("authProvider"))
        // The profile view model the root made for this user sees the document.
        val profile = ViewModelProvider(activity)["profile_$uid", ProfileViewModel::class.java].profileState.value
        // The cast throws if the profile state is anything other than Loaded, which also fails the
        // test.
        assertEquals("Asha Rao", (profile as ProfileUiState.Loaded).profile?.displayName)
    }
}
