/*
 * Stands in for com.kingdee.bos.ctrl.swing.plaf.KingdeeTabbedPaneUI, the tabbed-pane UI of a third-party
 * Swing library, for the sake of its nested TabView, which TabbedPaneAdapter names: a component inside a
 * tabbed pane, whose pane the handler finds by walking up the parents and whose recorded tab index it keeps
 * as a client property. The handler calls no member of either class.
 */
package com.kingdee.bos.ctrl.swing.plaf;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class KingdeeTabbedPaneUI extends BasicTabbedPaneUI {
    public static class TabView extends JComponent {
    }
}
