/*
 * Loads the Windows kernel32 library through JNA to read the current process ID.
 */
package com.obmebex.automation;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface Kernel32 extends Library
{
	Kernel32 Instance = (Kernel32)Native.loadLibrary("kernel32", Kernel32.class);
	int GetCurrentProcessId();
}
