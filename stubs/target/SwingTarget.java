/*
 * Target application: stands in for the Swing application that the agent is loaded into. A window
 * holding the component kinds the Swing handlers answer, with the third-party components (stand-ins
 * beside this package) in a panel of the Lists tab. Run it with `main`, or call open() from a test.
 */
package target;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import com.kingdee.bos.ctrl.swing.KDComboBox;
import com.kingdee.bos.ctrl.swing.KDTabbedPane;
import com.kingdee.bos.ctrl.swing.plaf.KingdeeTabbedPaneUI;
import nc.desktop.ui.CopyBasicTabbedPaneUI;
import nc.ui.plaf.basic.BasicExtTabbedPaneUI;
import nc.ui.pub.bizflow.BizFlowGraph;

public class SwingTarget {
    public JFrame frame;
    public JTable table;
    public JTree tree;
    public JList<String> list;
    public List awtList;
    public JTabbedPane tabs;
    public JComboBox<String> combo;
    public JEditorPane editor;
    public JLabel label;
    public JButton button;
    public KDComboBox kdCombo;
    public KDTabbedPane kdTabs;
    public KingdeeTabbedPaneUI.TabView tabView;
    public BizFlowGraph bizFlow;
    public JTabbedPane copyTabs;
    public CopyBasicTabbedPaneUI.ScrollableTabPanel copyPanel;
    public JTabbedPane extTabs;
    public BasicExtTabbedPaneUI.ScrollableTabPanel extPanel;

    /** Builds the window on the event thread and shows it. */
    public static SwingTarget open() throws Exception {
        final SwingTarget t = new SwingTarget();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                t.build();
            }
        });
        return t;
    }

    void build() {
        frame = new JFrame("Swing target");
        table = new JTable(new Object[][] {{"a1", "b1"}, {"a2", "b2"}, {"a3", "b3"}}, new Object[] {"A", "B"});
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
        DefaultMutableTreeNode fruit = new DefaultMutableTreeNode("fruit");
        fruit.add(new DefaultMutableTreeNode("apple"));
        fruit.add(new DefaultMutableTreeNode("pear"));
        root.add(fruit);
        root.add(new DefaultMutableTreeNode("stone"));
        tree = new JTree(root);
        tree.expandRow(1);
        list = new JList<String>(new String[] {"one", "two", "three"});
        awtList = new List(3);
        awtList.add("red");
        awtList.add("green");
        awtList.add("blue");
        combo = new JComboBox<String>(new String[] {"small", "medium", "large"});
        editor = new JEditorPane("text/plain", "editable text");
        label = new JLabel("A label");
        button = new JButton("Press");
        tabs = new JTabbedPane();
        tabs.addTab("Table", new JScrollPane(table));
        tabs.addTab("Tree", new JScrollPane(tree));
        JPanel lists = new JPanel(new GridLayout(1, 2));
        lists.add(new JScrollPane(list));
        lists.add(awtList);
        lists.add(buildThirdParty());
        tabs.addTab("Lists", lists);
        JPanel top = new JPanel();
        top.add(label);
        top.add(combo);
        top.add(button);
        frame.getContentPane().add(top, BorderLayout.NORTH);
        frame.getContentPane().add(tabs, BorderLayout.CENTER);
        frame.getContentPane().add(editor, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setBounds(40, 40, 480, 360);
        frame.setVisible(true);
    }

    /** The third-party components, one under another; each tab pane holds its nested panel in its first tab. */
    JPanel buildThirdParty() {
        kdCombo = new KDComboBox();
        kdCombo.addItem("north");
        kdCombo.addItem("south");
        kdTabs = new KDTabbedPane();
        kdTabs.setUI(new KingdeeTabbedPaneUI());
        tabView = new KingdeeTabbedPaneUI.TabView();
        kdTabs.addTab("One", tabView);
        kdTabs.addTab("Two", new JPanel());
        bizFlow = new BizFlowGraph();
        copyTabs = new JTabbedPane();
        copyTabs.setUI(new CopyBasicTabbedPaneUI());
        copyPanel = new CopyBasicTabbedPaneUI.ScrollableTabPanel();
        copyTabs.addTab("C1", copyPanel);
        copyTabs.addTab("C2", new JPanel());
        extTabs = new JTabbedPane();
        extTabs.setUI(new BasicExtTabbedPaneUI());
        extPanel = new BasicExtTabbedPaneUI.ScrollableTabPanel();
        extTabs.addTab("E1", extPanel);
        extTabs.addTab("E2", new JPanel());
        JPanel thirdParty = new JPanel(new GridLayout(0, 1));
        thirdParty.add(kdCombo);
        thirdParty.add(kdTabs);
        thirdParty.add(bizFlow);
        thirdParty.add(copyTabs);
        thirdParty.add(extTabs);
        return thirdParty;
    }

    public static void main(String[] args) throws Exception {
        open().frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }
}
