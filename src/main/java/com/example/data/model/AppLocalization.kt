/*
 * Maps each AppLanguage to fixed translated text: the wording drawn on photo stamps and watermarks
 * through getStampStrings, and the settings screen labels through getUiStrings. A user's camera
 * label is classified by isDefaultCameraLabel, which trims it and matches it against blank text,
 * the current and legacy English defaults, and each language's default label. resolveDisplayLabel
 * and resolveDefaultWatermarkNote build on that check: they either put in the stamp language's
 * default text or keep the trimmed custom label. Nothing is cached or shared between calls, since
 * each lookup builds a fresh strings object, so the functions can be called in any order.
 */
package com.example.data.model

import java.util.Locale

/**
 * Holds no mutable state; apart from its two private constants, every result is derived from the
 * arguments alone.
 */
object AppLocalization {

    /**
     * Current default camera label, used by the English stamp branch and matched
     * case-insensitively in isDefaultCameraLabel. The other stamp branches write the same text as
     * a literal instead of referring to this constant, so changing it alone leaves their labels
     * and watermark stamps as they are. Those old literals would then still count as defaults, but
     * only through the case-sensitive per-language loop.
     */
    private const val DEFAULT_ENGLISH_LABEL = "indiGPS"
    
    // Legacy English default label
    private const val LEGACY_DEFAULT_LABEL = "GPS Map Camera"

