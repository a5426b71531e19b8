package com.obmebex.automation;

import static com.obmebex.automation.SwingJobsTest.list;
import static com.obmebex.automation.SwingJobsTest.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import com.kingdee.bos.ctrl.swing.KDComboBox;
import nc.ui.pub.bizflow.BizFlowGraph;
import target.SwingTarget;

/**
 * The Swing handlers that answer only for third-party component classes, run on the stand-ins in the
 * target's Lists tab through the dispatcher the worker creates (ComponentInspector2).
 */
public class ThirdPartyHandlersTest {
    static SwingTarget app;

    @BeforeClass
    public static void start() throws Exception {
        app = SwingTarget.open();
        AutomationAgent.agentmain(null, null);
        SwingUtilities.invokeAndWait(() -> app.tabs.setSelectedIndex(2));
        SwingJobsTest.settle();
    }

    static List<Object> xywh(Rectangle r) {
        return Arrays.asList(r.x, r.y, r.width, r.height);
    }

    static Rectangle tabOnScreen(JTabbedPane pane, int index) {
        Rectangle r = pane.getBoundsAt(index);
        Point p = pane.getLocationOnScreen();
        return new Rectangle(p.x + r.x, p.y + r.y, r.width, r.height);
    }

    @Test
    public void kdComboBox() {
        ComboBoxPropertyAccessor h = new ComboBoxPropertyAccessor();
        assertTrue(h.accepts(app.kdCombo));
        assertTrue(h.accepts(new KDComboBox() { }));
        assertFalse(h.accepts(app.combo));
        assertEquals(Arrays.asList("north", "south"), list(5, app.kdCombo, "items"));
        assertEquals(Arrays.asList(2), list(5, app.kdCombo, "count"));
        result(6, app.kdCombo, "selectionindex", 1);
        assertEquals(Arrays.asList(1), list(5, app.kdCombo, "selectionindex"));
        result(6, app.kdCombo, "text", "north");
        assertEquals(Arrays.asList("north"), list(5, app.kdCombo, "text"));
        Point at = app.kdCombo.getLocationOnScreen();
        assertEquals(xywh(new Rectangle(at, app.kdCombo.getSize())), list(5, app.kdCombo, "bounds"));
    }

    @Test
    public void kdTabbedPaneAndTabView() {
        TabbedPaneAdapter h = new TabbedPaneAdapter();
        assertTrue(h.accepts(app.kdTabs) && h.accepts(app.tabView));
        assertFalse(h.accepts(app.tabs));
        // Through the tab view the handler works on the pane it sits in.
        assertEquals(Arrays.asList(2), list(5, app.tabView, "count"));
        assertEquals(xywh(new Rectangle(app.kdTabs.getLocationOnScreen(), app.kdTabs.getSize())),
                list(5, app.kdTabs, "bounds"));
        result(6, app.kdTabs, "selectionindex", 1);
        assertEquals(Arrays.asList(1), list(5, app.kdTabs, "selectionindex"));
        // The hit test records the tab, whose title and screen bounds the handler then reads.
        Rectangle tab = tabOnScreen(app.kdTabs, 0);
        Object[] hit = result(99, tab.x + tab.width / 2, tab.y + tab.height / 2);
        assertSame(app.kdTabs, hit[0]);
        assertEquals(tab, hit[1]);
        assertEquals(Arrays.asList("One"), list(5, app.kdTabs, "text"));
        assertEquals(xywh(tab), list(5, app.kdTabs, "bounds"));
    }

    @Test
    public void bizFlowGraph() {
        BizFlowCellHandler h = new BizFlowCellHandler();
        assertTrue(h.accepts(app.bizFlow));
        assertFalse(h.accepts(new BizFlowGraph() { }));
        // No cell recorded (the hit test's cell lookup has a hidden name): the graph's own screen bounds.
        assertEquals(xywh(new Rectangle(app.bizFlow.getLocationOnScreen(), app.bizFlow.getSize())),
                list(5, app.bizFlow, "bounds"));
    }

    @Test
    public void copyBasicTabbedPaneUi() {
        TabbedPaneHandler2 h = new TabbedPaneHandler2();
        assertTrue(h.accepts(app.copyTabs) && h.accepts(app.copyPanel));
        assertFalse(h.accepts(app.tabs));
        assertEquals(Arrays.asList(2), list(5, app.copyTabs, "count"));
        assertEquals(Arrays.asList(2), list(5, app.copyPanel, "count"));
        assertEquals(xywh(new Rectangle(app.copyPanel.getLocationOnScreen(), app.copyPanel.getSize())),
                list(5, app.copyPanel, "bounds"));
        // Only this handler accepts the panel; it sets the selection on the pane the panel sits in.
        result(6, app.copyPanel, "selectionindex", 1);
        assertEquals(Arrays.asList(1), list(5, app.copyTabs, "selectionindex"));
    }

    @Test
    public void basicExtTabbedPaneUi() {
        TabbedPaneAccessor h = new TabbedPaneAccessor();
        assertTrue(h.accepts(app.extTabs) && h.accepts(app.extPanel));
        assertFalse(h.accepts(app.tabs));
        assertEquals(Arrays.asList(2), list(5, app.extPanel, "count"));
        Point at = app.extTabs.getLocationOnScreen();
        assertEquals(xywh(new Rectangle(at, app.extTabs.getSize())), list(5, app.extPanel, "bounds"));
        result(6, app.extPanel, "selectionindex", 1);
        assertEquals(Arrays.asList(1), list(5, app.extPanel, "selectionindex"));
    }
}
