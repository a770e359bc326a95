package com.example.data.watermark

import android.content.ContentValues
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream

/**
 * Background bodies of [WatermarkEngine]'s compress and gallery-export calls: JPEG encoding and
 * publishing photos and videos to the device gallery through MediaStore.
 */
internal fun compressToJpegBytesInBackground(bitmap: Bitmap, jpegQuality: Int): ByteArray {
    val out = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality.coerceIn(50, 100), out)
    return out.toByteArray()
}

internal fun exportJpegBytesToGalleryInBackground(title: String, engine: WatermarkEngine, jpegBytes: ByteArray): Uri? =
    insertIntoGallery(engine, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "$title.jpg", "image/jpeg",
        Environment.DIRECTORY_PICTURES) { it.write(jpegBytes) }

internal fun exportBitmapToGalleryInBackground(title: String, engine: WatermarkEngine, bitmap: Bitmap, jpegQuality: Int): Uri? =
    insertIntoGallery(engine, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "$title.jpg", "image/jpeg",
        Environment.DIRECTORY_PICTURES) { bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality.coerceIn(50, 100), it) }

internal fun exportVideoFileToGalleryInBackground(localVideoFile: File, engine: WatermarkEngine, displayName: String): Uri? =
    insertIntoGallery(engine, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, displayName, "video/mp4",
        Environment.DIRECTORY_MOVIES) { out -> localVideoFile.inputStream().use { it.copyTo(out) } }

/** The app's folder in Pictures and Movies, as the help text and the saved rows name it. */
private const val GALLERY_FOLDER = "GPSMapCamera"

/**
 * Inserts a pending MediaStore row in the app's folder of [directory], writes the content and
 * publishes it; returns null (and removes the row) when anything fails.
 */
private fun insertIntoGallery(
    engine: WatermarkEngine,
    collection: Uri,
    displayName: String,
    mimeType: String,
    directory: String,
    write: (OutputStream) -> Unit
): Uri? {
    val resolver = engine.context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
        put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        put(MediaStore.MediaColumns.RELATIVE_PATH, "$directory/$GALLERY_FOLDER")
        put(MediaStore.MediaColumns.IS_PENDING, 1)
    }
    val uri = runCatching { resolver.insert(collection, values) }.getOrNull() ?: return null
    return try {
        resolver.openOutputStream(uri)?.use(write) ?: error("no output stream for $uri")
        resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        uri
    } catch (e: Exception) {
        runCatching { resolver.delete(uri, null, null) }
        null
    }
}
