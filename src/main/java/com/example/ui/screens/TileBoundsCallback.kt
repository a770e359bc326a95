package com.example.ui.screens

import androidx.compose.ui.geometry.Rect
import com.example.data.db.InspectionEntity

/** 드래그 선택용 타일 화면 bounds 기록 람다. */
internal class TileBoundsCallback(
    private val tileBoundsMap: HashMap<Long, Rect>,
    private val item: InspectionEntity
) : (Rect) -> Unit {
    override fun invoke(rect: Rect) {
        // A new rect for the same id replaces the old one, and entries are never removed here.
        tileBoundsMap[item.id] = rect
    }
}
