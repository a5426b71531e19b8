/*
 * Static console logging: each message goes to System.out behind a decoded prefix, and debug
 * messages print only while the flag is set. redirectOutput replaces both System.out and
 * System.err with a single autoflushing PrintStream that writes to a file through
 * LogLineOutputStream. After that, all later console output from any class, including stack
 * traces, lands in that file.
 */
package com.obmebex.automation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

public class ConsoleLogger {

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void logInfo(String msg) {
        System.out.println(PatternFilter.resolveText("") + msg);
    }

    public static void logDebug(String msg) {
        if (debugEnabled) {
            System.out.println(PatternFilter.resolveText("") + msg);
        }
    }

    public static void logWarning(String msg) {
        System.out.println(StringDecryptor.decodeString("") + msg);
    }

    public static void logMessage(String msg) {
        System.out.println(StringDecryptor.decodeString("") + msg);
    }

    public static void redirectOutput(File dir) {
        try {
            // The result of mkdirs is not checked; if the directory can't be created, opening the
            // file fails and is caught below.
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            File logFile;
            if (dir != null) {
                // A null directory selects a decoded file path instead of a name inside the
                // directory.
                logFile = new File(dir, PatternFilter.resolveText(""));
            } else {
                logFile = new File(StringDecryptor.decodeString(""));
            }
            OutputStream out = new LogLineOutputStream(new FileOutputStream(logFile));
            // If the file can't be opened or the encoding name is unsupported, the catch runs
            // before setOut, so the original streams stay in place.
            PrintStream ps = new PrintStream(out, true, PatternFilter.resolveText(""));
            System.setOut(ps);
            System.setErr(ps);
        } catch (Exception e) {
            System.out.println(StringDecryptor.decodeString("") + e);
            e.printStackTrace();
        }
    }

    /**
     * Marked volatile so that a change made by setDebugEnabled on one thread is seen by logDebug
     * on other threads.
     */
    private static volatile boolean debugEnabled = false;

}
