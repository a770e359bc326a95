package com.example.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.example.R

/**
 * Font families of the app. There is no Orbitron font in the resources, so cyberOrbitronFamily
 * (the countdown digits) uses Space Grotesk, the nearest one there is.
 */
val spaceGroteskFamily = FontFamily(Font(R.font.space_grotesk))
val robotoMonoFamily = FontFamily(Font(R.font.roboto_mono))
val cyberOrbitronFamily = spaceGroteskFamily
