package com.example.ui.viewmodel

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File

/**
 * Decodes a saved inspection image from disk.
 */
internal fun decodeHistoricalBitmap(file: File): Bitmap? = BitmapFactory.decodeFile(file.absolutePath)
