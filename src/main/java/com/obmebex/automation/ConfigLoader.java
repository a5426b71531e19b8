/*
 * Two static settings that other classes read straight from these public fields; nothing here
 * assigns them, so they stay null and false.
 */
package com.obmebex.automation;

import java.util.List;

/**
 * Settings read by the Swing dispatcher. What loads them is called only from files left out of
 * the build, so they keep these defaults: no ignored class names, verbose off.
 */
public class ConfigLoader {
    public static List ignoredClassNames;
    public static boolean verboseEnabled;
}
