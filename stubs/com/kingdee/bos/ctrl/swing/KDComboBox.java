/*
 * Stands in for com.kingdee.bos.ctrl.swing.KDComboBox, a combo box of a third-party Swing library that
 * ComboBoxPropertyAccessor names (it tests the class name up the class hierarchy). The handler reads and
 * sets it only as a JComboBox, so the stand-in is a plain JComboBox under that name.
 */
package com.kingdee.bos.ctrl.swing;

import javax.swing.JComboBox;

public class KDComboBox extends JComboBox<Object> {
}
