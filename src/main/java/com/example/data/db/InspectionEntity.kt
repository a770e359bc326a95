package com.example.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per capture in inspections. Leaving id at 0 lets Room assign the key on insert,
 * and the fixed table name survives renaming this class.
 */
@Entity(tableName = "inspections")
data class InspectionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val mediaType: String = "PHOTO",
    val imagePath: String, // Original capture storage path
    val watermarkedPath: String, // Watermarked copy of the capture
    val galleryUri: String = "",
    val durationSeconds: Int = 0, // Recorded length in seconds
    val customText: String = "", // User annotation text
    val timestamp: Long, // Capture time
    val latitude: Double,
    val longitude: Double,
    val altitudeMeters: Double,
    val accuracyMeters: Float,
    val bearingDegrees: Float,
    val cardinalDirection: String,
    val address: String,
    val siteCategory: String,
    val sceneDescription: String,
    val detectedItemsRaw: String,
    val safetyNotes: String,
    val verificationStatus: String
)
