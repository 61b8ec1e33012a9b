/*
 * Builds log lines that begin with the process id and thread name, and sends them to an installed
 * Logger or else to android.util.Log. The priorities 3 to 6 match android.util.Log's DEBUG, INFO,
 * WARN and ERROR constants. The overload that takes an error also files a statistics report under
 * that error's code.
 */
package com.syroren._internals.log;

import android.support.annotation.NonNull;

import com.syroren._internals.report.StatisticsReporter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

public final class Log {

    /**
     * msg.toString() is called without a null check, so a null msg throws NullPointerException
     * here.
     */
    public static void d(String tag, Object msg) {
        write(3, tag, msg.toString());
    }

    public static void i(String tag, Object msg) {
        write(4, tag, msg.toString());
    }

    public static void w(String tag, Object msg) {
        write(5, tag, msg.toString());
    }

    public static void e(String tag, Object msg) {
        write(6, tag, msg.toString());
    }
    public static void e(final String tag, @NonNull final com.syroren.Error error, final Object msg) {
        write(6, tag, msg.toString() + " >> " + error.toString());
        // The anonymous Fields subclass uses an initializer block to set the error info before
        // report receives it.
        StatisticsReporter.report(new StatisticsReporter.Fields(error.code) {{
            setErrInfo("[" + tag + "] " + msg.toString() + " >> " + error.desc);
        }});
    }

    public static void setLogger(@NonNull Logger logger) {
        Log.logger = logger;
    }

    public static Logger getLogger() {
        return logger;
    }

    public interface Logger {

        @Retention(RetentionPolicy.SOURCE)
        @interface Level {
        }

        void log(@Level int level, String message);

    }

    /**
     * The fallback passes an empty tag to println because stringFrom already puts the tag into the
     * text.
     */
    private static void write(int priority, String tag, String msg) {
        if (logger != null) {
            logger.log(priority, stringFrom(tag, msg));
        } else {
            android.util.Log.println(priority, "", stringFrom(tag, msg));
        }
    }

    /**
     * For example, pid 1234, thread "main", tag "MQService" and msg "x" give "(1234-main
     * )[MQService] x", because %-12s pads the thread name on the right to 12 characters.
     */
    private static String stringFrom(String tag, String msg) {
        Thread thread = Thread.currentThread();
        String threadInfo = thread.getName();
        int pid = android.os.Process.myPid();

        if (tag == null) {
            return String.format(Locale.US, "(%d-%-12s)%s", pid, threadInfo, msg);
        } else {
            return String.format(Locale.US, "(%d-%-12s)[%s] %s", pid, threadInfo, tag, msg);
        }
    }

    /**
     * The field is static, so setLogger changes the output for every caller.
     */
    private static Logger logger;

}
