/*
 * Treats null, empty, or only chars up to U+0020 (the range trim strips) as blank.
 */
package com.syroren._internals.report.statis;

public final class TextUtils {
    /**
     * True for null, empty or white space only.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
