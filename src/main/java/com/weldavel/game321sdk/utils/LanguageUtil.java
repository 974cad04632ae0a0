package com.weldavel.game321sdk.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * Switches the language of the SDK's screens and texts.
 */
public class LanguageUtil {

    /**
     * Puts the locale into the configuration of the context's resources (and of the application's,
     * when those are others). With setDefault the process' default locale becomes it as well;
     * otherwise the default, which the game's own formatting follows, is left alone.
     */
    @SuppressWarnings("deprecation")
    public static void changeAppLanguage(Context ctx, Locale locale, boolean setDefault) {
        if (ctx == null || locale == null) {
            return;
        }
        if (setDefault) {
            Locale.setDefault(locale);
        }
        Resources resources = ctx.getResources();
        updateLocale(resources, locale);
        Context appContext = ctx.getApplicationContext();
        if (appContext != null && appContext.getResources() != resources) {
            updateLocale(appContext.getResources(), locale);
        }
    }

    @SuppressWarnings("deprecation")
    private static void updateLocale(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        DisplayMetrics metrics = resources.getDisplayMetrics();
        resources.updateConfiguration(configuration, metrics);
    }
}
