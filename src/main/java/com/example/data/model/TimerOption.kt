/*
 * Timer presets pairing a label with a delay in seconds.
 */
package com.example.data.model

enum class TimerOption(val label: String, val seconds: Int) {
    OFF("Off", 0),
    SEC_3("3s", 3),
    SEC_5("5s", 5)
}