    /**
     * Retrieves localized strings for stamps and watermarks for a specific language.
     */
    fun getStampStrings(language: AppLanguage): LocalizedStampStrings {
        // The locale is chosen once, before the branch, so whichever branch runs passes the same
        // value into dateTimeLocale.
        val locale = if (language == AppLanguage.ENGLISH) {
            // English gets the US locale rather than a tag with the India region.
            Locale.US
        } else {
            // Every other language builds a tag from its code with the India region appended, e.g.
            // a code "xx" gives "xx-IN". The code is used as is, and Locale.forLanguageTag does
            // not throw on a malformed tag but ignores the ill-formed subtag and everything after
            // it.
            Locale.forLanguageTag("${language.code}-IN")
        }
        
        // An exhaustive when over the enum with no else branch, so adding an AppLanguage entry
        // fails compilation until a branch is written here, and again in getUiStrings. Each branch
        // passes all nine LocalizedStampStrings fields by name, so their order inside a branch
        // does not matter.
        return when (language) {
            // Each non-English branch hard-codes the same default label text that
            // DEFAULT_ENGLISH_LABEL holds and embeds it in its watermark stamp, so every language
            // shares one default label and only the surrounding stamp sentence is translated.
            AppLanguage.MARATHI -> LocalizedStampStrings(
                latPrefix = "अक्षांश",
                lonPrefix = "रेखांश",
                notePrefix = "नोंद",
                capturedByPrefix = "द्वारे कॅप्चर केले",
                defaultCameraLabel = "indiGPS",
                defaultWatermarkStamp = "indiGPS द्वारे कॅप्चर • भारत निर्मित 🇮🇳",
                scanningGpsMessage = "जीपीएस स्थान शोधत आहे...",
                waitingForFixMessage = "सॅटेलाइट सिग्नलची प्रतीक्षा...",
                dateTimeLocale = locale
            )
            // The Hindi branch reuses the Marathi latitude prefix text but has its own longitude
            // prefix; the branches are independent copies, so editing one never changes another.
            AppLanguage.HINDI -> LocalizedStampStrings(
                latPrefix = "अक्षांश",
                lonPrefix = "देशांतर",
                notePrefix = "नोट",
                capturedByPrefix = "द्वारा कैप्चर किया गया",
                defaultCameraLabel = "indiGPS",
                defaultWatermarkStamp = "indiGPS द्वारा कैप्चर • भारत में निर्मित 🇮🇳",
                scanningGpsMessage = "जीपीएस लोकेशन खोज रहा है...",
                waitingForFixMessage = "सैटेलाइट सिग्नल की प्रतीक्षा...",
                dateTimeLocale = locale
            )
            // Kannada, like every non-English branch, gets its dateTimeLocale from the
            // language-tag path above, not from Locale.US.
            AppLanguage.KANNADA -> LocalizedStampStrings(
                latPrefix = "ಅಕ್ಷಾಂಶ",
                lonPrefix = "ರೇಖಾಂಶ",
                notePrefix = "ಟಿಪ್ಪಣಿ",
                capturedByPrefix = "ಸೆರೆಹಿಡಿದವರು",
                defaultCameraLabel = "indiGPS",
                defaultWatermarkStamp = "indiGPS ಮೂಲಕ ಸೆರೆಹಿಡಿಯಲಾಗಿದೆ • ಭಾರತದಲ್ಲಿ ನಿರ್ಮಿತ 🇮🇳",
                scanningGpsMessage = "ಜಿಪಿಎಸ್ ಸ್ಥಳ ಪಡೆಯಲಾಗುತ್ತಿದೆ...",
                waitingForFixMessage = "ಉಪಗ್ರಹ ಸಿಗ್ನಲ್‌ಗಾಗಿ ಕಾಯಲಾಗುತ್ತಿದೆ...",
                dateTimeLocale = locale
            )
            // Here, as in every branch, resolveDefaultWatermarkNote always puts capturedByPrefix
            // before the custom label, joined by one space; a branch cannot move the label in
            // front of the prefix.
            AppLanguage.TAMIL -> LocalizedStampStrings(
                latPrefix = "அட்சரேகை",
                lonPrefix = "தீர்க்கரேகை",
                notePrefix = "குறிப்பு",
                capturedByPrefix = "படம் எடுத்தது",
                defaultCameraLabel = "indiGPS",
                defaultWatermarkStamp = "indiGPS மூலம் எடுக்கப்பட்டது • பாரதத்தில் உருவாக்கப்பட்டது 🇮🇳",
                scanningGpsMessage = "ஜிபிஎஸ் இடத்தை பெறுகிறது...",
                waitingForFixMessage = "செயற்கைக்கோள் சிக்னலுக்காக காத்திருக்கிறது...",
                dateTimeLocale = locale
            )
            AppLanguage.GUJARATI -> LocalizedStampStrings(
                latPrefix = "અક્ષાંશ",
                lonPrefix = "રેખાંશ",
                notePrefix = "નોંધ",
                capturedByPrefix = "દ્વારા કેપ્ચર",
                defaultCameraLabel = "indiGPS",
                defaultWatermarkStamp = "indiGPS દ્વારા કેપ્ચર • ભારતમાં નિર્મિત 🇮🇳",
                scanningGpsMessage = "જીપીએસ લોકેશન શોધી રહ્યું છે...",
                waitingForFixMessage = "સેટેલાઇટ સિગ્નલની રાહ જોવાઈ રહી છે...",
                dateTimeLocale = locale
            )
            AppLanguage.BENGALI -> LocalizedStampStrings(
                latPrefix = "অক্ষাংশ",
                lonPrefix = "দ্রাঘিমাংশ",
                notePrefix = "নোট",
                capturedByPrefix = "ক্যাপচার করেছেন",
                defaultCameraLabel = "indiGPS",
                defaultWatermarkStamp = "indiGPS দ্বারা ক্যাপচার • ভারতে নির্মিত 🇮🇳",
                scanningGpsMessage = "জিপিএস অবস্থান খুঁজছে...",
                waitingForFixMessage = "স্যাটেলাইট সিগন্যালের জন্য অপেক্ষা করছে...",
                dateTimeLocale = locale
            )
            AppLanguage.TELUGU -> LocalizedStampStrings(
                latPrefix = "అక్షాంశం",
                lonPrefix = "రేఖాంశం",
                notePrefix = "గమనిక",
                capturedByPrefix = "ద్వారా క్యాప్చర్",
                defaultCameraLabel = "indiGPS",
                defaultWatermarkStamp = "indiGPS ద్వారా క్యాప్చర్ • భారత్‌లో తయారైంది 🇮🇳",
                scanningGpsMessage = "జీపీఎస్ లొకేషన్ పొందుతోంది...",
                waitingForFixMessage = "శాటిలైట్ సిగ్నల్ కోసం వేచి ఉంది...",
                dateTimeLocale = locale
            )
            // The scanning and waiting messages are plain literals; no branch inserts any value
            // into them, so they need no formatting before display.
            AppLanguage.MALAYALAM -> LocalizedStampStrings(
                latPrefix = "അക്ഷാംശം",
                lonPrefix = "രേഖാംശം",
                notePrefix = "കുറിപ്പ്",
                capturedByPrefix = "പകർത്തിയത്",
                defaultCameraLabel = "indiGPS",
                defaultWatermarkStamp = "indiGPS വഴി പകർത്തിയത് • ഭാരതത്തിൽ നിർമ്മിച്ചത് 🇮🇳",
                scanningGpsMessage = "ജിപിഎസ് ലൊക്കേഷൻ തേടുന്നു...",
                waitingForFixMessage = "സാറ്റലൈറ്റ് സിഗ്നലിനായി കാത്തിരിക്കുന്നു...",
                dateTimeLocale = locale
            )
            AppLanguage.PUNJABI -> LocalizedStampStrings(
                latPrefix = "ਅਕਸ਼ਾਂਸ਼",
                lonPrefix = "ਦੇਸ਼ਾਂਤਰ",
                notePrefix = "ਨੋਟ",
                capturedByPrefix = "ਦੁਆਰਾ ਕੈਪਚਰ",
                defaultCameraLabel = "indiGPS",
                defaultWatermarkStamp = "indiGPS ਰਾਹੀਂ ਕੈਪਚਰ • ਭਾਰਤ ਵਿੱਚ ਬਣਿਆ 🇮🇳",
                scanningGpsMessage = "ਜੀਪੀਐਸ ਲੋਕੇਸ਼ਨ ਲੱਭ ਰਿਹਾ ਹੈ...",
                waitingForFixMessage = "ਸੈਟੇਲਾਈਟ ਸਿਗਨਲ ਦੀ ਉਡੀਕ...",
                dateTimeLocale = locale
            )
            // Only this branch derives its label and stamp from DEFAULT_ENGLISH_LABEL, the stamp
            // through a string template, so both follow the constant: the stamp is "Captured via
            // ", then the constant, then " • Made in Bharat 🇮🇳".
            AppLanguage.ENGLISH -> LocalizedStampStrings(
                latPrefix = "Lat",
                lonPrefix = "Long",
                notePrefix = "Note",
                capturedByPrefix = "Captured via",
                defaultCameraLabel = DEFAULT_ENGLISH_LABEL,
                defaultWatermarkStamp = "Captured via $DEFAULT_ENGLISH_LABEL • Made in Bharat 🇮🇳",
                scanningGpsMessage = "Acquiring GPS Location...",
                waitingForFixMessage = "Waiting for satellite fix...",
                dateTimeLocale = locale
            )
        }
    }

