package com.example.ui.viewmodel

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import com.example.BuildConfig
import com.example.data.model.AppLocalization
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Bodies of the settings screen's branding members: the company logo picked from a content URI
 * and kept at [InspectionViewModel.logoFile], the saved branding dropped on reset, and the
 * share-the-app intent.
 */

/** The long edge, in pixels, a picked logo is scaled down to; the stamp draws it far smaller. */
private const val LOGO_MAX_EDGE_PX = 256

internal suspend fun InspectionViewModel.storeCompanyLogo(uri: Uri) {
    val app = getApplication<android.app.Application>()
    val scaled = withContext(Dispatchers.IO) {
        runCatching {
            // The picked image is copied aside first, so decodeSourceBitmap reads it as a file.
            val picked = File(app.cacheDir, "picked_logo")
            app.contentResolver.openInputStream(uri)!!.use { input ->
                picked.outputStream().use { input.copyTo(it) }
            }
            val source = decodeSourceBitmap(picked)
            picked.delete()
            source?.let { bmp ->
                val ratio = LOGO_MAX_EDGE_PX.toFloat() / maxOf(bmp.width, bmp.height)
                val logo = if (ratio >= 1f) bmp else Bitmap.createScaledBitmap(
                    bmp, (bmp.width * ratio).toInt().coerceAtLeast(1),
                    (bmp.height * ratio).toInt().coerceAtLeast(1), true
                )
                logoFile.outputStream().use { logo.compress(Bitmap.CompressFormat.PNG, 100, it) }
                logo
            }
        }.getOrNull()
    }
    if (scaled != null) uploadCompanyLogoSuccess(scaled) else uploadCompanyLogoFailure()
}

/** Deletes the saved logo and, with [withLabel], the saved stamp label. */
internal suspend fun InspectionViewModel.deleteSavedBranding(withLabel: Boolean) {
    withContext(Dispatchers.IO) { logoFile.delete() }
    if (withLabel) settingsPrefs.edit().remove(InspectionViewModel.KEY_LABEL).apply()
}

/** A chooser for a plain-text send of the app's Play Store link, built from its application id. */
internal fun InspectionViewModel.appShareIntent(): Intent {
    val link = "https://play.google.com/store/apps/details?id=${BuildConfig.APPLICATION_ID}"
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
    return Intent.createChooser(send, AppLocalization.getUiStrings(_uiState.value.appLanguage).labelShareApp)
}
