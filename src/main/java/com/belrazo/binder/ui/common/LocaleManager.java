/*
 * Picks the language the app asks for and applies a chosen language to a Context. The choice is
 * kept under key_mx_language through the Context-based ConfigPrefs methods, and getAcceptLanguage
 * prefers that saved value over the device's first locale. setLanguage and restoreLanguage return
 * a new Context, which callers must use in place of the one they passed for the language to show.
 */
package com.belrazo.binder.ui.common;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.core.os.LocaleListCompat;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.Locale;

public class LocaleManager
{
    public static String getAcceptLanguage(Context context)
    {
        String savedLanguage = ConfigPrefs.getStringWithContext(context, "key_mx_language", null);
        if (!TextUtils.isEmpty(savedLanguage))
            return savedLanguage;

        LocaleListCompat locales = LocaleListCompat.getDefault();
        String language = locales.get(0).getLanguage();
        // With use_default_language true, any device language other than en falls back to en
        // before the Indonesian and region checks run.
        if ((context.getResources().getBoolean(R.bool.use_default_language)) && (!"en".equalsIgnoreCase(language))) {
            Log.w("LocaleManager", "getAcceptLang: the language <{}> is not supported, fallback to <en>!", language);
            return Locale.ENGLISH.getLanguage();
        }

        // Android reports Indonesian with the legacy code "in"
        if ("in".equalsIgnoreCase(language))
            return "id";

        // Region TW, HK or MO gives zh-TW; otherwise the bare language code comes back, so zh_HK
        // gives zh-TW while zh_CN gives zh.
        String country = locales.get(0).getCountry();
        Log.d("LocaleManager", "getAcceptLang: region = {}", country);
        return ("TW".equalsIgnoreCase(country)) || ("HK".equalsIgnoreCase(country)) || ("MO".equalsIgnoreCase(country)) ? "zh-TW" : locales.get(0).getLanguage();
    }

    public static Context restoreLanguage(Context context) {
        String language = ConfigPrefs.getStringWithContext(context, "key_mx_language", null);
        return setLanguage(context, language);
    }

    public static Context setLanguage(Context context, String language) {
        String oldLanguage = ConfigPrefs.getStringWithContext(context, "key_mx_language", null);
        Log.d("LocaleManager", "old language = {}, new language = {}", oldLanguage, language);
        // A null or empty language stores nothing and returns the Context unchanged, which is also
        // where restoreLanguage ends when nothing is saved.
        if (!TextUtils.isEmpty(language))
        {
            if (!language.equals(oldLanguage)) {
                ConfigPrefs.putStringWithContext(context, "key_mx_language", language);
            }
            context = updateResources(context, language);
        }

        return context;
    }

    private static Context updateResources(Context context, String language)
    {
        Locale locale = null;
        // zh-TW is not a bare language code, so it maps to Locale.TRADITIONAL_CHINESE; any other
        // string, such as id, becomes a language-only Locale.
        if ("zh-TW".equalsIgnoreCase(language))
        {
            Log.d("LocaleManager", "updateResources: traditional chinese");
            locale = Locale.TRADITIONAL_CHINESE;
        }
        else
        {
            locale = new Locale(language);
        }

        // Changes the process-wide default Locale as well as the configuration of the returned
        // Context.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
