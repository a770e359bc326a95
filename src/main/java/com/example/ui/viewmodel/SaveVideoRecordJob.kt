package com.example.ui.viewmodel

import java.io.File

/**
 * Job to save video record to the gallery and update database.
 */
internal class SaveVideoRecordJob(
    private val viewModel: InspectionViewModel,
    private val localVideoFile: File,
    private val displayName: String,
    private val insertedId: Long
) {
    suspend fun run() {
        // A null URI means the export failed; the row then keeps its current gallery URI.
        val videoUri = viewModel.watermarkEngine.exportVideoFileToGallery(localVideoFile, displayName)
        if (videoUri != null) {
            viewModel.database.inspectionDao().updateGalleryUri(insertedId, videoUri.toString())
        }
    }
}
