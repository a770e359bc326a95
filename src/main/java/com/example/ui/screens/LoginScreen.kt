/*
 * The login screen keeps two remembered values, a busy flag and an error message, and changes them
 * only through the local runSignIn helper. Each button hands runSignIn its own suspend auth
 * action, and the helper brackets that action with the busy flag. While the flag is set, the
 * buttons are disabled and the Google button shows a spinner. The static text blocks come from
 * LoginScreenSingletons, and LoginCapabilityPill draws one tile of the capability row.
 */
package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.data.auth.AuthActionResult
import com.example.data.auth.AuthManager
import com.example.ui.theme.CyberDarkBg
import com.example.ui.theme.GlassBorderSubtle
import com.example.ui.theme.GlassChipBg
import com.example.ui.theme.ProBlue
import com.example.ui.theme.ProBlueBright
import com.example.ui.theme.StatusDanger
import com.example.ui.theme.TextDarkGray
import com.example.ui.theme.TextGray
import com.example.ui.theme.TextWhite
import com.example.ui.theme.robotoMonoFamily
import com.example.ui.theme.spaceGroteskFamily
import kotlinx.coroutines.launch

/**
 * The first screen when nobody is signed in: the hero art and pitch, "Continue with Google"
 * ([AuthManager.signInWithGoogle]) and a guest entry ([AuthManager.signInAsGuest], then
 * [onSkipAsGuest]). A failed sign-in shows its message under the buttons; a cancelled one shows
 * nothing. On success the auth state changes and the root gate opens the main app.
 */
@Composable
fun LoginScreen(
    onSkipAsGuest: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The context is read here, in composable scope, because a composition local cannot be read
    // inside the click lambda that later passes it to signInWithGoogle.
    val context = LocalContext.current
    // Coroutines from this scope are cancelled when the screen leaves composition, so a pending
    // sign-in does not outlive the screen.
    val scope = rememberCoroutineScope()
    // Plain remember does not survive the composition being recreated, for example on rotation, so
    // both values then start again at false and null.
    var isSigningIn by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Both entries run one at a time and report an Error the same way.
    fun runSignIn(action: suspend () -> AuthActionResult) {
        scope.launch {
            isSigningIn = true
            // Clearing the message first means an error from an earlier attempt disappears as soon
            // as a retry starts.
            errorMessage = null
            val result = action()
            // Only an Error writes a message; any other result leaves the null set just above, so
            // a success or a cancel shows nothing.
            if (result is AuthActionResult.Error) errorMessage = result.message
            // This runs only after action() returns, and it re-enables both buttons.
            isSigningIn = false
        }
    }

    // Background comes before the insets padding, so the dark fill also covers the area behind the
    // system bars. The inner padding comes after verticalScroll, so it is part of the scrolled
    // content.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(CyberDarkBg)
            .windowInsetsPadding(WindowInsets.systemBars)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Crop fills the fixed 112dp height and cuts off the overflow. The clip after the size
        // rounds the corners of that cropped box.
        Image(
            painter = painterResource(R.drawable.img_login_hero),
            contentDescription = stringResource(R.string.login_headline),
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxWidth()
                .height(112.dp)
                .clip(RoundedCornerShape(20.dp))
        )
        LoginScreenSingletons.precisionGpsCameraTag()
        LoginScreenSingletons.headline()
        LoginScreenSingletons.subtitle()
        LoginScreenSingletons.capabilityPills()

        // runSignIn itself does not stop a second launch; disabling both buttons while isSigningIn
        // is true is what keeps sign-ins to one at a time.
        Button(
            onClick = { runSignIn { AuthManager.signInWithGoogle(context) } },
            enabled = !isSigningIn,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ProBlue, contentColor = TextWhite),
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
        ) {
            // The spinner takes the label's place inside the fixed 52dp button, so the layout does
            // not shift while signing in.
            if (isSigningIn) {
                CircularProgressIndicator(color = TextWhite, strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
            } else {
                Text(
                    stringResource(R.string.login_google_cta), fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold, fontFamily = spaceGroteskFamily
                )
            }
        }
        TextButton(
            onClick = {
                runSignIn {
                    // onSkipAsGuest is called inside the coroutine before signInAsGuest starts,
                    // and an Error from the guest sign-in is still shown through errorMessage.
                    onSkipAsGuest()
                    AuthManager.signInAsGuest()
                }
            },
            enabled = !isSigningIn,
            modifier = Modifier.align(Alignment.CenterHorizontally)
        ) {
            // The label dims while a sign-in runs.
            Text(
                "Continue as Guest", color = if (isSigningIn) TextDarkGray else TextGray,
                fontSize = 14.sp, fontFamily = spaceGroteskFamily
            )
        }
        // The error text exists only while the message is non-null, and it sits between the
        // buttons and the privacy note.
        errorMessage?.let {
            Text(it, color = StatusDanger, fontSize = 13.sp, fontFamily = spaceGroteskFamily, lineHeight = 18.sp)
        }
        Text(
            stringResource(R.string.login_privacy_note), color = TextGray, fontSize = 12.sp,
            fontFamily = spaceGroteskFamily, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()
        )
    }
}

/** One capability of the app, an icon over a short label, in the login screen's row of three. */
@Composable
fun LoginCapabilityPill(
    icon: ImageVector,
    text: String,
    modifier: Modifier = Modifier
) {
    // Clip comes before background so the fill gets the rounded corners. The border uses the same
    // 14dp shape, and the padding is applied last so the content sits inside the border.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(GlassChipBg)
            .border(1.dp, GlassBorderSubtle, RoundedCornerShape(14.dp))
            .padding(horizontal = 8.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Icon(icon, contentDescription = null, tint = ProBlueBright, modifier = Modifier.size(20.dp))
        Text(
            text, color = TextWhite, fontSize = 11.sp, fontFamily = robotoMonoFamily,
            fontWeight = FontWeight.Medium, textAlign = TextAlign.Center
        )
    }
}
