/*
 * Builds the long-press handler for one tile. In selection mode it toggles the item in the
 * captured selection; otherwise it passes the item to onLongPressItem.
 */
package com.example.ui.screens

import com.example.data.db.InspectionEntity

/** 타일 길게 누르기 람다(선택 모드에서는 선택 토글, 아니면 길게 누르기 콜백 호출). */
internal class ItemLongPressAction(
    private val isSelectionMode: Boolean,
    private val isSelected: Boolean,
    private val selectedIds: Set<Long>,
    private val item: InspectionEntity,
    private val onUpdateSelection: (Set<Long>) -> Unit,
    private val onLongPressItem: (InspectionEntity) -> Unit
) : () -> Unit {
    override fun invoke() {
        if (isSelectionMode) {
            // Unlike the tap handler, this toggle plays no haptic feedback.
            onUpdateSelection(if (isSelected) selectedIds - item.id else selectedIds + item.id)
        } else {
            onLongPressItem(item)
        }
    }
}
