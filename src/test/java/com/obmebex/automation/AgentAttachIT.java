/*
 * Runs the agent end to end: launches target.SwingTarget in a separate JVM with its own working
 * folder, attaches the agent jar through AutomationClient, then sends requests over a socket found
 * by the target's pid. Every test destroys the target process in finally, and startAndAttach
 * destroys it itself when attaching fails.
 */
package com.obmebex.automation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

import host.AutomationClient;

/** The program as its users start it: a target JVM, the agent jar attached by the host stand-in, requests over the socket. */
public class AgentAttachIT {

    static Process startAndAttach(File work) throws Exception {
        // Uses the running JVM's own java binary and the test classes as class path; the working
        // folder is where automation.log is later read from.
        Process app = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djna.library.path=" + new File("target/native").getAbsolutePath(),
                "-cp", new File("target/test-classes").getAbsolutePath(), "target.SwingTarget")
                .directory(work).inheritIO().start();
        try {
            // A fixed three-second wait gives the target time to start before attaching; nothing
            // checks that it is actually ready.
            Thread.sleep(3000);
            AutomationClient.attach(String.valueOf(app.pid()), new File("target/automation-agent.jar").getAbsolutePath());
            return app;
        } catch (Exception e) {
            // Destroyed before rethrowing so a failed attach does not leave the target JVM
            // running.
            app.destroy();
            throw e;
        }
    }

    static Object[] windows(Socket socket) throws Exception {
        // Request 0 must answer with reply type 1.
        AutomationClient.Reply windows = AutomationClient.request(socket, 0);
        assertEquals(1, windows.type);
        // The target shows one window: one non-zero handle.
        assertEquals(1, windows.values.length);
        assertNotEquals(0L, windows.values[0]);
        return windows.values;
    }

    @Test
    public void hostAttachesAgentAndListsTheTargetsWindows() throws Exception {
        File work = new File("target/e2e");
        work.mkdirs();
        // Removes a log left by an earlier run so the port check reads only this run's output.
        new File(work, "automation.log").delete();
        Process app = startAndAttach(work);
        try {
            try (Socket socket = AutomationClient.connect((int) app.pid())) {
                Object[] windows = windows(socket);
                // Request 16 answers a single null.
                assertArrayEquals(new Object[] {null}, AutomationClient.request(socket, 16).values);
                // Handle lookups answer by handle: no applet has this one.
                assertArrayEquals(new Object[] {null},
                        AutomationClient.request(socket, 3, (int) (long) (Long) windows[0]).values);
            }
            String log = new String(Files.readAllBytes(new File(work, "automation.log").toPath()));
            // The port is 10000 + pid % 40000; pid 54321 gives 10000 + 14321 = 24321.
            assertTrue(log, log.contains("listen at 127.0.0.1:" + (10000 + app.pid() % 40000)));
        } finally {
            app.destroy();
        }
    }

    @Test
    public void agentServesWhenItsLogCannotBeCreated() throws Exception {
        File work = new File("target/e2e-nolog");
        // A folder where the log file would go, so the log can't be created.
        new File(work, "automation.log").mkdirs();
        Process app = startAndAttach(work);
        try (Socket socket = AutomationClient.connect((int) app.pid())) {
            // Passing means the agent still serves the window list although its log file cannot be
            // created; nothing about the log is checked.
            windows(socket);
        } finally {
            app.destroy();
        }
    }
}
