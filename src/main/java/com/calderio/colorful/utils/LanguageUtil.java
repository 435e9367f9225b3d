/*
 * Maps the default locale's language code to one of four modes. Only the language part counts, so
 * any Chinese region gives CHN_MODE, and every language other than Chinese, English or Japanese
 * gives OTHER_MODE.
 */
package com.calderio.colorful.utils;

import java.util.Locale;

/**
 * The language of the phone's current locale.
 */
public class LanguageUtil {
    public static final int CHN_MODE = 0;
    public static final int EN_MODE = 1;
    public static final int JP_MODE = 2;
    public static final int OTHER_MODE = 3;

    public static int getMode() {
        String language = Locale.getDefault().getLanguage();
        if ("zh".equals(language)) {
            return CHN_MODE;
        } else if ("en".equals(language)) {
            return EN_MODE;
        } else if ("ja".equals(language)) {
            return JP_MODE;
        }
        return OTHER_MODE;
    }

    public static boolean isChnMode() {
        return getMode() == CHN_MODE;
    }
}
