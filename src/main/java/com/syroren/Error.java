/*
 * Holds an error code and its text for callbacks, built either from a raw code or from an
 * ErrorEnum entry. ofError is the entry point for codes from outside: a code unknown to ErrorEnum
 * is turned into UNKNOWN_ERROR, and the raw code is kept in the text.
 */
package com.syroren;

/**
 * An error with its code and description. Other packages write com.syroren.Error so that it does
 * not resolve to java.lang.Error.
 */
public final class Error {
    public final int code;
    public final String desc;

    public Error(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public Error(ErrorEnum e, String desc) {
        // Stores only the enum's numeric code; the enum itself is not kept.
        this(e.getCode(), desc);
    }

    /**
     * For codes that come from a server or the SDK. A code that ErrorEnum knows is kept; any other
     * becomes UNKNOWN_ERROR, and the original code is kept in the description.
     */
    public static Error ofError(int code, String desc) {
        if (ErrorEnum.contains(code)) {
            return new Error(code, desc);
        }
        // Example: if ErrorEnum lacks 70001, ofError(70001, "busy") gives UNKNOWN_ERROR's code
        // with desc "[70001] busy".
        return new Error(ErrorEnum.UNKNOWN_ERROR, "[" + code + "] " + desc);
    }

    @Override
    public String toString() {
        return "Error{code: " + code + ", desc: " + desc + "}";
    }
}
