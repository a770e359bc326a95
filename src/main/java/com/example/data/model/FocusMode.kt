/*
 * Focus modes, each with the short label AF or MF.
 */
package com.example.data.model

enum class FocusMode(val label: String) {
    AUTO("AF"),
    MANUAL("MF")
}
