package com.example.data.model

/**
 * Colour filters offered by the photo editor. label is the chip text; the watermark engine maps
 * each constant to its colour matrix, ORIGINAL meaning no filter.
 */
enum class PhotoFilterPreset(val label: String) {
    ORIGINAL("Original"),
    VIVID("Vivid"),
    WARM("Warm"),
    COOL("Cool"),
    MONO("Mono"),
    CONTRAST("Contrast")
}
