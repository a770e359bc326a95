/*
 * Photo or video capture, each labelled by its upper-case name.
 */
package com.example.data.model

enum class CaptureMode(val label: String) {
    PHOTO("PHOTO"),
    VIDEO("VIDEO")
}
