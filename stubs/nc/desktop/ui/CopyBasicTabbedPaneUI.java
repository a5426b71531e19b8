/*
 * Stands in for nc.desktop.ui.CopyBasicTabbedPaneUI, a tabbed-pane UI of a third-party Swing library, and
 * its nested ScrollableTabPanel, which TabbedPaneHandler2 names: it accepts a JTabbedPane whose UI has this
 * class name, or the panel, whose pane it finds by walking up the parents. The handler reaches the UI's tab
 * bounds and tab-at-point only through methods whose names are hidden, so neither class has members.
 */
package nc.desktop.ui;

import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class CopyBasicTabbedPaneUI extends BasicTabbedPaneUI {
    public static class ScrollableTabPanel extends JPanel {
    }
}
