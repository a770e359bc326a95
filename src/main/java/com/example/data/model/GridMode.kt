/*
 * Grid overlay choices, from off to 3×3, 4×4 and Phi, with display labels.
 */
package com.example.data.model

enum class GridMode(val label: String) {
    OFF("Off"),
    GRID_3X3("3×3"),
    GRID_4X4("4×4"),
    PHI("Phi")
}
