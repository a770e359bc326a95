/*
 * Declares the queries against the inspections table. Reads return either a live newest-first list
 * or one row by id. Writes insert or replace whole entities, delete by entity or by ids, and
 * overwrite chosen columns of one row by id. Updates or deletes aimed at an absent id change no
 * rows.
 */
package com.example.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface InspectionDao {
    /**
     * The Flow emits again whenever the table changes. Rows with equal timestamps come back in no
     * defined order.
     */
    @Query("SELECT * FROM inspections ORDER BY timestamp DESC")
    fun getAllInspections(): Flow<List<InspectionEntity>>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM inspections WHERE id = :id LIMIT 1")
    suspend fun getInspectionById(id: Long): InspectionEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertInspection(entity: InspectionEntity): Long

    /**
     * Matches the row by primary key only, so the entity's other fields play no part.
     */
    @Delete
    suspend fun deleteInspection(entity: InspectionEntity)

    @Query("DELETE FROM inspections WHERE id = :id")
    suspend fun deleteById(id: Long)

    /**
     * An empty list deletes nothing.
     */
    @Query("DELETE FROM inspections WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)

    @Query("UPDATE inspections SET customText = :customText WHERE id = :id")
    suspend fun updateCustomText(id: Long, customText: String)

    /**
     * Writes into imagePath and leaves watermarkedPath untouched.
     */
    @Query("UPDATE inspections SET imagePath = :path WHERE id = :id")
    suspend fun updateThumbnailPath(id: Long, path: String)

    @Query("UPDATE inspections SET galleryUri = :galleryUri WHERE id = :id")
    suspend fun updateGalleryUri(id: Long, galleryUri: String)

    /**
     * All five columns are overwritten together, so the caller must pass the current values of any
     * columns it wants kept.
     */
    @Query("UPDATE inspections SET siteCategory = :siteCategory, sceneDescription = :sceneDescription, detectedItemsRaw = :detectedItemsRaw, safetyNotes = :safetyNotes, verificationStatus = :verificationStatus WHERE id = :id")
    suspend fun updateAiMetadata(
        id: Long,
        siteCategory: String,
        sceneDescription: String,
        detectedItemsRaw: String,
        safetyNotes: String,
        verificationStatus: String
    )
}
