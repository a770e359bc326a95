/*
 * Checks that MyApplicationTheme applies the forced DARK and LIGHT modes whatever the device's
 * night setting, and that SYSTEM follows that setting. isDark composes the theme in a Robolectric
 * activity, runs the composition and reports whether the background is dark. The two tests use the
 * default configuration and the "night" qualifier.
 */
package com.example.ui.theme

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.luminance
import com.example.data.model.AppThemeMode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** MyApplicationTheme picks the dark or light scheme from AppThemeMode and the device setting. */
@RunWith(RobolectricTestRunner::class)
class MyApplicationThemeTest {

    /** Composes the theme and reports whether its background reads as dark, as SettingsScreen judges it. */
    private fun isDark(mode: AppThemeMode): Boolean {
        var dark: Boolean? = null
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            MyApplicationTheme(appThemeMode = mode) {
                // Luminance runs from 0 for black to 1 for white, so any background darker than
                // mid-grey counts as dark.
                dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
            }
        }
        // setContent only schedules the composition, and idling the main looper runs it. If the
        // content never composed, dark stays null and checkNotNull fails the test.
        shadowOf(Looper.getMainLooper()).idle()
        return checkNotNull(dark)
    }

    @Test
    fun forcedModesWinAndSystemFollowsALightDevice() {
        assertEquals(true, isDark(AppThemeMode.DARK))
        assertEquals(false, isDark(AppThemeMode.LIGHT))
        // Without a qualifier the device is not in night mode, so SYSTEM gives the light scheme.
        assertEquals(false, isDark(AppThemeMode.SYSTEM))
    }

    @Test
    @Config(qualifiers = "night")
    fun systemFollowsADarkDeviceAndLightStaysLight() {
        // The "night" qualifier turns the device dark, and SYSTEM follows it.
        assertEquals(true, isDark(AppThemeMode.SYSTEM))
        assertEquals(false, isDark(AppThemeMode.LIGHT))
    }
}
