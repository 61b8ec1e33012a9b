/*
 * Stand-in for the logging library, written for this project: appends "time level text" lines to
 * <logger>.log in its folder (the app's files folder, or the one given to setDefaultFilePath), and
 * to android.util.Log while the console logger is on. Writing failures are swallowed.
 */
package com.yy.spidercrab;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class SCLog {
    private static boolean console;
    private static File filesDir;
    private static String folder;

    private SCLog() {
    }

    public static synchronized void enableConsoleLogger(boolean enable) {
        console = enable;
    }

    public static synchronized void init(Context context) {
        filesDir = context.getFilesDir();
    }

    /** Overrides the files folder; may come before init. */
    public static synchronized void setDefaultFilePath(String path) {
        folder = path;
    }

    /** Creates the logger's file (a logger that was never added gets one at its first line). */
    public static void addLogger(String logger) {
        write(logger, null, null);
    }

    public static void d(String logger, String msg) {
        write(logger, "D", msg);
    }

    public static void i(String logger, String msg) {
        write(logger, "I", msg);
    }

    public static void w(String logger, String msg) {
        write(logger, "W", msg);
    }

    public static void e(String logger, String msg) {
        write(logger, "E", msg);
    }

    private static synchronized void write(String logger, String level, String msg) {
        if (console && level != null) {
            int priority = "D".equals(level) ? android.util.Log.DEBUG : "I".equals(level) ? android.util.Log.INFO
                    : "W".equals(level) ? android.util.Log.WARN : android.util.Log.ERROR;
            android.util.Log.println(priority, logger, String.valueOf(msg));
        }
        File dir = folder != null ? new File(folder) : filesDir;
        if (dir == null) {
            return;
        }
        try {
            dir.mkdirs();
            FileWriter out = new FileWriter(new File(dir, logger + ".log"), true);
            try {
                if (level != null) {
                    String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
                    out.write(time + " " + level + " " + msg + "\n");
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Logging never fails its caller.
        }
    }
}
