/*
 * Decides between sign-in and a signed-in session, and hosts the screens of that session.
 * AppRootGate shows LoginScreen while there is no Firebase user. Once there is one, it builds a
 * ProfileViewModel tied to that user's uid, seeds the profile, syncs pro status after the splash
 * is gone, and passes both view models to MainAppContent. MainAppContent collects the inspection
 * and profile state flows and picks the visible screen from uiState.currentScreen with
 * direction-aware transitions. Over that screen it draws a snackbar host and the paywall sheet.
 * The splash overlay is drawn last in the gate's Box, so it covers either branch while visible.
 */
package com.example

import android.widget.Toast
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.data.auth.AuthManager
import com.example.data.firebase.UserProfileRepository
import com.example.data.model.AuthProviderType
import com.example.ui.components.IndiGpsSplashOverlay
import com.example.ui.components.PaywallBottomSheet
import com.example.ui.screens.AuditReportScreen
import com.example.ui.screens.CameraViewfinderScreen
import com.example.ui.screens.InspectionGalleryScreen
import com.example.ui.screens.LoginScreen
import com.example.ui.screens.PhotoEditorScreen
import com.example.ui.screens.SettingsScreen
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.InspectionViewModel
import com.example.ui.viewmodel.ProfileViewModel
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.launch

/**
 * Root gate: chooses between the login screen and the signed-in content from currentUser, and
 * always draws the splash overlay on top, driven by showSplash and onDismissSplash.
 */
@Composable
internal fun AppRootGate(
    viewModel: InspectionViewModel,
    currentUser: FirebaseUser?,
    showSplash: Boolean,
    onDismissSplash: () -> Unit
) {
    // Captured during composition because AuthManager.signOut needs a Context inside the sign-out
    // coroutine, where LocalContext cannot be read.
    val context = LocalContext.current
    // Scope bound to this composable's place in the composition; a sign-out coroutine launched
    // here is cancelled if the gate leaves the composition.
    val scope = rememberCoroutineScope()

    Box(modifier = Modifier.fillMaxSize()) {
        if (currentUser == null) {
            LoginScreen(
                onSkipAsGuest = {
                    viewModel.navigateTo(AppScreen.VIEWFINDER)
                }
            )
        } else {
            // Per-account state is keyed by the signed-in user's uid.
            key(currentUser.uid) {
                // The store key embeds the uid, so signing in as another account yields a separate
                // ProfileViewModel rather than the previous user's instance. The factory runs only
                // when no instance exists under that key.
                val profileViewModel: ProfileViewModel = viewModel(
                    key = "profile_${currentUser.uid}",
                    factory = viewModelFactory {
                        // Runs with CreationExtras as receiver, which is why the Application is
                        // read through this[...] below.
                        initializer {
                            // The Application from CreationExtras; checkNotNull throws with the
                            // given message if the extras lack it.
                            val application = checkNotNull(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]) {
                                "APPLICATION_KEY missing from CreationExtras"
                            }
                            // The repository talks to the Firestore database whose id comes from
                            // the firestore_database_id string resource, not the default database.
                            ProfileViewModel(
                                repository = UserProfileRepository(
                                    db = FirebaseFirestore.getInstance(application.getString(R.string.firestore_database_id))
                                ),
                                currentUserId = currentUser.uid
                            )
                        }
                    }
                )

                // Keyed on the uid only, so seeding runs once each time this account's content
                // enters composition and restarts if the uid changes.
                LaunchedEffect(currentUser.uid) {
                    profileViewModel.ensureProfileSeeded(currentUser)
                }

                // Re-keyed on showSplash, so the pro-status sync is held back while the splash is
                // visible and fires once it turns false. A user without an email is passed as an
                // empty string.
                LaunchedEffect(currentUser.uid, showSplash) {
                    if (!showSplash) {
                        viewModel.syncProStatusAfterLogin(currentUser.uid, currentUser.email.orEmpty())
                    }
                }

                // The sign-out lambda is handed down and invoked from the settings screen.
                MainAppContent(
                    viewModel = viewModel,
                    profileViewModel = profileViewModel,
                    firebaseUser = currentUser,
                    onSignOut = {
                        scope.launch {
                            // The steps run one after another in a single coroutine: the view
                            // model is told first, then auth sign-out, and only then is the screen
                            // reset to the viewfinder.
                            viewModel.onUserSignedOut()
                            AuthManager.signOut(context)
                            viewModel.resetToViewfinder()
                        }
                    }
                )
            }
        }

        // Placed after the content in the same Box, so the overlay paints above both the login
        // screen and the signed-in screens.
        IndiGpsSplashOverlay(
            visible = showSplash,
            onDismiss = onDismissSplash
        )
    }
}
/**
 * Signed-in shell. It reads all state from the two view models, renders one screen at a time by
 * uiState.currentScreen, and layers the snackbar host and paywall sheet above it. Callbacks go
 * straight back to the view models.
 */
