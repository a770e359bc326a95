/*
 * Picks what a map thumbnail shows. A usable satellite bitmap is drawn cropped to fill the space.
 * Otherwise a sketch of two circles and two crossing lines is drawn on a Canvas. The lambda takes
 * a nullable Bitmap, so callers can pass null while no image is available.
 */
package com.example.ui.components

import android.graphics.Bitmap

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

internal object TacticalHudOverlaySingletons {
        internal val mapThumbnailContent: @Composable (Bitmap?) -> Unit = { bmp ->
                when {
                        // A recycled Bitmap has freed its pixels and can no longer be drawn, so it
                        // is treated like null and falls through to the sketch.
                        bmp != null && !bmp.isRecycled -> {
                                // Keyed on the Bitmap instance, so the wrapper is rebuilt only
                                // when a different bitmap arrives, not on every recomposition.
                                val imageBmp = remember(bmp) {
                                        bmp.asImageBitmap()
                                }
                                // Crop scales the image to cover the whole area while keeping its
                                // aspect ratio, and cuts off whatever overflows.
                                Image(bitmap = imageBmp, contentDescription = "Satellite Map Thumbnail", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        }
                        else -> {
                                // Stand-in map sketch while no satellite bitmap is usable
                                Canvas(modifier = Modifier.fillMaxSize(), onDraw = {
                                        drawCircle(color = Color(0xFF2E4332), radius = size.minDimension * 0.28f, center = Offset(size.width * 0.28f, size.height * 0.35f))
                                        drawCircle(color = Color(0xFF364F38), radius = size.minDimension * 0.24f, center = Offset(size.width * 0.75f, size.height * 0.68f))
                                        drawLine(color = Color(0xCCFFFFFF), start = Offset(size.width * 0.1f, size.height * 0.12f), end = Offset(size.width * 0.9f, size.height * 0.88f), strokeWidth = 1.8f.dp.toPx())
                                        drawLine(color = Color(0xCCFFFFFF), start = Offset(size.width * 0.9f, size.height * 0.14f), end = Offset(size.width * 0.12f, size.height * 0.86f), strokeWidth = 1.8f.dp.toPx())
                                })
                        }
                }
        }
}
