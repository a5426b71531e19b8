/*
 * Sends the process's standard output and error to a log file and prints level-prefixed messages,
 * with debug messages gated by a shared flag. The log methods write through System.out, so they
 * reach the file only after redirectOutput succeeds.
 */
package com.obmebex.automation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Logger and debug tracer. Debug messages are logged only if the debugEnabled
 * flag is set true.
 */
public class DebugLog {
    /**
     * Volatile so that a change made by setDebugEnabled on one thread is seen by logDebug on other
     * threads.
     */
    private static volatile boolean debugEnabled = false;

    public static void redirectOutput(final File logDirectory) {
        try {
            if (logDirectory != null && !logDirectory.exists())
                logDirectory.mkdirs();
            final File logFile 
                = logDirectory != null 
                    ? new File(logDirectory, LogStringDecoder.decodeText("")) 
                    : new File(StringDecoder.decode(""));
            // Autoflush is on, so each println reaches the file at once.
            final PrintStream outputWriter = new PrintStream(
                    new LogOutputStream(new FileOutputStream(logFile)),
                    true, LogStringDecoder.decodeText(""));
            // Both streams share one writer, so errors and log lines interleave in one file.
            System.setOut(outputWriter);
            System.setErr(outputWriter);
        } catch (Exception e) {
            // On failure the streams are left unchanged, so this message goes to the old console.
            System.out.println(StringDecoder.decode("") + e);
            e.printStackTrace();
        }
    }

    public static void setDebugEnabled(final boolean debugEnabled) {
        DebugLog.debugEnabled = debugEnabled;
    }

    public static void logInfo(final String message) {
        System.out.println(StringDecoder.decode("") + message);
    }
    
    public static void logWarn(final String message) {
        System.out.println(LogStringDecoder.decodeText("") + message);
    }
    
    public static void logError(final String message) {
        System.out.println(StringDecoder.decode("") + message);
    }
    
    public static void logDebug(final String message) {
        if (debugEnabled)
            System.out.println(LogStringDecoder.decodeText("") + message);
    }

    public static boolean getDebugEnabled() {
        return debugEnabled;
    }
}
