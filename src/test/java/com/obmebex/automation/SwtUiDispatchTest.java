package com.obmebex.automation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obmebex.automation.awtmonitor.SessionRegistry;
import com.obmebex.automation.awtmonitor.WindowSnapshot;

import target.SwtTarget;

/** The SWT jobs, run as the worker runs them, against the SWT target in this JVM. */
public class SwtUiDispatchTest {
    static Shell shell;
    static SwtTarget root;

    @BeforeClass
    public static void startTarget() throws Exception {
        shell = SwtTarget.start();
        shell.getDisplay().syncExec(() -> root = (SwtTarget) shell.getChildren()[0]);
        // The agent is loaded as a host loads it, from a thread other than the application's UI thread.
        AutomationAgent.agentmain(null, null);
        assertTrue(SwtUiDispatch.IsSwtAvailable);
    }

    static Object[] run(int code, Object... args) {
        SwtUiDispatch d = new SwtUiDispatch(code, args);
        d.safeInvoke();
        assertNull(d.ResultException);
        return d.Result;
    }

    @Test
    public void windowBySwtHandle() {
        // Display.findWidget takes the widget's handle field, a 64-bit pointer on GTK.
        Object[] result = run(202, shell.handle);
        assertSame(shell, result[0]);
        assertEquals("org.eclipse.swt.widgets.Shell", result[1]);
    }

    @Test
    public void childrenWithTheirClassNames() {
        List<Object> result = Arrays.asList(run(204, root));
        assertEquals(Arrays.asList(root.button, "org.eclipse.swt.widgets.Button", "org.eclipse.swt.widgets.Control"),
                result.subList(0, 3));
        assertTrue(result.contains(root.field) && result.contains(root.list));
    }

    @Test
    public void namesOfAControl() {
        assertEquals("button", run(205, root.button, "membername")[0]);
        assertEquals("press", run(205, root.button, "name")[0]);
        assertArrayEquals(new Object[] {null}, run(205, root.field, "name"));
    }

    @Test
    public void setPropertyAnswersNull() {
        assertArrayEquals(new Object[] {null}, run(206, root.field, "text", "x"));
    }

    @Test
    public void specialProperties() {
        assertArrayEquals(new Object[] {true}, run(207, root.button, "enabled"));
        assertArrayEquals(new Object[] {true}, run(207, root.button, "visible"));
        assertArrayEquals(new Object[] {(int) root.button.handle}, run(207, root.button, "handle"));
        Object[] rect = run(207, root.field, "rect");
        assertEquals(4, rect.length);
        assertTrue((Integer) rect[2] > 0 && (Integer) rect[3] > 0);
    }

    @Test
    public void invokeSpecialAnswersNull() {
        assertArrayEquals(new Object[] {null}, run(209, root.button, "click"));
    }

    @Test
    public void childItemsAnswerNull() {
        assertArrayEquals(new Object[] {null}, run(210, root.list));
    }

    @Test
    public void itemPropertiesAnswerNull() {
        assertArrayEquals(new Object[] {null}, run(211, root.list, 0, "text"));
        assertArrayEquals(new Object[] {null}, run(212, root.list, 0, "rect"));
    }

    @Test
    public void setItemSpecialPropertyAnswersNull() {
        assertArrayEquals(new Object[] {null}, run(213, root.list, 0, "selected", true));
    }

    @Test
    public void sharedCodesThroughTheSwtOffset() {
        assertArrayEquals(new Object[] {"Pong"}, run(201));
        run(208, root.field, "setText", "typed");
        assertEquals("typed", run(208, root.field, "getText")[0]);
        String names = (String) run(214, root.button)[0];
        assertTrue(names, names.contains("G:getText:java.lang.String;"));
        assertSame(root.list, run(215, root, "list")[0]);
        assertArrayEquals(new Object[] {null}, run(216));
    }

    @Test
    public void monitorSessionReportsTheControlUnderTheMouse() throws Exception {
        Object owner = new Object();
        long id = SessionRegistry.openSession(owner, 200);
        Point[] middle = new Point[1];
        shell.getDisplay().syncExec(() -> middle[0] = root.button.toDisplay(root.button.getSize().x / 2, root.button.getSize().y / 2));
        WindowSnapshot s = null;
        for (int i = 0; i < 50 && (s == null || s.component != root.button); i++) {
            Event move = new Event();
            move.type = SWT.MouseMove;
            move.x = middle[0].x + i % 2;
            move.y = middle[0].y;
            shell.getDisplay().syncExec(() -> shell.getDisplay().post(move));
            Thread.sleep(100);
            s = SessionRegistry.describeSession(owner, id);
        }
        SessionRegistry.closeSession(owner, id);
        assertSame(root.button, s.component);
        assertSame(shell, s.root);
        assertEquals("org.eclipse.swt.widgets.Button", s.className);
        assertTrue(s.bounds.contains(middle[0].x, middle[0].y));
    }
}
