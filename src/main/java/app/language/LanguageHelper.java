package app.language;

import android.text.TextUtils;

import androidx.core.os.LocaleListCompat;

import com.belrazo.mepsdk.R;

import java.util.Locale;

import app.core2.ApplicationDelegate;

/**
 * The device language as the server takes it for a profile ("en", "fr", "zh-TW", "id"...), and
 * whether the app may use it (the same rule as LocaleManager: with use_default_language set only
 * English is used).
 */
public final class LanguageHelper {
    private LanguageHelper() {
    }

    /**
     * The first system locale's language; Indonesian's legacy code "in" becomes "id", and Chinese
     * in Taiwan, Hong Kong or Macao becomes "zh-TW".
     */
    public static String getDeviceLanguage() {
        Locale locale = LocaleListCompat.getDefault().get(0);
        if (locale == null) {
            return Locale.ENGLISH.getLanguage();
        }
        String language = locale.getLanguage();
        if ("in".equalsIgnoreCase(language)) {
            return "id";
        }
        String country = locale.getCountry();
        if ("zh".equalsIgnoreCase(language)
                && ("TW".equalsIgnoreCase(country) || "HK".equalsIgnoreCase(country) || "MO".equalsIgnoreCase(country))) {
            return "zh-TW";
        }
        return language;
    }

    public static boolean isSupported(String language) {
        if (TextUtils.isEmpty(language)) {
            return false;
        }
        boolean englishOnly = ApplicationDelegate.getContext().getResources().getBoolean(R.bool.use_default_language);
        return !englishOnly || Locale.ENGLISH.getLanguage().equalsIgnoreCase(language);
    }
}
