/*
 * Stands in for nc.ui.pub.bizflow.BizFlowGraph, a flow-graph component of a third-party Swing library that
 * BizFlowCellHandler names (it tests the exact class name). The handler reads the component's bounds and
 * keeps the recorded cell text as a client property; it reaches the graph's cells only through methods
 * whose names are hidden, so the stand-in has no members of its own.
 */
package nc.ui.pub.bizflow;

import javax.swing.JComponent;

public class BizFlowGraph extends JComponent {
}