@Composable
fun MainAppContent(
    viewModel: InspectionViewModel,
    profileViewModel: ProfileViewModel,
    firebaseUser: FirebaseUser,
    onSignOut: () -> Unit
) {
    // Lifecycle-aware collection stops reading the flows while the lifecycle is below STARTED and
    // resumes with the latest values.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val profileState by profileViewModel.profileState.collectAsStateWithLifecycle()
    val isProfileSaving by profileViewModel.isSaving.collectAsStateWithLifecycle()
    val profileFeedback by profileViewModel.feedback.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    // Derived from the Firebase provider list and recomputed only when the uid or providerData
    // changes. For example, google.com plus phone gives LINKED, phone alone gives PHONE, and
    // anything else, including an empty list, gives GOOGLE.
    val fallbackProviderType = remember(firebaseUser.uid, firebaseUser.providerData) {
        when {
            firebaseUser.providerData.any { it.providerId == "google.com" } &&
                firebaseUser.providerData.any { it.providerId == "phone" } -> AuthProviderType.LINKED
            firebaseUser.providerData.any { it.providerId == "phone" } -> AuthProviderType.PHONE
            else -> AuthProviderType.GOOGLE
        }
    }

    // Keyed on the message text. Clearing it after showing sets the key back to null, so the same
    // text raised again later restarts the effect and shows a new toast.
    LaunchedEffect(uiState.toastMessage) {
        uiState.toastMessage?.let { message ->
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            viewModel.clearToast()
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // Each transition branch pairs an enter spec for the new screen with an exit spec for the
        // old one. Branches are tested top to bottom and the first match wins.
        AnimatedContent(
            targetState = uiState.currentScreen,
            label = "screenTransition",
            transitionSpec = {
                val slideTween = tween<IntOffset>(230, easing = FastOutSlowInEasing)
                val fadeInTween = tween<Float>(210, easing = FastOutSlowInEasing)
                val fadeOutTween = tween<Float>(170, easing = FastOutSlowInEasing)
                when {
                    // Gallery enters from the left and the viewfinder leaves to the right. On a
                    // 1080 px wide screen that is an entry from -360 px and an exit to 270 px,
                    // while fading.
                    initialState == AppScreen.VIEWFINDER && targetState == AppScreen.GALLERY ->
                        slideInHorizontally(
                            initialOffsetX = { fullWidth -> -fullWidth / 3 },
                            animationSpec = slideTween
                        ) + fadeIn(animationSpec = fadeInTween) togetherWith
                            slideOutHorizontally(
                                targetOffsetX = { fullWidth -> fullWidth / 4 },
                                animationSpec = slideTween
                            ) + fadeOut(animationSpec = fadeOutTween)

                    // Mirror of the viewfinder-to-gallery case: the viewfinder comes back from the
                    // right and the gallery leaves to the left.
                    initialState == AppScreen.GALLERY && targetState == AppScreen.VIEWFINDER ->
                        slideInHorizontally(
                            initialOffsetX = { fullWidth -> fullWidth / 3 },
                            animationSpec = slideTween
                        ) + fadeIn(animationSpec = fadeInTween) togetherWith
                            slideOutHorizontally(
                                targetOffsetX = { fullWidth -> -fullWidth / 4 },
                                animationSpec = slideTween
                            ) + fadeOut(animationSpec = fadeOutTween)

                    // Settings enters from the opposite side to the gallery, from the right.
                    initialState == AppScreen.VIEWFINDER && targetState == AppScreen.SETTINGS ->
                        slideInHorizontally(
                            initialOffsetX = { fullWidth -> fullWidth / 3 },
                            animationSpec = slideTween
                        ) + fadeIn(animationSpec = fadeInTween) togetherWith
                            slideOutHorizontally(
                                targetOffsetX = { fullWidth -> -fullWidth / 4 },
                                animationSpec = slideTween
                            ) + fadeOut(animationSpec = fadeOutTween)

                    // Mirror of viewfinder-to-settings.
                    initialState == AppScreen.SETTINGS && targetState == AppScreen.VIEWFINDER ->
                        slideInHorizontally(
                            initialOffsetX = { fullWidth -> -fullWidth / 3 },
                            animationSpec = slideTween
                        ) + fadeIn(animationSpec = fadeInTween) togetherWith
                            slideOutHorizontally(
                                targetOffsetX = { fullWidth -> fullWidth / 4 },
                                animationSpec = slideTween
                            ) + fadeOut(animationSpec = fadeOutTween)

                    // Editor and audit preview grow from 94% and rise from a twelfth of their
                    // height. Because this is tested before the initialState check below, moving
                    // from the editor to the preview, or back, takes this branch.
                    targetState == AppScreen.PHOTO_EDITOR || targetState == AppScreen.AUDIT_PREVIEW ->
                        scaleIn(
                            initialScale = 0.94f,
                            animationSpec = tween(220, easing = FastOutSlowInEasing)
                        ) + slideInVertically(
                            initialOffsetY = { fullHeight -> fullHeight / 12 },
                            animationSpec = slideTween
                        ) + fadeIn(animationSpec = fadeInTween) togetherWith
                            fadeOut(animationSpec = fadeOutTween)

                    // Leaving the editor or preview for a screen not matched above shrinks it to
                    // 94% and drops it by a fourteenth of its height while the next screen fades
                    // in.
                    initialState == AppScreen.PHOTO_EDITOR || initialState == AppScreen.AUDIT_PREVIEW ->
                        fadeIn(animationSpec = fadeInTween) togetherWith
                            scaleOut(
                                targetScale = 0.94f,
                                animationSpec = tween(180, easing = FastOutSlowInEasing)
                            ) + slideOutVertically(
                                targetOffsetY = { fullHeight -> fullHeight / 14 },
                                animationSpec = slideTween
                            ) + fadeOut(animationSpec = fadeOutTween)

                    else ->
                        fadeIn(animationSpec = fadeInTween) togetherWith
                            // Any other pair, such as gallery to settings, only cross-fades.
                            fadeOut(animationSpec = fadeOutTween)
                }
            }
        ) { targetScreen ->
            when (targetScreen) {
                AppScreen.VIEWFINDER -> {
                    CameraViewfinderScreen(
                        viewModel = viewModel
                    )
                }
                AppScreen.AUDIT_PREVIEW -> {
                    AuditReportScreen(
                        viewModel = viewModel,
                        state = uiState
                    )
                }
                AppScreen.GALLERY -> {
                    InspectionGalleryScreen(
                        viewModel = viewModel,
                        uiState = uiState
                    )
                }
                AppScreen.PHOTO_EDITOR -> {
                    PhotoEditorScreen(
                        viewModel = viewModel,
                        uiState = uiState
                    )
                }
                AppScreen.SETTINGS -> {
                    // Profile state comes from Firestore, and the Firebase user's fields are
                    // passed as fallbacks. Null name, email, phone or photo URL become empty
                    // strings.
                    SettingsScreen(
                        viewModel = viewModel,
                        uiState = uiState,
                        profileState = profileState,
                        fallbackDisplayName = firebaseUser.displayName.orEmpty(),
                        fallbackEmail = firebaseUser.email.orEmpty(),
                        fallbackPhone = firebaseUser.phoneNumber.orEmpty(),
                        fallbackPhotoUrl = firebaseUser.photoUrl?.toString().orEmpty(),
                        fallbackProvider = fallbackProviderType,
                        isSavingProfile = isProfileSaving,
                        profileFeedback = profileFeedback,
                        onSaveProfile = { displayName, phoneNumber, companyName ->
                            profileViewModel.saveProfile(displayName, phoneNumber, companyName)
                        },
                        onClearProfileFeedback = profileViewModel::clearFeedback,
                        onSignOut = onSignOut
                    )
                }
            }
        }

        // Drawn after the animated content so snackbars appear above every screen, at the bottom
        // centre.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter)
        )

        // The paywall slides up from a fifth of its own height when showPaywallSheet turns true
        // and slides back down on dismiss, above the current screen.
        AnimatedVisibility(
            visible = uiState.showPaywallSheet,
            enter = slideInVertically(
                initialOffsetY = { fullHeight -> fullHeight / 5 },
                animationSpec = tween(260, easing = FastOutSlowInEasing)
            ) + fadeIn(animationSpec = tween(220, easing = FastOutSlowInEasing)),
            exit = slideOutVertically(
                targetOffsetY = { fullHeight -> fullHeight / 5 },
                animationSpec = tween(210, easing = FastOutSlowInEasing)
            ) + fadeOut(animationSpec = tween(180, easing = FastOutSlowInEasing))
        ) {
            // Counts, progress and error text all come from uiState. Unlock, dismiss and error
            // actions call back into the inspection view model, which updates that state.
            PaywallBottomSheet(
                userEmail = firebaseUser.email.orEmpty(),
                freePhotos = uiState.freePhotosRemaining,
                freeVideos = uiState.freeVideosRemaining,
                isUnlocking = uiState.isVerifyingUnlock,
                errorMessage = uiState.paywallErrorMessage,
                onDismiss = viewModel::dismissPaywall,
                onDismissError = viewModel::clearPaywallError,
                onUnlockPro = { code, onSuccess ->
                    viewModel.verifyAndUnlockPro(code, onSuccess)
                },
                onFreshErrorAction = viewModel::showToast
            )
        }
    }
}
