/*
 * Lists the three editor tabs: transform, filters and text.
 */
package com.example.ui.screens

enum class EditorTab {
  TRANSFORM,
  FILTERS,
  TEXT,
}
