/*
 * Stand-in for the service-channel client SDK, written for this project: where the SDK writes its
 * log lines (read once, at YYServiceCore.initWithGSLB).
 */
package com.yy.platform.baseservice.profile;

public interface LogProfile {
    interface ILog {
        void outputLog(String line);
    }

    // Receives every log line when not null.
    ILog getLog();

    // A folder the SDK appends its own yyservice.log to; null for none.
    String logPath();

    // Whether lines also go to android.util.Log.
    boolean isLogCat();
}
