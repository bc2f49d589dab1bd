// Stand-in for the client platform's translations: there is no translation table, so a term stays as it is.
package com.garvozo.factorypmi.application.i18n;

import java.awt.Component;

public final class TranslationUtils {
    private TranslationUtils() {
    }

    public static String t(Component component, String term) {
        return term;
    }
}
