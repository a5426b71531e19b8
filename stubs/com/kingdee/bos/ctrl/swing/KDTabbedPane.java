/*
 * Stands in for com.kingdee.bos.ctrl.swing.KDTabbedPane, a tabbed pane of a third-party Swing library that
 * TabbedPaneAdapter names (it tests the class name up the class hierarchy). The handler uses it only as a
 * JTabbedPane, so the stand-in is a plain JTabbedPane under that name.
 */
package com.kingdee.bos.ctrl.swing;

import javax.swing.JTabbedPane;

public class KDTabbedPane extends JTabbedPane {
}