    /**
     * Check if the given custom label string is one of the application's known default (or legacy) camera labels.
     */
    fun isDefaultCameraLabel(label: String): Boolean {
        // Trimming first means "  X  " and "X" are judged alike, both by the checks here and by
        // the per-language comparison below.
        val cleanLabel = label.trim()
        // Blank text, including the empty string, counts as a default, as do the current and
        // legacy English labels in any letter case; e.g. " gps MAP camera " trims to "gps MAP
        // camera" and matches the legacy label ignoring case.
        if (cleanLabel.isBlank() || cleanLabel.equals(DEFAULT_ENGLISH_LABEL, ignoreCase = true) || 
            cleanLabel.equals(LEGACY_DEFAULT_LABEL, ignoreCase = true)) {
            // Returning early avoids building a stamp strings object for each language. The loop
            // that follows compares exactly, with case, against each language's default label; in
            // the table as written every such label equals DEFAULT_ENGLISH_LABEL, which the check
            // above already accepts in any case.
            return true
        }
        // Check against every language's default label
        return AppLanguage.entries.any { lang ->
            getStampStrings(lang).defaultCameraLabel == cleanLabel
        }
    }

    /**
     * Resolves what the label should be displayed as based on the active stamp language.
     */
    fun resolveDisplayLabel(customLabel: String, stampLanguage: AppLanguage): String {
        // Trimmed here so a custom label comes back without surrounding whitespace;
        // isDefaultCameraLabel trims again, which leaves the text unchanged.
        val cleanLabel = customLabel.trim()
        // Any recognised default, whether blank or any casing of the current or legacy English
        // label, is replaced by the stamp language's own default label; e.g. "GPS MAP CAMERA" with
        // HINDI gives the Hindi branch's default label.
        return if (isDefaultCameraLabel(cleanLabel)) {
            // In the table as written this is the same text for every stamp language, since each
            // stamp branch sets the same default label.
            getStampStrings(stampLanguage).defaultCameraLabel
        } else {
            // A custom label is kept as typed apart from trimming and is never translated.
            cleanLabel
        }
    }

