package com.obmebex.automation.awtmonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.AWTEventListenerProxy;
import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obmebex.automation.AutomationAgent;
import com.obmebex.automation.ComponentInspector2;

import target.SwingTarget;

/** The monitor's public calls, made in the agent's JVM with the agent started as a host starts it. */
public class SessionRegistryTest {
    static SwingTarget app;
    final Object owner = new Object();

    @BeforeClass
    public static void start() throws Exception {
        app = SwingTarget.open();
        AutomationAgent.agentmain(null, null);
    }

    @After
    public void closeAll() {
        SessionRegistry.closeAll();
    }

    /** How many AWT monitors listen to the Toolkit. */
    static int listeners() {
        int count = 0;
        for (AWTEventListener l : Toolkit.getDefaultToolkit().getAWTEventListeners())
            if (((AWTEventListenerProxy) l).getListener() instanceof EventForwarder) count++;
        return count;
    }

    static Point middleOfButton() {
        Point p = app.button.getLocationOnScreen();
        return new Point(p.x + app.button.getWidth() / 2, p.y + app.button.getHeight() / 2);
    }

    /** Moves the mouse over the target's button and waits until the session has seen it there. */
    static WindowSnapshot hover(Object owner, long id) throws Exception {
        Point p = middleOfButton();
        Robot robot = new Robot();
        for (int i = 0; i < 50; i++) {
            robot.mouseMove(p.x + i % 2, p.y);
            robot.waitForIdle();
            WindowSnapshot s = SessionRegistry.describeSession(owner, id);
            if (s.updateCount > 0 && s.bounds.contains(p)) return s;
            Thread.sleep(100);
        }
        fail("the session saw no mouse move over the button");
        return null;
    }

    @Test
    public void awtSessionReportsTheComponentUnderTheMouse() throws Exception {
        long id = SessionRegistry.openSession(owner, 0);
        assertEquals(1, listeners());
        WindowSnapshot s = hover(owner, id);
        assertTrue(s.active && !s.failed);
        assertSame(app.frame, s.root);
        assertTrue(s.lastUpdate > 0);
        // The monitor reports what the hit test gives at the mouse's point.
        Point p = MouseInfo.getPointerInfo().getLocation();
        ComponentInspector2 hit = new ComponentInspector2(99, null);
        assertTrue(hit.invokeCommand(99, new Object[] {p.x, p.y}));
        assertSame(hit.result[0], s.component);
        assertEquals(hit.result[1], s.bounds);
        assertEquals(s.component.getClass().getName(), s.className);

        assertTrue(SessionRegistry.closeSession(owner, id));
        assertEquals(0, listeners());
        WindowSnapshot closed = SessionRegistry.describeSession(owner, id);
        assertTrue(!closed.active && closed.failed);
        assertNull(closed.component);
        assertEquals(0, closed.updateCount);
        // An unknown or closed id is ignored.
        assertTrue(SessionRegistry.closeSession(owner, id));
    }

    @Test
    public void secondSessionOfAKindDisplacesTheFirst() throws Exception {
        long first = SessionRegistry.openSession(owner, 0);
        long second = SessionRegistry.openSession(owner, 0);
        assertNotEquals(first, second);
        assertEquals(1, listeners());
        WindowSnapshot displaced = SessionRegistry.describeSession(owner, first);
        assertTrue(displaced.failed && !displaced.active);
        assertTrue(SessionRegistry.describeSession(owner, second).active);
        assertTrue(hover(owner, second).updateCount > 0);
        assertEquals(0, SessionRegistry.describeSession(owner, first).updateCount);
    }

    @Test
    public void closingByOwnerAndAll() throws Exception {
        Object other = new Object();
        long mine = SessionRegistry.openSession(owner, 0);
        SessionRegistry.closeAllOwnedBy(other);
        assertTrue(SessionRegistry.describeSession(owner, mine).active);
        SessionRegistry.closeAllOwnedBy(owner);
        assertTrue(SessionRegistry.describeSession(owner, mine).failed);
        assertEquals(0, listeners());

        long theirs = SessionRegistry.openSession(other, 0);
        SessionRegistry.closeAll();
        assertTrue(SessionRegistry.describeSession(other, theirs).failed);
        assertEquals(0, listeners());
    }

    @Test
    public void wrongOwnerNullOwnerAndUnknownKindAreRefused() throws Exception {
        long id = SessionRegistry.openSession(owner, 0);
        Object stranger = new Object();
        assertRefused(() -> SessionRegistry.describeSession(stranger, id));
        assertRefused(() -> SessionRegistry.closeSession(stranger, id));
        assertTrue(SessionRegistry.describeSession(owner, id).active);
        assertRefused(() -> SessionRegistry.openSession(null, 0));
        assertRefused(() -> SessionRegistry.openSession(owner, 1));
    }

    interface Call {
        Object run() throws Exception;
    }

    static void assertRefused(Call call) throws Exception {
        try {
            call.run();
            fail("no IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void javaFxMonitorIsNeverAvailable() throws Exception {
        // ComponentWatcher loads its JavaFX classes by hidden names, which are "" here.
        assertFalse(ComponentWatcher.isAvailable());
        assertArrayEquals(new Object[0], ComponentWatcher.getSnapshot());
        try {
            SessionRegistry.openSession(owner, 100);
            fail("kind 100 started");
        } catch (IllegalStateException expected) {
        }
        boolean[] ran = {false};
        try {
            ComponentWatcher.runOnEventThread(() -> ran[0] = true);
            fail("ran without JavaFX");
        } catch (ClassNotFoundException expected) {
        }
        assertFalse(ran[0]);
        assertRefused(() -> { ComponentWatcher.runOnEventThread(null); return null; });
    }

    @Test
    public void listWindowsHoldsTheTargetFrame() throws Exception {
        assertTrue(Arrays.asList(AwtEventMonitor.listWindows()).contains(app.frame));
    }
}
