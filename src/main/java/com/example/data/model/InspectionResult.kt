/*
 * Holds one inspection outcome, with every field defaulted so an empty constructor call yields a
 * complete verified result. The timestamp default is evaluated at each construction, while copy()
 * keeps the original timestamp.
 */
package com.example.data.model

data class InspectionResult(
    val siteCategory: String = "Field Operations",
    val sceneDescription: String = "Exterior structure and surrounding terrain inspection with verified GPS coordinates.",
    val detectedItems: List<String> = listOf("Structure", "Surface", "Boundary"),
    val safetyOrDefectNotes: String = "No critical structural defects or safety hazards observed.",
    val verificationStatus: String = "Verified",
    val timestamp: Long = System.currentTimeMillis()
) {
    /**
     * The comparison ignores case, so "verified" also counts; any other status string is false.
     */
    val isVerified: Boolean get() = verificationStatus.equals("Verified", ignoreCase = true)
}
