/*
 * Lists the ten languages the app offers. Each has a language code, an English label, its name in
 * its own script and a short label, and fromCode turns a stored code back into an entry.
 */
package com.example.data.model

enum class AppLanguage(
    val code: String,
    val displayName: String,
    val nativeName: String,
    val shortName: String
) {
    /**
     * ENGLISH is also what fromCode returns when no entry matches.
     */
    ENGLISH(
        code = "en",
        displayName = "English (Default)",
        nativeName = "English",
        shortName = "English"
    ),
    MARATHI(
        code = "mr",
        displayName = "Marathi",
        nativeName = "मराठी",
        shortName = "Marathi"
    ),
    HINDI(
        code = "hi",
        displayName = "Hindi",
        nativeName = "हिन्दी",
        shortName = "Hindi"
    ),
    KANNADA(
        code = "kn",
        displayName = "Kannada",
        nativeName = "ಕನ್ನಡ",
        shortName = "Kannada"
    ),
    TAMIL(
        code = "ta",
        displayName = "Tamil",
        nativeName = "தமிழ்",
        shortName = "Tamil"
    ),
    GUJARATI(
        code = "gu",
        displayName = "Gujarati",
        nativeName = "ગુજરાતી",
        shortName = "Gujarati"
    ),
    BENGALI(
        code = "bn",
        displayName = "Bengali",
        nativeName = "বাংলা",
        shortName = "Bengali"
    ),
    TELUGU(
        code = "te",
        displayName = "Telugu",
        nativeName = "తెలుగు",
        shortName = "Telugu"
    ),
    MALAYALAM(
        code = "ml",
        displayName = "Malayalam",
        nativeName = "മലയാളം",
        shortName = "Malayalam"
    ),
    PUNJABI(
        code = "pa",
        displayName = "Punjabi",
        nativeName = "ਪੰਜਾਬੀ",
        shortName = "Punjabi"
    );

    companion object {
        /**
         * Matching is exact and case-sensitive: "ta" gives TAMIL, while "TA", an unknown code or
         * null all give ENGLISH.
         */
        fun fromCode(code: String?): AppLanguage {
            // Each code is unique, so the scan finds at most one match and declaration order only
            // matters for speed.
            return entries.firstOrNull { it.code == code } ?: ENGLISH
        }
    }
}
