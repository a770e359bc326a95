/*
 * Counts photos and videos taken on the free tier and keeps those counts in a private
 * SharedPreferences file. The check methods only read the counts, so a capture is counted only
 * when the matching increment is called, and the remaining-count getters derive from the same
 * stored values.
 */
package com.example.data.billing

import android.content.Context
import android.content.SharedPreferences

/**
 * Manages free trial quotas for the app.
 *
 * Trial usage is persisted locally.
 */
class TrialManager(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val lock = Any()

    /**
     * A negative stored value reads as 0, so the remaining count can never exceed the maximum.
     */
    val photosUsed: Int
        get() = prefs.getInt(KEY_PHOTOS_USED, 0).coerceAtLeast(0)

    val videosUsed: Int
        get() = prefs.getInt(KEY_VIDEOS_USED, 0).coerceAtLeast(0)

    val photosRemaining: Int
        get() = (MAX_FREE_PHOTOS - photosUsed).coerceAtLeast(0)

    val videosRemaining: Int
        get() = (MAX_FREE_VIDEOS - videosUsed).coerceAtLeast(0)

    fun canCapturePhoto(isProUnlocked: Boolean): Boolean {
        // Pro users skip the quota, and the stored counts are left unchanged.
        if (isProUnlocked) return true
        return photosUsed < MAX_FREE_PHOTOS
    }

    fun canRecordVideo(isProUnlocked: Boolean): Boolean {
        if (isProUnlocked) return true
        return videosUsed < MAX_FREE_VIDEOS
    }

    fun incrementPhotoUsed(): Int {
        synchronized(lock) {
            // Capped at the limit: with 9 used this writes 10, and later calls keep writing 10.
            // apply() updates the in-memory preferences at once, so the next read under the lock
            // sees the new count.
            val next = (photosUsed + 1).coerceAtMost(MAX_FREE_PHOTOS)
            prefs.edit().putInt(KEY_PHOTOS_USED, next).apply()
            return next
        }
    }

    fun incrementVideoUsed(): Int {
        synchronized(lock) {
            val next = (videosUsed + 1).coerceAtMost(MAX_FREE_VIDEOS)
            prefs.edit().putInt(KEY_VIDEOS_USED, next).apply()
            return next
        }
    }

    companion object {
        const val MAX_FREE_PHOTOS: Int = 10
        const val MAX_FREE_VIDEOS: Int = 1

        const val PREFS_NAME: String = "indigps_trial"
        const val KEY_PHOTOS_USED: String = "photos_used"
        const val KEY_VIDEOS_USED: String = "videos_used"
    }
}
