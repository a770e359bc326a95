package com.example

import com.example.data.model.AppThemeMode
import com.example.data.model.CameraRotationOption
import com.example.ui.viewmodel.AppScreen

/**
 * The few UI-state fields the activity's root reads (orientation lock, theme, status-bar icons),
 * narrowed from the view model's state so other updates don't recompose the root.
 */
data class RootChromeState(
    val cameraRotation: CameraRotationOption = CameraRotationOption.AUTOMATIC,
    val appThemeMode: AppThemeMode = AppThemeMode.SYSTEM,
    val currentScreen: AppScreen = AppScreen.VIEWFINDER,
    val showPaywallSheet: Boolean = false
)
