/*
 * Sign-in methods, each with the string that is stored for it and a display label; fromWireValue
 * maps any unknown or null string to GOOGLE.
 */
package com.example.data.model

enum class AuthProviderType(val wireValue: String, val displayLabel: String) {
    GOOGLE("google", "Google"),
    PHONE("phone", "Mobile OTP"),
    LINKED("linked", "Google & Mobile");

    companion object {
        fun fromWireValue(raw: String?): AuthProviderType =
            entries.firstOrNull { it.wireValue == raw } ?: GOOGLE
    }
}
