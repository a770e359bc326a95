/*
 * Decodes the given file into a Bitmap through BitmapFactory, yielding null when decoding fails.
 */
package com.example.ui.viewmodel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

suspend fun InspectionViewModel.decodeSourceBitmap(sourceFile: File): Bitmap? =
        BitmapFactory.decodeFile(sourceFile.absolutePath)
