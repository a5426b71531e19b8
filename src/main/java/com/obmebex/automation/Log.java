/*
 * Routes diagnostic messages to System.out, each prefixed by a LogStrings or ConsoleStrings value.
 * redirectOutput replaces both standard output and standard error with one auto-flushing
 * PrintStream over a TimestampedLineStream writing to a file, so later messages go to that file.
 * Debug messages print only after setEnabled(true).
 */
package com.obmebex.automation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class Log
{
    /**
     * Declared volatile, so a toggle made on one thread is seen by loggers on other threads.
     */
    private static volatile boolean debugEnabled = false;

    public static void setEnabled(final boolean enabled)
    {
        debugEnabled = enabled;
    }

    public static void redirectOutput(final File logDir)
    {
        try
        {
            if (logDir != null && !logDir.exists())
            {
                // If the directory cannot be created, the FileOutputStream below throws, and the
                // catch reports the failure on the original standard output.
                logDir.mkdirs();
            }

            final File logFile = logDir != null ? new File(logDir, LogStrings.decode("")) : new File(ConsoleStrings.decode(""));
            final TimestampedLineStream logStream = new TimestampedLineStream(new FileOutputStream(logFile));
            // The third argument is a charset name; an unknown one throws
            // UnsupportedEncodingException, which the same catch handles.
            final PrintStream filtered = new PrintStream(logStream, true, LogStrings.decode(""));
            System.setOut(filtered);
            System.setErr(filtered);
        }
        catch (Exception e)
        {
            System.out.println(ConsoleStrings.decode("") + e);
            e.printStackTrace();
        }
    }

    public static void logDebug(String message)
    {
        if (debugEnabled) System.out.println(LogStrings.decode("") + message);
    }

    public static void logInfo(String message)
    {
        System.out.println(ConsoleStrings.decode("") + message);
    }

    public static void logNotice(String message)
    {
        System.out.println(ConsoleStrings.decode("") + message);
    }

    public static void logMessage(String message)
    {
        System.out.println(LogStrings.decode("") + message);
    }
}
