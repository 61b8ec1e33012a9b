/*
 * Sends log lines to SCLog under one logger name that is registered with SCLog in the constructor.
 * Each Log.Logger level is mapped to the matching SCLog call.
 */
package com.syroren._internals.log;

import com.yy.spidercrab.SCLog;

/**
 * Writes the library's log lines through SCLog under one logger name.
 */
public final class HummerLogger implements Log.Logger {
    private final String name;

    public HummerLogger(String name) {
        this.name = name;
        // Registered once here, so the name exists in SCLog before any line is written under it.
        SCLog.addLogger(name);
    }

    @Override
    public void log(int level, String message) {
        // 3 debug, 4 info, 5 warn, 6 error, as android.util.Log numbers them.
        switch (level) {
            case 3:
                SCLog.d(name, message);
                break;
            case 5:
                SCLog.w(name, message);
                break;
            case 6:
                SCLog.e(name, message);
                break;
            // Level 4 and every unmapped level, for example 2 or 7, are written as info.
            default:
                SCLog.i(name, message);
                break;
        }
    }
}
