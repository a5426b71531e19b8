/*
 * Daemon thread that binds a local server socket and hands each accepted connection to a new
 * ClientHandler thread. run tries up to five ports, then notifies startLock and sets started
 * whether or not a bind worked, so waiters wake either way; with no socket the thread ends there.
 * stopServer interrupts the thread and closes the socket, which makes the blocked accept throw so
 * the loop can see the interrupt flag. decodeString is a static helper whose result depends on the
 * calling method.
 */
package com.obmebex.automation;

import com.obmebex.automation.awtmonitor.Resolver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketServerThread extends Thread {

    volatile boolean started = false;

    final Object startLock = new Object();

    SocketServerThread(IndeedAutomation automation) {
        owner = automation;
        setDaemon(true);
    }

    IndeedAutomation owner;

    @Override
    public void run() {
        int failures = 0;
        while (failures < 5) {
            try {
                // For a nonnegative process id the port stays in 10000 to 49999, and each failure
                // shifts it by 3333; for example, pid 5 gives 10005, then 13338, then 16671.
                int port = 10000 + (failures * 3333 + IndeedAutomation.getProcessId()) % 40000;
                Log.logMessage(Resolver.lookupName("") + port);
                // Allows a backlog of 3 pending connections.
                serverSocket = new ServerSocket(port, 3, InetAddress.getByName(IdentityWeakRef.decodeString("")));
                break;
            } catch (IOException ex) {
                Log.logInfo(Resolver.lookupName(""));
            }
            failures++;
        }
        synchronized(startLock) {
            startLock.notifyAll();
            started = true;
        }
        if (serverSocket == null) return;
        // Exceptions from accept, including those caused by stopServer closing the socket, are
        // swallowed; the loop ends only through the interrupt flag.
        while (!interrupted()) {
            try {
                Socket socket = serverSocket.accept();
                ClientHandler handler = new ClientHandler(socket);
                handler.start();
            } catch (Exception ex) {
                // exception occurs when serverSocket is closed by stopServer
            }
        }
    }

    public static String decodeString(Object encodedString) {
        // The key is the caller's method name followed by its class name, read from frame 1 of a
        // new stack trace.
        StackTraceElement caller = new LinkageError().getStackTrace()[1];
        String key = new StringBuffer(caller.getClassName()).insert(0, caller.getMethodName()).toString();
        int lastKeyIndex = key.length() - 1;
        String encoded = (String)encodedString;
        int encodedLen = encoded.length();
        char[] decoded = new char[encodedLen];
        int keyIndex = lastKeyIndex;
        int pos = encodedLen - 1;
        // walk backwards, two characters per key character, each with its own mask
        while (pos >= 0) {
            int first = pos--;
            // Each key character serves two positions walking back from the end, masked with 109
            // and then 65; the key index wraps to its last character after 0.
            decoded[first] = (char)(109 ^ (encoded.charAt(first) ^ key.charAt(keyIndex)));
            if (pos < 0) {
                break;
            }
            int second = pos--;
            decoded[second] = (char)(65 ^ (encoded.charAt(second) ^ key.charAt(keyIndex)));
            keyIndex--;
            if (keyIndex < 0) {
                keyIndex = lastKeyIndex;
            }
        }
        return new String(decoded);
    }

    /**
     * Returns at once once run has signalled; otherwise waits up to five seconds for the notify
     * and returns silently on timeout.
     */
    public void waitForStart() throws InterruptedException {
        if (started) return;
        synchronized(startLock) {
            startLock.wait(5000);
        }
    }

    public void stopServer() {
        // Interrupting first means that when the close makes accept throw, run sees the flag and
        // leaves its loop.
        interrupt();
        ServerSocket temp = serverSocket;
        serverSocket = null;
        if (temp != null) {
            try {
                temp.close();
            } catch (IOException ex) {
                // ignore
            }
        }
    }

    ServerSocket serverSocket;
}
