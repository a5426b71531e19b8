/*
 * Stand-in for Windows' kernel32 library, which Kernel32 loads through JNA by the name
 * "kernel32". Built as libkernel32.so so that JNA finds it on jna.library.path under Linux.
 * GetCurrentProcessId returns the real id of the calling process.
 */
#include <unistd.h>

int GetCurrentProcessId(void)
{
    return (int) getpid();
}
