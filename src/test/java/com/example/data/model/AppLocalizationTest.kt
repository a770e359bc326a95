package com.example.data.model

import org.junit.Assert.assertEquals
import org.junit.Test

/** AppLocalization hands each language its own stamp and settings strings. */
class AppLocalizationTest {

    @Test
    fun eachLanguageGetsItsOwnStampAndSettingsStrings() {
        val titles = AppLanguage.entries.map { language ->
            val stamp = AppLocalization.getStampStrings(language)
            val expectedTag = if (language == AppLanguage.ENGLISH) "en-US" else "${language.code}-IN"
            assertEquals(expectedTag, stamp.dateTimeLocale.toLanguageTag())
            // A default label follows the stamp language; a custom one is put after its prefix.
            assertEquals(stamp.defaultCameraLabel, AppLocalization.resolveDisplayLabel(" ", language))
            assertEquals(stamp.defaultWatermarkStamp, AppLocalization.resolveDefaultWatermarkNote("indiGPS", language))
            assertEquals("${stamp.capturedByPrefix} Site A", AppLocalization.resolveDefaultWatermarkNote("  Site A ", language))
            AppLocalization.getUiStrings(language).settingsTitle
        }
        assertEquals(AppLanguage.entries.size, titles.toSet().size)
        assertEquals("Settings", titles[AppLanguage.ENGLISH.ordinal])
        assertEquals("Lat", AppLocalization.getStampStrings(AppLanguage.ENGLISH).latPrefix)
    }
}
