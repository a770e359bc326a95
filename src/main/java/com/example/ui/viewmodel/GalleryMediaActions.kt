/*
 * The gallery's share and copy jobs: captures go out through the system share sheet as content
 * URIs, coordinates and reports onto the clipboard.
 */
package com.example.ui.viewmodel

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.example.data.db.InspectionEntity
import com.example.ui.components.formatShortCoordinates
import java.io.File

/** The FileProvider declared in the manifest; its folders are in res/xml/file_paths.xml. */
internal const val FILE_PROVIDER_AUTHORITY = "com.example.indigps.fileprovider"

/**
 * A URI another app may read for [entity]: its gallery (content) URI, else a FileProvider URI for
 * its file (a video's gallery URI is file:// until its export ends); null when the file is gone.
 */
internal fun InspectionViewModel.shareableUri(entity: InspectionEntity): Uri? {
    val galleryUri = Uri.parse(entity.galleryUri)
    if (galleryUri.scheme == ContentResolver.SCHEME_CONTENT) return galleryUri
    val path = if (galleryUri.scheme == ContentResolver.SCHEME_FILE) galleryUri.path else entity.watermarkedPath
    val file = File(path.orEmpty()).takeIf { it.isFile } ?: return null
    return FileProvider.getUriForFile(getApplication(), FILE_PROVIDER_AUTHORITY, file)
}

/** Opens the share sheet for [entities] (one send, or a multiple send); a toast when no file is left. */
internal fun InspectionViewModel.shareMedia(context: Context, entities: List<InspectionEntity>) {
    val shared = entities.mapNotNull { e -> shareableUri(e)?.let { e to it } }
    if (shared.isEmpty()) {
        showToast("Nothing to share: the file is missing")
        return
    }
    val uris = shared.map { it.second }
    val videos = shared.count { it.first.mediaType == "VIDEO" }
    val intent = if (uris.size == 1) {
        Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
    } else {
        Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
    }.apply {
        type = when (videos) { 0 -> "image/jpeg"; uris.size -> "video/mp4"; else -> "*/*" }
        // The clip carries every URI, so the read grant reaches the chosen app for all of them.
        clipData = ClipData.newRawUri(null, uris[0]).also { clip -> uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) } }
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    val chooser = Intent.createChooser(intent, "Share")
    if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(chooser)
}

/** Puts [text] on the clipboard under [label] and confirms it with [toast]. */
internal fun InspectionViewModel.copyToClipboard(context: Context, label: String, text: String, toast: String) {
    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(label, text))
    showToast(toast)
}

/** Copies the coordinates of [entities], one "lat°, lon°" line each, as the gallery shows them. */
internal fun InspectionViewModel.copyCoordinatesOf(context: Context, entities: List<InspectionEntity>) {
    if (entities.isEmpty()) return
    val text = entities.joinToString("\n") { formatShortCoordinates(it.latitude, it.longitude) }
    copyToClipboard(context, "GPS coordinates", text, if (entities.size == 1) "Coordinates copied" else "${entities.size} coordinates copied")
}
