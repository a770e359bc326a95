/*
 * Loads the inspection's watermarked photo, has the view model's watermark engine rotate, flip,
 * filter and overlay text on it, then saves the result to internal storage and to the phone
 * gallery. A copy of the source record pointing at the new file is inserted, and the UI moves to
 * the gallery screen. Any exception is logged and shown as a failure toast.
 */
package com.example.ui.viewmodel

import android.graphics.BitmapFactory
import android.util.Log
import com.example.data.db.InspectionEntity
import com.example.data.model.PhotoFilterPreset
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Job to render and save edited photos.
 */
internal class SaveEditedPhotoJob(
    private val entity: InspectionEntity,
    private val viewModel: InspectionViewModel,
    private val rotationDegrees: Int,
    private val flipHorizontal: Boolean,
    private val filter: PhotoFilterPreset,
    private val overlayText: String,
    private val overlayTextColor: Int,
    private val overlayTextPositionIndex: Int,
    private val overlayTextScale: Float
) {
    suspend fun run() {
        try {
            val localImgFile = File(entity.watermarkedPath)
            // decodeFile returns null for a missing or unreadable file, so the elvis branch shows
            // a toast and leaves run before anything is written.
            val photoBitmap = withContext(Dispatchers.IO) {
                BitmapFactory.decodeFile(localImgFile.absolutePath)
            } ?: run {
                viewModel.showToast("Could not load original photo")
                return
            }
            // The non-null assertion turns a null render into a NullPointerException, which the
            // catch below reports as a save failure.
            val editedBitmap = viewModel.watermarkEngine.renderEditedPhoto(
                source = photoBitmap,
                rotationDegrees = rotationDegrees,
                flipHorizontal = flipHorizontal,
                filter = filter,
                overlayText = overlayText,
                overlayTextColor = overlayTextColor,
                overlayTextPositionIndex = overlayTextPositionIndex,
                overlayTextScale = overlayTextScale
            )!!

            // Save edited photo as a brand new file in app directory
            val newFileName = "edited_${System.currentTimeMillis()}.jpg"
            // The millisecond timestamp in the name gives each save its own file unless two saves
            // land in the same millisecond.
            val editedFile = viewModel.watermarkEngine.saveBitmapToInternalStorage(editedBitmap, newFileName)

            // Export to Phone Gallery
            val galleryUri = viewModel.watermarkEngine.exportBitmapToGallery(editedBitmap, "GPS_EDIT")

            // Save as a new database record
            val newEntity = entity.copy(
                id = 0,
                watermarkedPath = editedFile.absolutePath,
                imagePath = editedFile.absolutePath,
                galleryUri = galleryUri?.toString() ?: "",
                customText = overlayText.ifBlank { entity.customText },
                timestamp = System.currentTimeMillis()
            )
            // Because the copy sets id to 0, the source row is kept and a second row is added; a
            // null gallery URI is stored as an empty string.
            viewModel.database.inspectionDao().insertInspection(newEntity)

            // The success toast goes into the same state update that switches to the gallery and
            // closes the detail view.
            viewModel._uiState.value = viewModel._uiState.value.copy(
                currentScreen = AppScreen.GALLERY,
                isGalleryDetailOpen = false,
                toastMessage = "Edited image saved to Phone Gallery"
            )
        } catch (e: Exception) {
            Log.e(viewModel.tag, "Failed to save edited photo: ${e.message}", e)
            viewModel.showToast("Failed to save edited photo")
        }
    }
}
