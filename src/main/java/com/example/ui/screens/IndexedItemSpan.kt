/*
 * Adapts a span lambda that needs the item into the index-only form the grid calls, fetching each
 * item from items by index.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.example.data.db.InspectionEntity

/** span(index) 팩토리(사용자 span 람다를 포획). */
internal class IndexedItemSpan(
    private val span: (LazyGridItemSpanScope, Int, InspectionEntity) -> GridItemSpan,
    private val items: List<InspectionEntity>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws rather than falling back to a default span.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
