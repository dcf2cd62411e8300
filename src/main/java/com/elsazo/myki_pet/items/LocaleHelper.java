/*
 * wrap copies the base context's configuration and sets the copy's locale to lang in lower case.
 * It returns a new context built from that copy and leaves the base context unchanged.
 */
package com.elsazo.myki_pet.items;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/** Gives a context whose resources use the chosen language. */
public class LocaleHelper {

    public static Context wrap(Context base, String lang) {
        Configuration config = new Configuration(base.getResources().getConfiguration());
        // lang must not be null; "EN" becomes locale "en".
        config.setLocale(new Locale(lang.toLowerCase()));
        return base.createConfigurationContext(config);
    }
}
