/*
 * Builds the tap handler for one tile. In selection mode a tap flips the item's membership in the
 * selection and plays a haptic tick; otherwise it opens the item.
 */
package com.example.ui.screens

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.data.db.InspectionEntity

/** 타일 짧은 탭 람다(선택 토글 또는 항목 열기). */
internal class ItemClickAction(
    private val isSelectionMode: Boolean,
    private val haptic: HapticFeedback,
    private val isSelected: Boolean,
    private val selectedIds: Set<Long>,
    private val item: InspectionEntity,
    private val onUpdateSelection: (Set<Long>) -> Unit,
    private val onOpenItem: (InspectionEntity) -> Unit
) : () -> Unit {
    override fun invoke() {
        if (isSelectionMode) {
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            // The new set is built from selectedIds and isSelected as captured at construction.
            // For example, {1, 2} with item 2 selected yields {1}.
            onUpdateSelection(if (isSelected) selectedIds - item.id else selectedIds + item.id)
        } else {
            onOpenItem(item)
        }
    }
}
