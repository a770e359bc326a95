package com.example.ui.screens

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Precision
import com.example.data.db.InspectionEntity
import com.example.ui.components.GalleryThemeTokens
import com.example.ui.components.formatGalleryDate
import com.example.ui.components.formatGalleryDuration
import com.example.ui.components.formatShortCoordinates
import com.example.ui.theme.robotoMonoFamily
import com.example.ui.theme.spaceGroteskFamily
import java.io.File

// One grid tile that shows a media thumbnail with selection, video, and location overlays.
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
private fun GallerySquareTile(
    entity: InspectionEntity,
    columnCount: Int,
    isSelectionMode: Boolean,
    isSelected: Boolean,
    sharedTransitionScope: SharedTransitionScope,
    animatedVisibilityScope: AnimatedVisibilityScope,
    onPositioned: (Rect) -> Unit,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Exact, case-sensitive match. Any other value is drawn as a still image without video badges.
    val isVideo = entity.mediaType == "VIDEO"
    
    // Decode size follows the tile size for the current column count
    val decodeSize = when (columnCount) {
        1 -> 900
        3 -> 380
        else -> 220
    }

    with(sharedTransitionScope) {
        // Shrinks the tile slightly while it is selected
        val tileScale by animateFloatAsState(
            targetValue = if (isSelected) 0.91f else 1.0f,
            animationSpec = spring(dampingRatio = 0.78f, stiffness = 1500f),
            label = "tile_select_scale"
        )

        // Shared-element transitions pair elements by this key, so the matching element on the
        // other side must build the same string from the same id. The modifier is applied only to
        // the image, so a tile with a blank path has no shared element.
        val tileSharedModifier = Modifier.sharedElement(
            state = rememberSharedContentState(key = "gallery_media_${entity.id}"),
            animatedVisibilityScope = animatedVisibilityScope
        )

        Box(
            modifier = modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .then(
                    if (isSelectionMode) {
                        // Bounds come from the outer box, which is never scaled, so the reported
                        // rect is always the full grid cell even while the inner content shrinks.
                        // They are reported only in selection mode.
                        Modifier.onGloballyPositioned { coords ->
                            onPositioned(coords.boundsInWindow())
                        }
                    } else Modifier
                )
                .background(GalleryThemeTokens.elevatedSurface)
                .combinedClickable(
                    onClick = onClick,
                    onLongClick = onLongClick
                )
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        scaleX = tileScale
                        scaleY = tileScale
                    }
                    .then(
                        if (isSelected) {
                            // Clipping only while selected rounds the corners of the shrunken
                            // tile. Unselected tiles keep square edges that meet their neighbours.
                            Modifier.clip(RoundedCornerShape(10.dp))
                        } else Modifier
                    )
            ) {
                // With a blank path only the surface background is drawn. Overlays and badges are
                // still applied.
                if (entity.watermarkedPath.isNotBlank()) {
                    // Keyed on path and decode size so a column-count change rebuilds the request
                    // at the new size. Any other recomposition reuses the same request.
                    val request = remember(entity.watermarkedPath, decodeSize) {
                        // RGB_565 stores 2 bytes per pixel and drops alpha. At 3 columns a 380×380
                        // decode takes about 289 KB instead of about 578 KB with ARGB_8888.
                        // INEXACT lets the decoder stop near the target size rather than
                        // resampling to it exactly.
                        ImageRequest.Builder(context)
                            .data(File(entity.watermarkedPath))
                            .size(decodeSize)
                            .precision(Precision.INEXACT)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .crossfade(100)
                            .build()
                    }
                    
                    AsyncImage(
                        model = request,
                        contentDescription = entity.address.takeIf { it.isNotBlank() } ?: "Captured GPS Media",
                        modifier = tileSharedModifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }

                // Tinted overlay with border on a selected tile
                if (isSelected) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(GalleryThemeTokens.iosBlue.copy(alpha = 0.24f))
                            .border(2.dp, GalleryThemeTokens.iosBlue, RoundedCornerShape(10.dp))
                    )
                }

                // Location and date caption, shown only in the single-column layout
                if (columnCount == 1) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .align(Alignment.BottomCenter)
                            .background(
                                Brush.verticalGradient(
                                    listOf(
                                        Color.Transparent,
                                        Color(0xCC050507)
                                    )
                                )
                            )
                            .padding(horizontal = 16.dp, vertical = 14.dp)
                    ) {
                        Column {
                            // The "Locating..." placeholder counts as no address, so the date is
                            // shown instead of a placeholder title.
                            val primaryTitle = entity.address.takeIf { it.isNotBlank() && it != "Locating..." } ?: formatGalleryDate(entity.timestamp)
                            Text(
                                text = primaryTitle,
                                color = Color.White,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = spaceGroteskFamily,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                            Spacer(modifier = Modifier.height(2.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(
                                    imageVector = Icons.Default.LocationOn,
                                    contentDescription = null,
                                    modifier = Modifier.size(13.dp),
                                    tint = GalleryThemeTokens.iosBlue
                                )
                                Spacer(modifier = Modifier.width(4.dp))
                                Text(
                                    text = formatShortCoordinates(entity.latitude, entity.longitude) + " · " + formatGalleryDate(entity.timestamp),
                                    color = GalleryThemeTokens.labelSecondary,
                                    fontSize = 11.sp,
                                    fontFamily = robotoMonoFamily,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1
                                )
                            }
                        }
                    }
                }

                // Video duration badge; the five-column grid shows only a play icon
                if (isVideo && columnCount != 5) {
                    Row(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(6.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xA6050507))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.PlayArrow,
                            contentDescription = null,
                            modifier = Modifier.size(11.dp),
                            tint = Color.White
                        )
                        Spacer(modifier = Modifier.width(2.dp))
                        Text(
                            text = formatGalleryDuration(entity.durationSeconds),
                            color = Color.White,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = robotoMonoFamily
                        )
                    }
                } else if (isVideo) {
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = "Video",
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(3.dp)
                            .size(14.dp),
                        tint = Color.White
                    )
                }

                // Selection circle in the bottom right corner while selection mode is on
                if (isSelectionMode) {
                    // Drawn after the video badge, so in the same bottom-right corner the circle
                    // sits on top of it.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(if (columnCount == 5) 4.dp else 7.dp)
                            .size(if (columnCount == 5) 18.dp else 23.dp)
                            .clip(CircleShape)
                            .background(
                                if (isSelected) GalleryThemeTokens.iosBlue else Color(0x66050507)
                            )
                            .border(1.5.dp, Color.White, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // An unselected circle shows only the translucent fill and white ring,
                        // with no check mark.
                        if (isSelected) {
                            Icon(
                                imageVector = Icons.Default.Check,
                                contentDescription = "Selected",
                                modifier = Modifier.size(if (columnCount == 5) 12.dp else 14.dp),
                                tint = Color.White
                            )
                        }
                    }
                }
            }
        }
    }
}
