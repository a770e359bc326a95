/*
 * Returns the mediaType of the item at an index as that grid slot's content type.
 */
package com.example.ui.screens

import com.example.data.db.InspectionEntity

/** contentType(index) 팩토리(미디어 타입별 재사용을 돕는다). */
internal class IndexedItemContentType(
    private val items: List<InspectionEntity>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].mediaType
}
