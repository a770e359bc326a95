/*
 * Adapts a key lambda taking index and item to index alone by looking the item up in items.
 */
package com.example.ui.screens

import com.example.data.db.InspectionEntity

/** key(index) 팩토리(항목별 key 람다를 인덱스로 감싼다). */
internal class IndexedItemKey(
    private val key: (Int, InspectionEntity) -> Any,
    private val items: List<InspectionEntity>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
