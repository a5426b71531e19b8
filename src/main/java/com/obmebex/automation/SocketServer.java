package com.obmebex.automation;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketServer extends Thread {

    ServerSocket providerSocket;
    final Object startupSyncEvent = new Object();

    AutomationAgent automation;
    boolean startupComplete = false;

    SocketServer(AutomationAgent agent) {
        this.automation = agent;
        this.setDaemon(true);
    }

    public void waitStartupComplete() throws InterruptedException {
        if (startupComplete)
            return;

        synchronized (startupSyncEvent) {
            startupSyncEvent.wait(5000);
        }
    }

    @Override
    public void run() {

        int fails = 0;
        while (fails < 5) {
            try {
                // Port is derived from the process id; each retry shifts it
                int localPort = 10000 + (AutomationAgent.getProcessId() + 3333 * fails) % 40000;
                System.out.println("listen at 127.0.0.1:"+localPort);
                providerSocket = new ServerSocket(localPort, 3, InetAddress.getByName("127.0.0.1"));
                break;
            } catch (IOException ex) {
                System.out.println("Failed to listen on socket.");
                fails++;
            }
        }
        synchronized (startupSyncEvent) {
            startupSyncEvent.notifyAll();
            startupComplete = true;
        }
        while (!interrupted()) {
            try {
                Socket connection = providerSocket.accept();
                SocketRequestHandler worker = new SocketRequestHandler(connection);
                worker.start();
            } catch (Exception ioException) {
                if (providerSocket == null || providerSocket.isClosed()) {
                    System.out.println("Socket server is not listening; stopping.");
                    break;
                }
            }
        }
    }
}
