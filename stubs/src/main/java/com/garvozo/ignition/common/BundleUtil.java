// Stand-in for the client platform's string bundles: "module.Some.key" is read from the bundle "module".
package com.garvozo.ignition.common;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public final class BundleUtil {
    private BundleUtil() {
    }

    /**
     * @return the key's text with the arguments put in, or the key itself when no bundle holds it
     */
    public static String i18n(String key, Object... args) {
        try {
            String bundle = key.substring(0, key.indexOf('.'));
            return MessageFormat.format(ResourceBundle.getBundle(bundle).getString(key), args);
        } catch (RuntimeException e) {
            return key;
        }
    }
}
