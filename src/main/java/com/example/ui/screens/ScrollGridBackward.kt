/*
 * Scrolls the given lazy grid 18 pixels backward with one suspending scrollBy call.
 */
package com.example.ui.screens

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.grid.LazyGridState

private suspend fun scrollGridBackward(gridState: LazyGridState) {
    gridState.scrollBy(-18f)
}
