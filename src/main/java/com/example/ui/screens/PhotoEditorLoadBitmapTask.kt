/*
 * Loads the photo at the entity's watermarked path and sets both the source and preview states to
 * it; if no file exists there, neither state is changed.
 */
package com.example.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import com.example.data.db.InspectionEntity
import java.io.File

/** Decodes the entity's watermarked photo into the editor's source and preview states. */
internal class PhotoEditorLoadBitmapTask(
    private val entity: InspectionEntity,
    private val sourceBitmap: MutableState<Bitmap?>,
    private val previewBitmap: MutableState<Bitmap?>
) {
    suspend operator fun invoke() {
        val file = File(entity.watermarkedPath)
        if (file.exists()) {
            // BitmapFactory.decodeFile returns null when the file cannot be decoded, so both
            // states can end up null even though the file exists.
            val bitmap = BitmapFactory.decodeFile(file.absolutePath)
            // Source and preview receive the same Bitmap instance, so the preview starts out
            // identical to the source.
            sourceBitmap.value = bitmap
            previewBitmap.value = bitmap
        }
    }
}