    /**
     * Resolves the default watermark note for the given label and stamp language.
     */
    fun resolveDefaultWatermarkNote(customLabel: String, stampLanguage: AppLanguage): String {
        // Fetched before the check because both outcomes take text from the chosen stamp language.
        val strings = getStampStrings(stampLanguage)
        // Trimmed once so the custom-label note below carries no leading or trailing spaces.
        val cleanLabel = customLabel.trim()
        // A default or blank label yields the stamp language's full ready-made stamp; otherwise
        // the note is capturedByPrefix, one space, then the trimmed label. E.g. "  Site 7 " with
        // ENGLISH gives "Captured via Site 7", while a blank label with ENGLISH gives the whole
        // English stamp sentence.
        return if (isDefaultCameraLabel(cleanLabel)) {
            strings.defaultWatermarkStamp
        } else {
            "${strings.capturedByPrefix} $cleanLabel"
        }
    }

    /**
     * Returns the translated settings UI strings for the given [AppLanguage].
     */
    fun getUiStrings(language: AppLanguage): LocalizedUiStrings {
        // Follows the same exhaustive-when rule as getStampStrings, so a new AppLanguage entry
        // needs a branch here as well. No locale is built, and each branch passes all 21
        // LocalizedUiStrings fields by name. The branch order differs from getStampStrings and has
        // no effect, because each enum constant matches exactly one branch.
        return when (language) {
            // English text is written inline with no shared constants, so the share label repeats
            // the default label text instead of following DEFAULT_ENGLISH_LABEL.
            // labelSettingsSaved holds the wording of a save action, "Save", not a confirmation
            // that settings were saved.
            AppLanguage.ENGLISH -> LocalizedUiStrings(
                settingsTitle = "Settings",
                settingsSubtitle = "A camera that feels like yours.",
                categoryGeneral = "GENERAL",
                labelLanguage = "Language",
                labelStampLanguage = "Image Stamp Language",
                labelAppTheme = "Appearance",
                categoryCamera = "CAMERA",
                labelPhotoQuality = "Photo quality",
                labelVideoQuality = "Video quality",
                labelVolumeKeyAction = "Volume Button Action",
                labelScreenTapAction = "Screen Tap Action",
                categoryStampWatermark = "STAMP & WATERMARK",
                labelCameraRotation = "Camera Rotation",
                labelWatermarkSettings = "Watermark (Camera Label & Logo)",
                categoryHelpSupport = "Help & support",
                labelHowToUse = "How to use",
                labelFaq = "FAQ",
                labelShareApp = "Share indiGPS",
                labelPrivacyLegal = "Privacy & legal",
                labelAppVersion = "Version",
                labelSettingsSaved = "Save"
            )
            // Every string in these branches is a plain literal with no placeholders, so it needs
            // no formatting before display. Some mix in Latin-script words, such as "(FAQ)" after
            // the translated FAQ label.
            AppLanguage.MARATHI -> LocalizedUiStrings(
                settingsTitle = "सेटिंग्ज",
                settingsSubtitle = "सामान्य, कॅमेरा, स्टॅम्प आणि सदस्यता",
                categoryGeneral = "सामान्य सेटिंग्ज",
                labelLanguage = "अॅप भाषा",
                labelStampLanguage = "इमेज स्टॅम्प भाषा",
                labelAppTheme = "अॅप थीम",
                categoryCamera = "कॅमेरा सेटिंग्ज",
                labelPhotoQuality = "फोटो गुणवत्ता",
                labelVideoQuality = "व्हिडिओ गुणवत्ता",
                labelVolumeKeyAction = "व्हॉल्यूम बटण कृती",
                labelScreenTapAction = "स्क्रीन टॅप कृती",
                categoryStampWatermark = "स्टॅम्प आणि वॉटरमार्क",
                labelCameraRotation = "कॅमेरा रोटेशन",
                labelWatermarkSettings = "वॉटरमार्क (लेबल आणि लोगो)",
                categoryHelpSupport = "मदत आणि समर्थन",
                labelHowToUse = "कसे वापरावे",
                labelFaq = "वारंवार विचारले जाणारे प्रश्न (FAQ)",
                labelShareApp = "अॅप शेअर करा (Play Store)",
                labelPrivacyLegal = "गोपनीयता धोरण",
                labelAppVersion = "अॅप आवृत्ती",
                labelSettingsSaved = "सेटिंग्ज जतन करा"
            )
            AppLanguage.HINDI -> LocalizedUiStrings(
                settingsTitle = "सेटिंग्स",
                settingsSubtitle = "सामान्य, कैमरा, स्टैंप और सब्सक्रिप्शन",
                categoryGeneral = "सामान्य सेटिंग्स",
                labelLanguage = "ऐप भाषा",
                labelStampLanguage = "इमेज स्टैंप भाषा",
                labelAppTheme = "ऐप थीम",
                categoryCamera = "कैमरा सेटिंग्स",
                labelPhotoQuality = "फोटो गुणवत्ता",
                labelVideoQuality = "वीडियो गुणवत्ता",
                labelVolumeKeyAction = "वॉल्यूम बटन एक्शन",
                labelScreenTapAction = "स्क्रीन टैप एक्शन",
                categoryStampWatermark = "स्टैंप और वॉटरमार्क",
                labelCameraRotation = "कैमरा रोटेशन",
                labelWatermarkSettings = "वॉटरमार्क (लेबल और लोगो)",
                categoryHelpSupport = "सहायता और समर्थन",
                labelHowToUse = "उपयोग कैसे करें",
                labelFaq = "अक्सर पूछे जाने वाले प्रश्न (FAQ)",
                labelShareApp = "ऐप शेयर करें (Play Store)",
                labelPrivacyLegal = "गोपनीयता नीति",
                labelAppVersion = "ऐप संस्करण",
                labelSettingsSaved = "सेटिंग्स सहेजें"
            )
            // The Kannada FAQ label, like the Tamil one, has no "(FAQ)" suffix, so label length
            // and script are not uniform across branches.
            AppLanguage.KANNADA -> LocalizedUiStrings(
                settingsTitle = "ಸೆಟ್ಟಿಂಗ್‌ಗಳು",
                settingsSubtitle = "ಸಾಮಾನ್ಯ, ಕ್ಯಾಮೆರಾ, ಸ್ಟ್ಯಾಂಪ್ ಮತ್ತು ಚಂದಾದಾರಿಕೆ",
                categoryGeneral = "ಸಾಮಾನ್ಯ ಸೆಟ್ಟಿಂಗ್‌ಗಳು",
                labelLanguage = "ಆ್ಯಪ್ ಭಾಷೆ",
                labelStampLanguage = "ಚಿತ್ರ ಸ್ಟ್ಯಾಂಪ್ ಭಾಷೆ",
                labelAppTheme = "ಆ್ಯಪ್ ಥೀಮ್",
                categoryCamera = "ಕ್ಯಾಮೆರಾ ಸೆಟ್ಟಿಂಗ್‌ಗಳು",
                labelPhotoQuality = "ಫೋಟೋ ಗುಣಮಟ್ಟ",
                labelVideoQuality = "ವೀಡಿಯೊ ಗುಣಮಟ್ಟ",
                labelVolumeKeyAction = "ವಾಲ್ಯೂಮ್ ಬಟನ್ ಕ್ರಿಯೆ",
                labelScreenTapAction = "ಸ್ಕ್ರೀನ್ ಟ್ಯಾಪ್ ಕ್ರಿಯೆ",
                categoryStampWatermark = "ಸ್ಟ್ಯಾಂಪ್ ಮತ್ತು ವಾಟರ್‌ಮಾರ್ಕ್",
                labelCameraRotation = "ಕ್ಯಾಮೆರಾ ರೊಟೇಶನ್",
                labelWatermarkSettings = "ವಾಟರ್‌ಮಾರ್ಕ್ (ಲೇಬಲ್ ಮತ್ತು ಲೋಗೋ)",
                categoryHelpSupport = "ಸಹಾಯ ಮತ್ತು ಬೆಂಬಲ",
                labelHowToUse = "ಬಳಸುವುದು ಹೇಗೆ",
                labelFaq = "ಪದೇ ಪದೇ ಕೇಳಲಾಗುವ ಪ್ರಶ್ನೆಗಳು",
                labelShareApp = "ಆ್ಯಪ್ ಹಂಚಿಕೊಳ್ಳಿ",
                labelPrivacyLegal = "ಗೌಪ್ಯತಾ ನೀತಿ",
                labelAppVersion = "ಆ್ಯಪ್ ಆವೃತ್ತಿ",
                labelSettingsSaved = "ಸೆಟ್ಟಿಂಗ್‌ಗಳನ್ನು ಉಳಿಸಿ"
            )
            AppLanguage.TAMIL -> LocalizedUiStrings(
                settingsTitle = "அமைப்புகள்",
                settingsSubtitle = "பொது, கேமரா, முத்திரை & சந்தா",
                categoryGeneral = "பொது அமைப்புகள்",
                labelLanguage = "செயலி மொழி",
                labelStampLanguage = "பட முத்திரை மொழி",
                labelAppTheme = "செயலி தீம்",
                categoryCamera = "கேமரா அமைப்புகள்",
                labelPhotoQuality = "புகைப்பட தரம்",
                labelVideoQuality = "வீடியோ தரம்",
                labelVolumeKeyAction = "ஒலி பொத்தான் செயல்",
                labelScreenTapAction = "திரை தட்டல் செயல்",
                categoryStampWatermark = "முத்திரை & வாட்டர்மார்க்",
                labelCameraRotation = "கேமரா சுழற்சி",
                labelWatermarkSettings = "வாட்டர்மார்க் (பெயர் & லோகோ)",
                categoryHelpSupport = "உதவி & ஆதரவு",
                labelHowToUse = "எப்படி பயன்படுத்துவது",
                labelFaq = "அடிக்கடி கேட்கப்படும் கேள்விகள்",
                labelShareApp = "செயலியைப் பகிரவும்",
                labelPrivacyLegal = "தனியுரிமைக் கொள்கை",
                labelAppVersion = "செயலி பதிப்பு",
                labelSettingsSaved = "அமைப்புகளைச் சேமி"
            )
            AppLanguage.GUJARATI -> LocalizedUiStrings(
                settingsTitle = "સેટિંગ્સ",
                settingsSubtitle = "સામાન્ય, કેમેરા, સ્ટેમ્પ અને સબ્સ્ક્રિપ્શન",
                categoryGeneral = "સામાન્ય સેટિંગ્સ",
                labelLanguage = "એપ ભાષા",
                labelStampLanguage = "ઇમેજ સ્ટેમ્પ ભાષા",
                labelAppTheme = "એપ થીમ",
                categoryCamera = "કેમેરા સેટિંગ્સ",
                labelPhotoQuality = "ફોટો ગુણવત્તા",
                labelVideoQuality = "વિડિયો ગુણવત્તા",
                labelVolumeKeyAction = "વોલ્યુમ બટન એક્શન",
                labelScreenTapAction = "સ્ક્રીન ટેપ એક્શન",
                categoryStampWatermark = "સ્ટેમ્પ અને વોટરમાર્ક",
                labelCameraRotation = "કેમેરા રોટેશન",
                labelWatermarkSettings = "વોટરમાર્ક (લેબલ અને લોગો)",
                categoryHelpSupport = "મદદ અને સપોર્ટ",
                labelHowToUse = "કેવી રીતે વાપરવું",
                labelFaq = "વારંવાર પૂછાતા પ્રશ્નો (FAQ)",
                labelShareApp = "એપ શેર કરો",
                labelPrivacyLegal = "ગોપનીયતા નીતિ",
                labelAppVersion = "એપ વર્ઝન",
                labelSettingsSaved = "સેટિંગ્સ સાચવો"
            )
            AppLanguage.BENGALI -> LocalizedUiStrings(
                settingsTitle = "সেটিংস",
                settingsSubtitle = "সাধারণ, ক্যামেরা, স্ট্যাম্প ও সাবস্ক্রিপশন",
                categoryGeneral = "সাধারণ সেটিংস",
                labelLanguage = "অ্যাপের ভাষা",
                labelStampLanguage = "ছবির স্ট্যাম্প ভাষা",
                labelAppTheme = "অ্যাপ থিম",
                categoryCamera = "ক্যামেরা সেটিংস",
                labelPhotoQuality = "ছবির মান",
                labelVideoQuality = "ভিডিওর মান",
                labelVolumeKeyAction = "ভলিউম বাটন অ্যাকশন",
                labelScreenTapAction = "স্ক্রিন ট্যাপ অ্যাকশন",
                categoryStampWatermark = "স্ট্যাম্প ও ওয়াটারমার্ক",
                labelCameraRotation = "ক্যামেরা রোটেশন",
                labelWatermarkSettings = "ওয়াটারমার্ক (লেবেল ও লোগো)",
                categoryHelpSupport = "সহায়তা ও সাপোর্ট",
                labelHowToUse = "কিভাবে ব্যবহার করবেন",
                labelFaq = "সাধারণ জিজ্ঞাসা (FAQ)",
                labelShareApp = "অ্যাপ শেয়ার করুন",
                labelPrivacyLegal = "গোপনীয়তা নীতি",
                labelAppVersion = "অ্যাপ সংস্করণ",
                labelSettingsSaved = "সেটিংস সংরক্ষণ করুন"
            )
            AppLanguage.TELUGU -> LocalizedUiStrings(
                settingsTitle = "సెట్టింగ్‌లు",
                settingsSubtitle = "సాధారణ, కెమెరా, స్టాంప్ & సబ్‌స్క్రిప్షన్",
                categoryGeneral = "సాధారణ సెట్టింగ్‌లు",
                labelLanguage = "యాప్ భాష",
                labelStampLanguage = "ఇమేజ్ స్టాంప్ భాష",
                labelAppTheme = "యాప్ థీమ్",
                categoryCamera = "కెమెరా సెట్టింగ్‌లు",
                labelPhotoQuality = "ఫోటో నాణ్యత",
                labelVideoQuality = "వీడియో నాణ్యత",
                labelVolumeKeyAction = "వాల్యూమ్ బటన్ చర్య",
                labelScreenTapAction = "స్క్రీన్ ట్యాప్ చర్య",
                categoryStampWatermark = "స్టాంప్ & వాటర్‌మార్క్",
                labelCameraRotation = "కెమెరా రొటేషన్",
                labelWatermarkSettings = "వాటర్‌మార్క్ (లేబుల్ & లోగో)",
                categoryHelpSupport = "సహాయం & మద్దతు",
                labelHowToUse = "ఎలా ఉపయోగించాలి",
                labelFaq = "తరచుగా అడిగే ప్రశ్నలు (FAQ)",
                labelShareApp = "యాప్ షేర్ చేయండి",
                labelPrivacyLegal = "గోప్యతా విధానం",
                labelAppVersion = "యాప్ వెర్షన్",
                labelSettingsSaved = "సెట్టింగ్‌లను సేవ్ చేయండి"
            )
            AppLanguage.MALAYALAM -> LocalizedUiStrings(
                settingsTitle = "ക്രമീകരണങ്ങൾ",
                settingsSubtitle = "പൊതുവായത്, ക്യാമറ, സ്റ്റാമ്പ് & സബ്‌സ്ക്രിപ്ഷൻ",
                categoryGeneral = "പൊതുവായ ക്രമീകരണങ്ങൾ",
                labelLanguage = "ആപ്പ് ഭാഷ",
                labelStampLanguage = "ഇമേജ് സ്റ്റാമ്പ് ഭാഷ",
                labelAppTheme = "ആപ്പ് തീം",
                categoryCamera = "ക്യാമറ ക്രമീകരണങ്ങൾ",
                labelPhotoQuality = "ഫോട്ടോ നിലവാരം",
                labelVideoQuality = "വീഡിയോ നിലവാരം",
                labelVolumeKeyAction = "വോളിയം ബട്ടൺ പ്രവർത്തനം",
                labelScreenTapAction = "സ്ക്രീൻ ടാപ്പ് പ്രവർത്തനം",
                categoryStampWatermark = "സ്റ്റാമ്പ് & വാട്ടർമാർക്ക്",
                labelCameraRotation = "ക്യാമറ റൊട്ടേഷൻ",
                labelWatermarkSettings = "വാട്ടർമാർക്ക് (ലേബലും ലോഗോയും)",
                categoryHelpSupport = "സഹായവും പിന്തുണയും",
                labelHowToUse = "എങ്ങനെ ഉപയോഗിക്കാം",
                labelFaq = "പതിവുചോദ്യങ്ങൾ (FAQ)",
                labelShareApp = "ആപ്പ് പങ്കിടുക",
                labelPrivacyLegal = "സ്വകാര്യതാ നയം",
                labelAppVersion = "ആപ്പ് പതിപ്പ്",
                labelSettingsSaved = "ക്രമീകരണങ്ങൾ സംരക്ഷിക്കുക"
            )
            AppLanguage.PUNJABI -> LocalizedUiStrings(
                settingsTitle = "ਸੈਟਿੰਗਾਂ",
                settingsSubtitle = "ਆਮ, ਕੈਮਰਾ, ਸਟੈਂਪ ਅਤੇ ਸਬਸਕ੍ਰਿਪਸ਼ਨ",
                categoryGeneral = "ਆਮ ਸੈਟਿੰਗਾਂ",
                labelLanguage = "ਐਪ ਭਾਸ਼ਾ",
                labelStampLanguage = "ਚਿੱਤਰ ਸਟੈਂਪ ਭਾਸ਼ਾ",
                labelAppTheme = "ਐਪ ਥੀਮ",
                categoryCamera = "ਕੈਮਰਾ ਸੈਟਿੰਗਾਂ",
                labelPhotoQuality = "ਫੋਟੋ ਗੁਣਵੱਤਾ",
                labelVideoQuality = "ਵੀਡੀਓ ਗੁਣਵੱਤਾ",
                labelVolumeKeyAction = "ਵਾਲੀਅਮ ਬਟਨ ਕਾਰਵਾਈ",
                labelScreenTapAction = "ਸਕ੍ਰੀਨ ਟੈਪ ਕਾਰਵਾਈ",
                categoryStampWatermark = "ਸਟੈਂਪ ਅਤੇ ਵਾਟਰਮਾਰਕ",
                labelCameraRotation = "ਕੈਮਰਾ ਰੋਟੇਸ਼ਨ",
                labelWatermarkSettings = "ਵਾਟਰਮਾਰਕ (ਲੇਬਲ ਅਤੇ ਲੋਗੋ)",
                categoryHelpSupport = "ਮਦਦ ਅਤੇ ਸਹਾਇਤਾ",
                labelHowToUse = "ਕਿਵੇਂ ਵਰਤਣਾ ਹੈ",
                labelFaq = "ਅਕਸਰ ਪੁੱਛੇ ਜਾਂਦੇ ਸਵਾਲ (FAQ)",
                labelShareApp = "ਐਪ ਸਾਂਝਾ ਕਰੋ",
                labelPrivacyLegal = "ਗੋਪਨੀਯਤਾ ਨੀਤੀ",
                labelAppVersion = "ਐਪ ਸੰਸਕਰਣ",
                labelSettingsSaved = "ਸੈਟਿੰਗਾਂ ਸੰਭਾਲੋ"
            )
        }
    }
}
