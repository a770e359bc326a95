package com.example

import com.example.AppDriver.PHONE
import com.example.standin.ShadowCredentialManagerService
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): starts the app as a phone does — MainActivity with its real
 * classes, the stand-ins from stubs/ and the sign-in stand-in — lets the splash finish, prints the
 * texts on screen and writes target/start-screen.png. With nobody signed in it ends on the sign-in
 * screen (checked); with -Dstart.signIn=true it first signs in with Google through the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = PHONE)
class StartApp {
    /** A fresh start, as a phone's new process has (other tests may have run in this JVM). */
    @Before
    fun freshProcess() {
        Firebase.auth.signOut()
        ShadowCredentialManagerService.reset()
    }

    @Test
    fun start() {
        val signIn = System.getProperty("start.signIn").toBoolean()
        val activity = AppDriver.launch().get()
        if (signIn) AppDriver.click(activity, "Continue with Google")
        val texts = AppDriver.texts(activity)
        println("Signed in: ${Firebase.auth.currentUser?.email ?: "nobody"} (stand-in account ${ShadowCredentialManagerService.STAND_IN_ACCOUNT.id})")
        println("On screen:\n" + texts.joinToString("\n") { "  $it" })
        AppDriver.savePng(activity, File("target/start-screen.png"))
        println("Window drawn to target/start-screen.png")
        assertEquals(!signIn, "Continue with Google" in texts)
    }
}
