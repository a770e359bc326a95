package com.example.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Precision
import com.example.data.db.InspectionEntity
import com.example.ui.components.bounceClick
import com.example.ui.theme.robotoMonoFamily
import com.example.ui.viewmodel.InspectionViewModel
import java.io.File

// Part of CameraViewfinderScreen: the content of the gallery button, showing the
// optimistic thumbnail, the latest item's preview or a placeholder icon, plus the gallery count badge.
@Composable
fun GalleryButtonContent(
    viewModel: InspectionViewModel,
    optimisticThumb: Bitmap?,
    latestItem: InspectionEntity?,
    galleryCount: Int,
    context: Context
) {
    Box(
        modifier = Modifier
            .size(52.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFF141820))
            .border(1.2.dp, Color(0x52FFFFFF), RoundedCornerShape(14.dp))
            .bounceClick(scale = 0.9f) { viewModel.openQuickGallery() }
            .testTag("gallery_button"),
        contentAlignment = Alignment.Center
    ) {
        // The freshly captured bitmap wins over the stored item, but only while it is unrecycled,
        // because drawing a recycled Bitmap throws. Once it is recycled, the stored item's file
        // preview or the placeholder shows instead.
        if (optimisticThumb != null && !optimisticThumb.isRecycled) {
            // Keyed on the Bitmap instance, so the wrapper is rebuilt only when a different bitmap
            // arrives, not on every recomposition.
            val bitmap = remember(optimisticThumb) { optimisticThumb.asImageBitmap() }
            Image(
                bitmap = bitmap,
                contentDescription = "Quick Gallery",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else if (latestItem != null && latestItem.watermarkedPath.isNotBlank()) {
            // Small, low-cost preview request for the button thumbnail
            val request = remember(latestItem.watermarkedPath) {
                // Keyed only on the path, so the request is built once per file. It decodes to
                // about 144 px, which may be approximate because of INEXACT. RGB_565 uses 2 bytes
                // per pixel instead of 4, so a 144×144 decode is about 41 KB rather than 83 KB.
                ImageRequest.Builder(context)
                    .data(File(latestItem.watermarkedPath))
                    .size(144)
                    .precision(Precision.INEXACT)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .crossfade(100)
                    .build()
            }
            AsyncImage(
                model = request,
                contentDescription = "Quick Gallery",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // The play badge appears only for stored items. The optimistic thumbnail never shows
            // it, even for a video.
            if (latestItem.mediaType == "VIDEO") {
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(Color(0xAA000000)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = "Video",
                        modifier = Modifier.size(14.dp),
                        tint = Color.White
                    )
                }
            }
        } else {
            Icon(
                imageVector = Icons.Default.PhotoLibrary,
                contentDescription = "Open Quick Gallery",
                modifier = Modifier.size(22.dp),
                tint = Color.White
            )
        }

        // A count of zero or less hides the badge entirely.
        if (galleryCount > 0) {
            // The first padding offsets the badge from the button corner. The padding after the
            // background is the badge's inner spacing.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(4.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(0xD90A0D12))
                    .padding(horizontal = 5.dp, vertical = 1.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = galleryCount.toString(),
                    color = Color.White,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = robotoMonoFamily,
                    lineHeight = 10.sp
                )
            }
        }
    }
}
