/*
 * Makes ids from random version-4 UUIDs, as 36-character hyphenated text.
 */
package com.syroren._internals.utility;

import java.util.UUID;

public final class RequestIdBuilder {
    /**
     * A new unique id at each call.
     */
    public static String generateRequestId() {
        return UUID.randomUUID().toString();
    }
}
