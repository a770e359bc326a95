/*
 * Theme choices with long and short labels; fromName restores one from its stored enum name,
 * falling back to SYSTEM.
 */
package com.example.data.model

enum class AppThemeMode(val label: String, val shortLabel: String) {
    SYSTEM("System Default", "System"),
    LIGHT("Light Mode", "Light"),
    DARK("Dark Mode", "Dark");

    companion object {
        fun fromName(name: String?): AppThemeMode {
            return entries.find { it.name == name } ?: SYSTEM
        }
    }
}
