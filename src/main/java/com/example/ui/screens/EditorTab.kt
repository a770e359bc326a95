package com.example.ui.screens

/**
 * Declaration order fixes each tab's ordinal, so reordering changes ordinals.
 */
private enum class EditorTab {
  TRANSFORM,
  FILTERS,
  TEXT,
}
