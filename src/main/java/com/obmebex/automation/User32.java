/*
 * Binds user32's WindowFromPoint through JNA to get the native window under a screen point.
 */
package com.obmebex.automation;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;

public interface User32 extends Library {
    User32 Instance = (User32) Native.loadLibrary("user32", User32.class);

    WinDef.HWND WindowFromPoint(WinDef.POINT.ByValue point);
}
