/*
 * Stands in for nc.ui.plaf.basic.BasicExtTabbedPaneUI, a tabbed-pane UI of a third-party Swing library, and
 * its nested ScrollableTabPanel, which TabbedPaneAccessor names: it accepts a JTabbedPane whose UI class
 * name starts with this name, or the panel, whose pane it finds by walking up the parents. The handler
 * reaches the UI's tab bounds and tab-at-point only through methods whose names are hidden, so neither
 * class has members.
 */
package nc.ui.plaf.basic;

import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class BasicExtTabbedPaneUI extends BasicTabbedPaneUI {
    public static class ScrollableTabPanel extends JPanel {
    }
}
