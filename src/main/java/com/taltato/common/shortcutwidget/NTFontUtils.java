/*
 * Picks typefaces and a margin adjustment from the default locale's language, and capitalizes
 * keywords.
 */
package com.taltato.common.shortcutwidget;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

import com.taltato.common.utils.LogUtil;
import com.taltato.sdk.NothingUtils;

import java.util.Locale;

public class NTFontUtils {
    /**
     * Takes the default locale's language code, such as "ja" or "en", and returns the helper's
     * isSupportNdot answer for it.
     */
    public static boolean isNdotFontSupportLanguage() {
        String currentLang = Locale.getDefault().getLanguage();
        boolean isSupportLang = NothingUtils.isSupportNdot(currentLang);
        LogUtil.d("tag", "getNdotExpectTextTypeface " + currentLang + ", support:" + isSupportLang);
        return isSupportLang;
    }

    public static Typeface getNdotExpectTextTypeface(String languageTag) {
        // Support is judged on the default locale, but the Japanese branch tests the languageTag
        // argument. A supported locale with tag "ja" gets the Japanese dot face, any other tag
        // gets the standard dot face, and an unsupported locale gets the default typeface.
        if (isNdotFontSupportLanguage() && "ja".equals(languageTag)) {
             LogUtil.d("tag", "getNdotExpectTextTypeface  ja");
            return Typeface.create("NDot77JPExtended", Typeface.NORMAL);
        } else if (isNdotFontSupportLanguage()) {
             LogUtil.d("tag", "getNdotExpectTextTypeface  ");
            return Typeface.create("NDot57", Typeface.NORMAL);
        } else {
            return Typeface.DEFAULT;
        }
    }


    public static Typeface getNTypeFace() {
        String currentLang = Locale.getDefault().getLanguage();
        if (NothingUtils.isSupportNType(currentLang)) {
            return Typeface.create("NType82-Regular", Typeface.NORMAL);
        } else if (NothingUtils.isNotoSerif(currentLang)) {
            return Typeface.create("serif", Typeface.NORMAL);
        } else {
            return Typeface.DEFAULT;
        }
    }

    public static void adaptNTypeFont(View view) {
        String currentLang = Locale.getDefault().getLanguage();
        if (NothingUtils.isSupportNType(currentLang)) {
            // The cast needs the view to have MarginLayoutParams. The 6 is added to the current
            // margin, so two calls on one view shift it by 12.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            layoutParams.topMargin += 6;
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * Case changes use the default locale, e.g. "hELLO" becomes "Hello"; null or empty input gives
     * "".
     */
    public static String toFirstLetterCaptital(String keyword) {
        if (keyword == null || keyword.length() < 1) {
            return "";
        }
        String first = keyword.substring(0, 1);
        first = first.toUpperCase();
        String last = keyword.substring(1);
        last = last.toLowerCase();
        return first + last;
    }

}
