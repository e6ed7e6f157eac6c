package com.ixtalin.message;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads the UI texts from the messages bundle; an unknown key comes back as the key itself.
 */
public class StaticMessageSource {

    /**
     * Loaded once, when the class is initialised, in the default locale; a missing bundle stops
     * the class from loading.
     */
    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("messages");

    public static String getMessage(String key) {
        try {
            return MESSAGES.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
