package com.taltato.sdk;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the platform SDK's font coverage queries (the SDK ships with the phone's system
 * image and no registry serves it). The brand faces cover Latin-script languages; the dot face
 * also has a Japanese cut; the serif fallback is used where the text face has no glyphs.
 */
public final class NothingUtils {
    private static final Set<String> LATIN = new HashSet<>(Arrays.asList(
            "en", "fr", "de", "es", "it", "pt", "nl", "sv", "da", "nb", "no", "fi", "is", "ga",
            "pl", "cs", "sk", "sl", "hr", "hu", "ro", "tr", "et", "lv", "lt", "id", "ms", "ca",
            "eu", "gl", "af", "sw", "tl", "fil", "vi", "sq", "az", "uz"));
    private static final Set<String> SERIF = new HashSet<>(Arrays.asList(
            "ru", "uk", "be", "bg", "sr", "mk", "el", "kk", "ky", "mn"));

    private NothingUtils() {
    }

    /** Whether the dot-matrix face has the glyphs of this language. */
    public static boolean isSupportNdot(String language) {
        return language != null && (LATIN.contains(language) || "ja".equals(language));
    }

    /** Whether the text face has the glyphs of this language. */
    public static boolean isSupportNType(String language) {
        return language != null && LATIN.contains(language);
    }

    /** Whether this language falls back to the serif face. */
    public static boolean isNotoSerif(String language) {
        return language != null && SERIF.contains(language);
    }
}
