/*
 * Answers integer-coded automation commands against a Swing UI on the event dispatch thread.
 * execute hands this instance to SwingUtilities.invokeAndWait, and run delegates to the inherited
 * executeOrRecordFailure. dispatch switches on the command code, leaving its answer in the
 * inherited result array and any exception in failure. A static list of component handlers is
 * asked before the generic Swing logic for property reads, clicks, hit tests and path elements.
 * findComponentAt2 maps a screen point to a window or registered component and hit-tests down to a
 * child, while buildPath and resolvePath turn a component into a rule path and back.
 */
package com.obmebex.automation;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.accessibility.AccessibleContext;
import javax.swing.AbstractButton;
import javax.swing.ComboBoxEditor;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Also a Runnable so execute can pass the instance itself to invokeAndWait; each instance carries
 * one command code and its argument array, handed to CommandHandler by the constructor.
 */
public class MouseInjector extends CommandHandler implements Runnable {

	static {
		// Registration order is the lookup order. The loops over listeners in dispatch,
		// queryHandlers, buildPath and visitChildren stop at the first handler that accepts the
		// component and gives a usable answer, so a handler registered earlier shadows later ones
		// for the same component type. Setting a property is the exception, because there every
		// accepting handler is called.
		addListener(new ReflectiveAccessProbe());
		addListener(new PageScroller());
		addListener(new ComponentInspector());
		addListener(new RecordedRowTreeHandler());
		addListener(new ListComponentHandler2());
		addListener(new ListComponentHandler());
		addListener(new ListAdapter());
		addListener(new ComponentLocator());
		addListener(new ComponentLocator2());
		addListener(new ComponentDriver());
		addListener(new ComboBoxHandler());
		addListener(new TabbedPaneAdapter());
		addListener(new ComponentItemLocator());
		addListener(new ComponentProperties());
		addListener(new TabbedPaneSupport());
		addListener(new ExtTabbedPaneAdapter());
		addListener(new TabbedPaneHandler());
		addListener(new JTableHandler());
		addListener(new TableHeaderAdapter());
		addListener(new TreeHandler());
		addListener(new ListRecorder());
		addListener(new ListComponentAdapter());
		addListener(new ComboBoxProperties());
		addListener(new AccessibleRecorder());
	}

	public MouseInjector(int code, Object[] args) {
		super(code, args);
	}

	@Override
	public void execute() {
		// invokeAndWait blocks the calling thread until run has finished on the event dispatch
		// thread, so result and failure are settled when execute returns. Anything thrown there is
		// logged and stored, for example an InvocationTargetException when run lets an exception
		// escape, or an interruption. A Throwable that is not an Exception is wrapped, so failure
		// set here always holds an Exception.
		try {
			SwingUtilities.invokeAndWait(this);
		} catch (Throwable t) {
			ErrorHandler.logWarn(CallerKeyedStrings.decodeForCaller(""));
			t.printStackTrace();
			if (t instanceof Exception)
				failure = (Exception) t;
			else
				failure = new Exception(CallerKeyedStrings.decodeForCaller(""), t);
		}
	}

	@Override
	public void run() {
		executeOrRecordFailure();
	}

	/**
	 * Sends a full mouse gesture to the component synchronously through dispatchEvent, in the
	 * order entered, pressed, released, clicked, exited. All five events share one timestamp and
	 * coordinates relative to the component. Only the press, release and click carry the caller's
	 * modifiers, click count, popup flag and button; the enter and exit events carry none.
	 */
	public static void dispatchMouseEvents(Component component, int x, int y,
			int clickCount, boolean popupTrigger, int button, int modifiers,
			long when) {
		component.dispatchEvent(new MouseEvent(component,
				MouseEvent.MOUSE_ENTERED, when, 0, x, y, 0, false, 0));
		component.dispatchEvent(new MouseEvent(component,
				MouseEvent.MOUSE_PRESSED, when, modifiers, x, y, clickCount,
				popupTrigger, button));
		component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_RELEASED, when,
				modifiers, x, y, clickCount, popupTrigger, button));
		component.dispatchEvent(new MouseEvent(component,
				MouseEvent.MOUSE_CLICKED, when, modifiers, x, y, clickCount,
				popupTrigger, button));
		component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_EXITED, when, 0,
				x, y, 0, false, 0));
	}

	/**
	 * Command codes matched by dispatch, each selecting one branch there. A code that is not
	 * listed and is not handled by CommandHandler.dispatch makes dispatch return false.
	 */
	static final int CMD_SET_TREE_NODE = 13;

	static final int CMD_NOOP = 12;

	static final int CMD_HANDLES = 0;

	/**
	 * Window chosen by the previous windowAtPoint call. It is tried first while it still shows,
	 * contains the point and scores at least 10. It is cleared when no window contains the point
	 * or when checking it throws.
	 */
	private static Window lastWindow;

	static final int CMD_FRAME_BY_HANDLE = 2;

	static final int CMD_COMPONENT_AT = 99;

	static final int CMD_TREE_CHILDREN = 10;

	static final int CMD_NODE_INFO = 11;

	static final int CMD_GET_STATE = 7;

	static final int CMD_BUILD_PATH = 98;

	static final int CMD_WINDOW_BY_HANDLE = 3;

	static final int CMD_SET_PROPERTY = 6;

	static final int CMD_RESOLVE_PATH = 97;

	static final int CMD_GET_PROPERTY = 5;

	static final int CMD_CLICK = 96;

	static final int CMD_ACTION = 9;

	static final int CMD_CHILDREN = 4;

	/**
	 * Gives the superclass the first chance at the code, then handles its own codes. Every branch
	 * here returns true even when it leaves result unchanged. An Exception thrown inside a branch
	 * is stored in failure and also yields true, so false means only that the code is unknown.
	 */
	@Override
	public boolean dispatch(int code, Object[] args) {
		if (super.dispatch(code, args))
			return true;

		// Cleared before any branch runs so that a failure from an earlier command on this
		// instance is not reported for this one. result is not cleared, so a branch that never
		// assigns it leaves whatever value result already held.
		failure = null;
		try {
			// Answers getHandleValues as it is, while most other branches wrap single values in a
			// one-element array.
			if (code == CMD_HANDLES) {
				result = IndeedAutomation.getHandleValues();
				return true;
			}

			// Anything other than a Component answers a one-element array holding an empty string
			// instead of failing.
			if (code == CMD_BUILD_PATH) {
				Object a = args[0];
				if (a instanceof Component) {
					result = new Object[] { buildPath((Component) a) };
					return true;
				}
				result = new Object[] { "" };
				return true;
			}

			// resolvePath answers null, {null} or a flat list of component and rectangle pairs;
			// its own comment says when each occurs.
			if (code == CMD_RESOLVE_PATH) {
				result = resolvePath((String) args[0]);
				return true;
			}

			// Needs Integer screen coordinates in args[0] and args[1] and takes an optional
			// Integer component id in args[2], where 0 means no id. A hit answers
			// findComponentAt2's triple of component, scaled screen rectangle and label. Malformed
			// arguments or no hit answer {null} instead of failing.
			if (code == CMD_COMPONENT_AT) {
				if (args != null && args.length >= 2 && args[0] instanceof Integer
						&& args[1] instanceof Integer) {
					int x = (Integer) args[0];
					int y = (Integer) args[1];

					int componentId = 0;
					if (args.length >= 3 && args[2] instanceof Integer) {
						componentId = (Integer) args[2];
					}

					log(CallerKeyedStrings.decodeForCaller(""), new StringBuilder().insert(0,
							CallerKeyedStrings.decodeForCaller("")).append(x)
							.append(CallerKeyedStrings.decodeForCaller("")).append(y)
							.append(CallerKeyedStrings.decodeForCaller("")).append(componentId).toString());
					Object[] resolved = null;
					// Lookup errors are only logged. When findComponentAt2 returns null, reading
					// resolved[0] in the log line throws and lands here with resolved already
					// null, so the check below answers {null}.
					try {
						resolved = findComponentAt2(x, y, componentId);
						log(CallerKeyedStrings.decodeForCaller(""),
								new StringBuilder().insert(0, CallerKeyedStrings.decodeForCaller(""))
										.append(resolved[0].getClass().getName())
										.append(CallerKeyedStrings.decodeForCaller("")).append(resolved[1]).toString());
					} catch (Throwable t) {
						log(CallerKeyedStrings.decodeForCaller(""),
								new StringBuilder().insert(0, CallerKeyedStrings.decodeForCaller("")).append(t).toString());
					}

					if (resolved != null && resolved.length >= 2 && resolved[0] != null) {
						result = resolved;
						return true;
					}

					result = new Object[] { null };
					return true;
				}

				log(CallerKeyedStrings.decodeForCaller(""),
						new StringBuilder()
								.insert(0, CallerKeyedStrings.decodeForCaller(""))
								.append(args == null ? CallerKeyedStrings.decodeForCaller("")
										: new StringBuilder().insert(0, CallerKeyedStrings.decodeForCaller(""))
												.append(args.length).toString())
								.toString());
				result = new Object[] { null };
				return true;
			}

			// Answers the frame for the handle id together with the names of its class and of its
			// next two superclasses. For example, a JFrame subclass gives its own name,
			// javax.swing.JFrame and java.awt.Frame. An unknown id answers {null}. The bounds are
			// logged as a warning first.
			if (code == CMD_FRAME_BY_HANDLE) {
				Integer idObj = (Integer) args[0];
				int id = idObj.intValue();
				Component c = IndeedAutomation.findFrameByHandle(id);
				if (c != null)
					ErrorHandler.logWarn(c.getBounds().toString());
				if (c != null) {
					result = new Object[] { c, c.getClass().getName(),
							c.getClass().getSuperclass().getName(),
							c.getClass().getSuperclass().getSuperclass().getName() };
					return true;
				}
				result = new Object[] { null };
				return true;
			}

			// Same answer shape as the frame lookup, but through the window handle lookup and
			// without logging the bounds.
			if (code == CMD_WINDOW_BY_HANDLE) {
				Integer idObj = (Integer) args[0];
				int id = idObj.intValue();
				Component c = IndeedAutomation.findWindowByHandle(id);
				if (c != null) {
					result = new Object[] { c, c.getClass().getName(), c.getClass().getSuperclass().getName(),
							c.getClass().getSuperclass().getSuperclass().getName() };
					return true;
				}
				result = new Object[] { null };
				return true;
			}

			// Answers a flat array in which each child is followed by the full names of its class
			// chain up to java.lang.Object, so the number of names varies per child. A JButton
			// child adds itself plus six names, javax.swing.JButton through java.lang.Object. A
			// null or non-Component argument returns without touching result.
			if (code == CMD_CHILDREN) {
				Object a = args[0];
				if (a == null || !(a instanceof Component)) {
					return true;
				}
				Object[] a2 = IndeedAutomation.getChildComponents(a);
				List<Object> row = new ArrayList<Object>();
				for (int i = 0; i < a2.length; i++) {
					Object c = a2[i];
					row.add(c);
					Class<?> clazz = c.getClass();
					for (; clazz != null; clazz = clazz.getSuperclass()) {
						row.add(clazz.getName());
					}
				}
				result = row.toArray();

				return true;
			}

			// Registered handlers go first: the first one whose isList accepts the object and
			// whose getPropertyValues returns non-null supplies the whole answer. Otherwise the
			// built-in keys below are compared in order. A key whose type guard fails drops
			// through to the next comparison and finally to a reflective call. result starts as
			// {null}, so any miss or null value answers {null}.
			if (code == CMD_GET_PROPERTY) {
				Object a = args[0];
				String args2 = (String) args[1];
				result = new Object[] { null };
				boolean done = false;
				for (Iterator i = listeners.iterator(); i.hasNext();) {
					ComponentAccessor ca = (ComponentAccessor) i.next();
					if (ca.isList(a)) {
						Object[] row = ca.getPropertyValues(a, args2);
						if (row != null) {
							result = row;
							done = true;
							break;
						}
					}
				}
				if (!done) {
					// Built-in keys read the component name, the value of
					// ReflectionUtils.findComponentFieldName, frame and dialog titles, the
					// accessible name and description, button pressed and selected state, combo
					// box editor text and a table's header.
					if (args2.equals(CallerKeyedStrings.decodeForCaller("")) && a instanceof Component)
						result = new Object[] { ((Component) a).getName() };
					else if (args2.equals(CallerKeyedStrings.decodeForCaller("")) && a instanceof Component)
						result = new Object[] { ReflectionUtils.findComponentFieldName(a) };
					else if (args2.equals(CallerKeyedStrings.decodeForCaller("")) && a instanceof Frame)
						result = new Object[] { ((Frame) a).getTitle() };
					else if (args2.equals(CallerKeyedStrings.decodeForCaller("")) && a instanceof Dialog)
						result = new Object[] { ((Dialog) a).getTitle() };
					else if (args2.equals(CallerKeyedStrings.decodeForCaller("")) && a instanceof Component) {
						// getAccessibleContext may return null, in which case result stays {null}.
						AccessibleContext ac = ((Component) a).getAccessibleContext();
						if (ac != null)
							result = new Object[] { ac.getAccessibleName() };
					} else if (args2.equals(CallerKeyedStrings.decodeForCaller("")) && a instanceof Component) {
						AccessibleContext ac = ((Component) a).getAccessibleContext();
						if (ac != null)
							result = new Object[] { ac.getAccessibleDescription() };
					} else if (args2.equals(CallerKeyedStrings.decodeForCaller("")))
						result = new Object[] { booleanToBoolean(a instanceof AbstractButton
								&& ((AbstractButton) a).getModel().isPressed()) };
					else if (args2.equals(CallerKeyedStrings.decodeForCaller("")))
						result = new Object[] { booleanToBoolean(a instanceof AbstractButton
								&& ((AbstractButton) a).getModel().isSelected()) };
					else if (args2.equals(CallerKeyedStrings.decodeForCaller(""))) {
						// Reads the editor's current item, so an editable combo box reports the
						// text in its editor. Without an editor or item, and for any object that
						// is not a combo box, the answer is an empty string.
						String text = "";
						if (a instanceof JComboBox) {
							JComboBox b = (JComboBox) a;
							ComboBoxEditor e = b.getEditor();
							if (e != null) {
								Object item = e.getItem();
								if (item != null)
									text = item.toString();
							}
						}
						result = new Object[] { text };
					} else if (args2.equals(CallerKeyedStrings.decodeForCaller("")) && a instanceof JTable) {
						JTableHeader h = ((JTable) a).getTableHeader();
						result = new Object[] { h };
					} else if (args2.equals("")) {
						// Checks types in a fixed order (text components, labels, buttons, frames,
						// dialogs) and takes the first that applies. A null text or any other type
						// keeps {null}.
						String d = null;
						if (a instanceof JTextComponent)
							d = ((JTextComponent) a).getText();
						else if (a instanceof JLabel)
							d = ((JLabel) a).getText();
						else if (a instanceof AbstractButton)
							d = ((AbstractButton) a).getText();
						else if (a instanceof Frame)
							d = ((Frame) a).getTitle();
						else if (a instanceof Dialog)
							d = ((Dialog) a).getTitle();
						if (d != null)
							result = new Object[] { d };
					} else {
						// Fallback: the key is used as the name of a no-argument method found by
						// ReflectionUtils.findMethod and invoked on the object. A missing method
						// or a null return keeps {null}, and any exception also answers {null}.
						try {
							Method m = ReflectionUtils.findMethod(a, args2,
									new Class[0]);
							if (m != null) {
								Object o = m.invoke(a);
								if (o != null)
									result = new Object[] { o };
							}
						} catch (Exception e) {
							result = new Object[] { null };
						}
					}
				}
				return true;
			}

			// Reads state selected by the key in args[1]; several keys also need an index in
			// args[2]. Rectangle keys answer four Integers: x, y, width, height. A key with no
			// matching branch leaves result unchanged.
			if (code == CMD_GET_STATE) {
				Object a = args[0];
				String args2 = (String) args[1];
				ErrorHandler.logWarn(new StringBuilder().insert(0, CallerKeyedStrings.decodeForCaller(""))
						.append(args2).toString());
				// Answers the handle of the component's window as given by getWindowHandle.
				if (args2.equals(CallerKeyedStrings.decodeForCaller("")) && a instanceof Component) {
					result = new Object[] { IndeedAutomation.getWindowHandle((Component) a) };
					return true;
				}
				// getBounds is relative to the parent, so the top-left corner is converted to
				// screen coordinates and combined with the component's own width and height, then
				// scaled for the screen.
				if (args2.equals(CallerKeyedStrings.decodeForCaller("")) && a instanceof Component) {
					Rectangle r = ((Component) a).getBounds();
					Point origin = new Point(0, 0);
					SwingUtilities.convertPointToScreen(origin, (Component) a);
					r = new Rectangle(origin.x, origin.y, r.width, r.height);
					r = ScreenScaling.scaleRectangleToScreen(r);
					result = new Object[] { Integer.valueOf(r.x), Integer.valueOf(r.y),
							Integer.valueOf(r.width), Integer.valueOf(r.height) };
					return true;
				} else if (args2.equals(CallerKeyedStrings.decodeForCaller("")) && a instanceof Component) {
					Rectangle r = ((Component) a).getBounds();
					Point origin = new Point(0, 0);
					SwingUtilities.convertPointToScreen(origin, (Component) a);
					r = new Rectangle(origin.x, origin.y, r.width, r.height);
					if (((Component) a).getParent() instanceof JViewport) {
						JViewport vp = (JViewport) ((Component) a).getParent();
						Rectangle vpr = vp.getBounds();
						Point vpOrigin = new Point(0, 0);
						SwingUtilities.convertPointToScreen(vpOrigin, vp);
						vpr.x = vpOrigin.x;
						vpr.y = vpOrigin.y;
						r = r.intersection(vpr);
					}
					r = ScreenScaling.scaleRectangleToScreen(r);
					result = new Object[] { Integer.valueOf(r.x), Integer.valueOf(r.y),
							Integer.valueOf(r.width), Integer.valueOf(r.height) };
					return true;
				} else if (args2.equals(CallerKeyedStrings.decodeForCaller(""))) {
					// True when the object is a Component with a parent. Anything else answers
					// false, including a top-level frame, which has no parent.
					if (a instanceof Component)
						result = new Object[] { booleanToBoolean(((Component) a).getParent() != null) };
					else
						result = new Object[] { booleanToBoolean(false) };
					return true;
				} else if (args2.equals(CallerKeyedStrings.decodeForCaller("")) && a instanceof Component) {
					// Starts from isShowing, then walks up to the nearest enclosing JViewport.
					// There the component's bounds, converted into the viewport's space, must
					// overlap the viewport's visible area. Only that first viewport is checked,
					// and the walk stops at once when the component is not showing. This is the
					// same rule as isVisibleOnScreen.
					Component widget = (Component) a;
					boolean visible = widget.isShowing();
					Component p = widget.getParent();
					while (p != null) {
						if (visible) {
							if (p instanceof JViewport) {
								JViewport vp = (JViewport) p;
								Rectangle bounds = SwingUtilities.convertRectangle(widget
										.getParent(), widget.getBounds(), vp);
								Rectangle vpBounds = new Rectangle(0, 0,
										vp.getWidth(), vp.getHeight());
								if (!vpBounds.intersects(bounds))
									visible = false;
								break;
							}
							p = p.getParent();
						} else {
							break;
						}
					}
					result = new Object[] { booleanToBoolean(visible) };
					return true;
				} else if (args2.equals(CallerKeyedStrings.decodeForCaller(""))) {
					// The enabled and focus keys cast without a type check, so a non-Component
					// throws ClassCastException, which the outer catch records in failure.
					result = new Object[] { booleanToBoolean(((Component) a).isEnabled()) };
					return true;
				} else if (args2.equals(CallerKeyedStrings.decodeForCaller(""))) {
					result = new Object[] { booleanToBoolean(((Component) a).hasFocus()) };
					return true;
				} else if (args2.equals(CallerKeyedStrings.decodeForCaller("")) && a instanceof JTabbedPane) {
					// The tab index comes from args[2]; an index out of range throws and ends up
					// in failure.
					Integer index = (Integer) args[2];
					JTabbedPane tp = (JTabbedPane) a;
					result = new Object[] { tp.getTitleAt(index.intValue()) };
					return true;
				} else if (args2.equals(CallerKeyedStrings.decodeForCaller("")) && a instanceof JTabbedPane) {
					// getBoundsAt is relative to the tab pane and is only scaled, not moved to the
					// screen. A null rectangle, as for a tab not currently shown, answers four
					// zeros.
					Integer index = (Integer) args[2];
					JTabbedPane tabs = (JTabbedPane) a;
					Rectangle r = tabs.getBoundsAt(index.intValue());
					if (r != null) {
						r = ScreenScaling.scaleRectangleToScreen(r);
						result = new Object[] { Integer.valueOf(r.x), Integer.valueOf(r.y),
								Integer.valueOf(r.width), Integer.valueOf(r.height) };
						return true;
					}
					result = new Object[] { Integer.valueOf(0), Integer.valueOf(0),
							Integer.valueOf(0), Integer.valueOf(0) };
					return true;
				} else if (args2.equals(CallerKeyedStrings.decodeForCaller("")) && a instanceof JTableHeader) {
					Integer index = (Integer) args[2];
					JTableHeader th = (JTableHeader) a;
					Rectangle r = th.getHeaderRect(index.intValue());
					if (r != null) {
						r = ScreenScaling.scaleRectangleToScreen(r);
						result = new Object[] { Integer.valueOf(r.x), Integer.valueOf(r.y),
								Integer.valueOf(r.width), Integer.valueOf(r.height) };
						return true;
					}
					result = new Object[] { Integer.valueOf(0), Integer.valueOf(0),
							Integer.valueOf(0), Integer.valueOf(0) };
					return true;
				} else if (args2.equals(CallerKeyedStrings.decodeForCaller("")) && a instanceof JList) {
					int index = ((Integer) args[2]).intValue();
					JList jl = (JList) a;
					Rectangle r = jl.getCellBounds(index, index);
					if (r != null) {
						r = ScreenScaling.scaleRectangleToScreen(r);
						result = new Object[] { Integer.valueOf(r.x), Integer.valueOf(r.y),
								Integer.valueOf(r.width), Integer.valueOf(r.height) };
						return true;
					}
					result = new Object[] { Integer.valueOf(0), Integer.valueOf(0),
							Integer.valueOf(0), Integer.valueOf(0) };
					return true;
				} else if (args2.equals(CallerKeyedStrings.decodeForCaller("")) && a instanceof JList) {
					int index = ((Integer) args[2]).intValue();
					result = new Object[] { ((JList) a).getModel().getElementAt(index).toString() };
					return true;
				} else if (args2.equals(CallerKeyedStrings.decodeForCaller("")) && a instanceof JList) {
					result = new Object[] { Integer.valueOf(((JList) a).getModel()
							.getSize()) };
					return true;
				} else if (args2.equals(CallerKeyedStrings.decodeForCaller("")) && a instanceof JList) {
					int index = ((Integer) args[2]).intValue();
					result = new Object[] { ((JList) a).getModel().getElementAt(index) };
					return true;
				} else if (args2.equals(CallerKeyedStrings.decodeForCaller("")) && a instanceof JList) {
					int index = ((Integer) args[2]).intValue();
					JList li = (JList) a;
					Component c = li.getCellRenderer()
							.getListCellRendererComponent(li, li.getModel()
									.getElementAt(index), index, li
									.isSelectedIndex(index), false);
					result = new Object[] { c };
					return true;
				} else if (args2.equals(CallerKeyedStrings.decodeForCaller("")) && a instanceof JTree) {
					JTree t = (JTree) a;
					TreeModel m = t.getModel();
					Object root = m.getRoot();
					result = new Object[] { root };
				}
				return true;
			}

			// Unlike property reads, every handler that accepts the object gets setProperty, and
			// the built-in handling below still runs afterwards. Success answers an empty array
			// and any exception answers {null}, so the two outcomes differ by length.
			if (code == CMD_SET_PROPERTY) {
				try {
					Object a = args[0];
					String args2 = (String) args[1];
					Object value = args[2];
					for (Iterator i = listeners.iterator(); i.hasNext();) {
						ComponentAccessor ca = (ComponentAccessor) i.next();
						if (ca.isList(a))
							ca.setProperty(a, args2, value);
					}
					// Sets the button model's selection from a Boolean value; objects that are not
					// buttons are skipped silently.
					if (args2.equals(CallerKeyedStrings.decodeForCaller(""))) {
						if (a instanceof AbstractButton)
							((AbstractButton) a).getModel().setSelected(
									((Boolean) value).booleanValue());
					} else if (args2.equals(CallerKeyedStrings.decodeForCaller("")) && a instanceof JComboBox) {
						JComboBox cb = (JComboBox) a;
						ComboBoxEditor ce = cb.getEditor();
						if (ce != null)
							ce.setItem(value);
					} else {
						// The key names a one-argument method whose parameter type is
						// ReflectionUtils.toPrimitiveClass of the value's class, so a setter
						// declared with a primitive parameter can be found from the boxed value.
						// If findMethod finds nothing, the invoke line fails and the catch answers
						// {null}.
						Method m = ReflectionUtils.findMethod(a, args2,
								new Class[] { ReflectionUtils.toPrimitiveClass(value
										.getClass()) });
						m.invoke(a, new Object[] { value });
					}
					result = new Object[0];
					return true;
				} catch (Exception e) {
					result = new Object[] { null };
					return true;
				}
			}

			// Performs UI actions selected by the key in args[1]; this branch never assigns
			// result.
			if (code == CMD_ACTION) {
				Object a = args[0];
				String args2 = (String) args[1];
				if (a instanceof Component) {
					Component c = (Component) a;
					if (args2.equals(CallerKeyedStrings.decodeForCaller(""))) {
						// scroll every enclosing viewport and select every enclosing tab
						Container p = c.getParent(), prev = null;
						// At each viewport, the current rectangle is scrolled into view and c then
						// becomes that viewport. The next outer viewport therefore scrolls the
						// inner viewport into view, so nested scroll panes are revealed from the
						// inside out. At a JTabbedPane, prev (the child on the path below it) is
						// selected; the exception when prev is not one of its tabs is ignored.
						while (p != null) {
							if (p instanceof JViewport) {
								JViewport vp = (JViewport) p;
								Rectangle r = SwingUtilities.convertRectangle(c
										.getParent(), c.getBounds(), vp);
								vp.scrollRectToVisible(r);
								c = vp;
							}
							if (p instanceof JTabbedPane) {
								JTabbedPane tp = (JTabbedPane) p;
								try {
									tp.setSelectedComponent(prev);
								} catch (Exception e) {
								}
							}
							prev = p;
							p = p.getParent();
						}
					} else if (args2.equals(CallerKeyedStrings.decodeForCaller(""))) {
						// requestFocus only asks for focus; the component gets it only once the
						// focus system grants the request.
						c.requestFocus();
					}
				}
				// For a table, row args[2] and column args[3] name a cell. getCellRect with
				// includeSpacing true includes the intercell gap in the rectangle scrolled into
				// view.
				if (a instanceof JTable) {
					JTable t = (JTable) a;
					if (args.length > 2) {
						if (args2.equals(CallerKeyedStrings.decodeForCaller(""))) {
							int row = ((Integer) args[2]).intValue();
							int col = ((Integer) args[3]).intValue();
							Container vp = t.getParent();
							Rectangle r = t.getCellRect(row, col, true);
							t.scrollRectToVisible(r);
						}
					}
				}
				return true;
			}

			// Resolves the node from child indexes in args[1] onward and answers its child indexes
			// as Integers; a node with three children gives {0, 1, 2}. A leaf answers an empty
			// array even if the model reports children. An argument that is not a tree leaves
			// result unchanged.
			if (code == CMD_TREE_CHILDREN) {
				Object a = args[0];
				if (a instanceof JTree) {
					JTree tree = (JTree) a;
					TreeModel m = tree.getModel();
					Object[] path = resolveTreePath(m, args, 1);
					Object parent = path[path.length - 1];
					int c = m.getChildCount(parent);
					if (m.isLeaf(parent)) {
						c = 0;
					}
					result = new Object[c];
					for (int i = 0; i < c; i++) {
						result[i] = Integer.valueOf(i);
					}
				}
				return true;
			}

			// tree node and table row, column and cell information
			if (code == CMD_NODE_INFO) {
				// For a tree, the node path comes from args[2] onward, and the last element of the
				// resolved path is the node queried; the key in args[1] chooses the answer.
				Object a = args[0];
				String args2 = (String) args[1];
				if (a instanceof JTree) {
					JTree tree = (JTree) a;
					TreeModel m = tree.getModel();
					Object[] path = resolveTreePath(m, args, 2);
					TreePath tp2 = new TreePath(path);
					Object c = path[path.length - 1];
					// The text answer uses the node object's toString, while the next branch
					// answers the node object itself.
					if (args2.equals("")) {
						result = new Object[] { c.toString() };
						return true;
					} else if (args2.equals(CallerKeyedStrings.decodeForCaller(""))) {
						result = new Object[] { c };
						return true;
					} else if (args2.equals(CallerKeyedStrings.decodeForCaller(""))) {
						// getPathBounds is in tree coordinates and returns null when the node is
						// not viewable; the answer is then four zeros.
						Rectangle r = tree.getPathBounds(tp2);
						if (r != null) {
							r = ScreenScaling.scaleRectangleToScreen(r);
							result = new Object[] { Integer.valueOf(r.x),
									Integer.valueOf(r.y),
									Integer.valueOf(r.width),
									Integer.valueOf(r.height) };
							return true;
						} else {
							result = new Object[] { Integer.valueOf(0),
									Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0) };
						}
						return true;
					} else if (args2.equals(CallerKeyedStrings.decodeForCaller(""))) {
						result = new Object[] { booleanToBoolean(tree.isPathSelected(tp2)) };
						return true;
					} else if (args2.equals(CallerKeyedStrings.decodeForCaller(""))) {
						result = new Object[] { booleanToBoolean(tree.isVisible(tp2)) };
						return true;
					} else if (args2.equals(CallerKeyedStrings.decodeForCaller(""))) {
						// getRowForPath gives -1 when the path is not viewable, and isExpanded
						// with -1 answers false.
						int row = tree.getRowForPath(tp2);
						result = new Object[] { booleanToBoolean(tree.isExpanded(row)) };
					}
					return true;
				}
				if (a instanceof JTable) {
					JTable t = (JTable) a;
					// The row rectangle spans from the first column's cell to the last column's
					// cell. With column 0 at x 0 and width 50 and the last column at x 200 and
					// width 80, the width is 200 + 80 - 0 = 280, with the row's height. It stays
					// in table coordinates and is only scaled.
					if (args2.equals(CallerKeyedStrings.decodeForCaller(""))) {
						int row = ((Integer) args[2]).intValue();
						Rectangle r1 = t.getCellRect(row, 0, true);
						int last = t.getColumnCount() - 1;
						Rectangle r2 = t.getCellRect(row, last, true);
						Rectangle r = new Rectangle(r1.x, r1.y, r2.x + r2.width
								- r1.x, r1.height);
						r = ScreenScaling.scaleRectangleToScreen(r);
						result = new Object[] { Integer.valueOf(r.x), Integer.valueOf(r.y),
								Integer.valueOf(r.width), Integer.valueOf(r.height) };
					} else if (args2.equals(CallerKeyedStrings.decodeForCaller(""))) {
						// The column rectangle spans from row 0 to the last row in the same way,
						// so its height is the last row's y plus its height, minus the first row's
						// y.
						int col = ((Integer) args[2]).intValue();
						Rectangle r1 = t.getCellRect(0, col, true);
						int last = t.getRowCount() - 1;
						Rectangle r2 = t.getCellRect(last, col, true);
						Rectangle r = new Rectangle(r1.x, r1.y, r1.width, r2.y
								+ r2.height - r1.y);
						r = ScreenScaling.scaleRectangleToScreen(r);
						result = new Object[] { Integer.valueOf(r.x), Integer.valueOf(r.y),
								Integer.valueOf(r.width), Integer.valueOf(r.height) };
					} else if (args2.equals(CallerKeyedStrings.decodeForCaller(""))) {
						// Cell rectangle for row args[2] and column args[3], both given as view
						// indexes.
						int row = ((Integer) args[2]).intValue();
						int col = ((Integer) args[3]).intValue();
						Rectangle r = t.getCellRect(row, col, true);
						r = ScreenScaling.scaleRectangleToScreen(r);
						result = new Object[] { Integer.valueOf(r.x), Integer.valueOf(r.y),
								Integer.valueOf(r.width), Integer.valueOf(r.height) };
					} else if (args2.equals(CallerKeyedStrings.decodeForCaller(""))) {
						// Reads the model, so the view row and column are converted to model
						// indexes first; otherwise a sorted table or one with reordered columns
						// would answer another cell's value.
						int row = ((Integer) args[2]).intValue();
						int col = ((Integer) args[3]).intValue();
						row = convertRowToModel(t, row);
						col = t.convertColumnIndexToModel(col);
						Object v = t.getModel().getValueAt(row, col);
						if (v != null) {
							result = new Object[] { v.toString() };
						} else {
							result = new Object[] { null };
						}
					} else if (args2.equals(CallerKeyedStrings.decodeForCaller(""))) {
						// Same conversion as above, but the raw value is answered.
						int row = ((Integer) args[2]).intValue();
						int col = ((Integer) args[3]).intValue();
						row = convertRowToModel(t, row);
						col = t.convertColumnIndexToModel(col);
						Object v = t.getModel().getValueAt(row, col);
						if (v != null) {
							result = new Object[] { v };
						} else {
							result = new Object[] { null };
						}
					} else if (args2.equals(CallerKeyedStrings.decodeForCaller(""))) {
						// JTable.getValueAt and getCellRenderer take view indexes, so no
						// conversion is needed here. The renderer is asked as not selected and not
						// focused.
						int row = ((Integer) args[2]).intValue();
						int col = ((Integer) args[3]).intValue();
						Object v = t.getValueAt(row, col);
						TableCellRenderer tr = t.getCellRenderer(row, col);
						if (tr != null) {
							Component c = tr.getTableCellRendererComponent(t, v, false, false, row, col);
							result = new Object[] { c };
						} else {
							result = new Object[] { null };
						}
					}
				}
				return true;
			}

			// Handlers that implement CallFilter get the first chance. The first one that accepts
			// the object and key makes the answer TRUE, and no event is sent from here.
			if (code == CMD_CLICK) {
				Object a = args[0];
				String args2 = (String) args[1];
				boolean done = false;
				for (Iterator i = listeners.iterator(); i.hasNext();) {
					ComponentAccessor ca = (ComponentAccessor) i.next();
					if (ca.isList(a) && ca instanceof CallFilter) {
						CallFilter cf = (CallFilter) ca;
						if (cf.accept(a, args2, args)) {
							done = true;
							result = new Object[] { Boolean.TRUE };
							break;
						}
					}
				}
				if (!done) {
					if (a instanceof Component) {
						Component c = (Component) a;
						// The default click point is the component's centre, for example (60, 15)
						// for a 120x30 button. args[2] and args[3] override it only when both are
						// Integers. The coordinates are relative to the component, matching the
						// event source.
						int x = c.getWidth() / 2;
						int y2 = c.getHeight() / 2;
						if (args.length > 3) {
							if (args[2] instanceof Integer
									&& args[3] instanceof Integer) {
								x = ((Integer) args[2]).intValue();
								y2 = ((Integer) args[3]).intValue();
							}
						}
						// The defaults describe a single left click. One key raises the click
						// count to 2, and another turns the click into a right-button popup
						// trigger.
						int clickCount = 1;
						boolean popupTrigger = false;
						int button = MouseEvent.BUTTON1;
						int modifiers = InputEvent.BUTTON1_MASK;
						if (CallerKeyedStrings.decodeForCaller("").equalsIgnoreCase(
								args2)) {
							clickCount = 2;
						} else if (CallerKeyedStrings.decodeForCaller("").equalsIgnoreCase(
								args2)) {
							popupTrigger = true;
							modifiers = InputEvent.BUTTON3_MASK;
							button = MouseEvent.BUTTON3;
						}
						// One timestamp is shared by every event of the gesture.
						long when = System.currentTimeMillis();

						// Events are sent only for a popup, a double click or one of three further
						// keys. Any other key dispatches nothing but still answers TRUE.
						if (popupTrigger
								|| clickCount > 1
								|| CallerKeyedStrings.decodeForCaller("").equalsIgnoreCase(
										args2)
								|| CallerKeyedStrings.decodeForCaller("").equalsIgnoreCase(
										args2)
								|| CallerKeyedStrings.decodeForCaller("").equalsIgnoreCase(
										args2)) {
							// One key sends only the press and another sends only the release.
							// After the release, a click event follows only for a single click
							// that is not a popup trigger.
							if (CallerKeyedStrings.decodeForCaller("")
									.equalsIgnoreCase(args2)) {
								c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED,
										when, modifiers, x, y2, clickCount,
										popupTrigger, button));
							} else if (CallerKeyedStrings.decodeForCaller("").equalsIgnoreCase(args2)) {
								c.dispatchEvent(new MouseEvent(c,
										MouseEvent.MOUSE_RELEASED, when,
										modifiers, x, y2, clickCount,
										popupTrigger, button));
								if (clickCount == 1 && !popupTrigger) {
									c.dispatchEvent(new MouseEvent(c,
											MouseEvent.MOUSE_CLICKED, when,
											modifiers, x, y2, clickCount,
											popupTrigger, button));
								}
							} else {
								// All other cases send the full enter, press, release, click and
								// exit sequence, like dispatchMouseEvents.
								c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_ENTERED,
										when, 0, x, y2, 0, false, 0));
								c.dispatchEvent(new MouseEvent(c,
										MouseEvent.MOUSE_PRESSED, when,
										modifiers, x, y2, clickCount,
										popupTrigger, button));
								c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, when,
										modifiers, x, y2, clickCount,
										popupTrigger, button));
								c.dispatchEvent(new MouseEvent(c,
										MouseEvent.MOUSE_CLICKED, when,
										modifiers, x, y2, clickCount,
										popupTrigger, button));
								c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_EXITED, when,
										0, x, y2, 0, false, 0));
							}
						}
						result = new Object[] { Boolean.TRUE };
						return true;
					} else
						result = new Object[] { Boolean.FALSE };
				}
				return true;
			}

			if (code == CMD_NOOP) {
				return true;
			}

			// Changes a tree node chosen by child indexes from args[3] onward, using the value in
			// args[2]. One key expands or collapses the node's row from a Boolean, one makes the
			// path visible and scrolls to it, and one adds it to or removes it from the selection.
			if (code == CMD_SET_TREE_NODE) {
				Object a = args[0];
				String args2 = (String) args[1];
				Object value = args[2];
				if (a instanceof JTree) {
					JTree tree = (JTree) a;
					Object[] path = resolveTreePath(tree.getModel(), args, 3);
					TreePath tp2 = new TreePath(path);
					if (args2.equals(CallerKeyedStrings.decodeForCaller(""))) {
						// getRowForPath answers -1 while an ancestor is collapsed, so a deep
						// node's ancestors must be expanded before this key can act on its row.
						int row = tree.getRowForPath(tp2);
						if (((Boolean) value).booleanValue())
							tree.expandRow(row);
						else
							tree.collapseRow(row);
					} else if (args2.equals(CallerKeyedStrings.decodeForCaller(""))) {
						// makeVisible expands the ancestors first, so the row lookup that follows
						// is valid.
						tree.makeVisible(tp2);
						tree.scrollRowToVisible(tree.getRowForPath(tp2));
					} else if (args2.equals(CallerKeyedStrings.decodeForCaller(""))) {
						if (((Boolean) value).booleanValue())
							tree.addSelectionPath(tp2);
						else
							tree.removeSelectionPath(tp2);
					}
				}
				return true;
			}

			// False tells the caller that neither this class nor CommandHandler handled the code.
			return false;
		} catch (Exception e) {
			failure = e;
			e.printStackTrace();
			return true;
		}
	}

	/**
	 * Returns the shared Boolean constants.
	 */
	static Boolean booleanToBoolean(boolean value) {
		return value ? Boolean.TRUE : Boolean.FALSE;
	}

	/**
	 * Writes a debug line made of a prefix, the method name, a separator and the message.
	 */
	private static void log(String methodName, String message) {
		ErrorHandler.logDebug(new StringBuilder().insert(0, CallerKeyedStrings.decodeForCaller("")).append(methodName)
				.append(CallerKeyedStrings.decodeForCaller("")).append(message).toString());
	}

	/**
	 * Builds the triple of component, rectangle and label that the point lookups answer.
	 */
	private static Object[] packComponentLabelRect(Component component,
			Rectangle bounds) {
		return new Object[] { component, bounds, componentLabel(component) };
	}

	/**
	 * Finds the registered window under screen point (x, y). The window chosen last time is tried
	 * first and reused while it still shows, contains the point and scores at least 10 in
	 * windowScore. Otherwise, every showing registered window whose screen rectangle contains the
	 * point is collected and sorted with WindowComparator. The first one becomes the answer and
	 * the new lastWindow; when none qualifies, lastWindow is cleared and null is answered.
	 */
	private static Window windowAtPoint(int x, int y) {
		if (IndeedAutomation.windowHandles == null) {
			log(CallerKeyedStrings.decodeForCaller(""), CallerKeyedStrings.decodeForCaller(""));
			return null;
		}
		if (lastWindow != null && lastWindow.isShowing()) {
			try {
				Rectangle r = lastWindow.getBounds();
				Point origin = new Point(0, 0);
				SwingUtilities.convertPointToScreen(origin, lastWindow);
				Rectangle bounds = new Rectangle(origin.x, origin.y, r.width, r.height);
				if (bounds.contains(x, y)) {
					int score = windowScore(lastWindow);
					if (score >= 10) {
						log(CallerKeyedStrings.decodeForCaller(""), new StringBuilder().insert(0, CallerKeyedStrings.decodeForCaller(""))
								.append(lastWindow.getClass().getName()).toString());
						return lastWindow;
					}
				}
			} catch (Throwable t) {
				lastWindow = null;
			}
		}
		// Works on an array of the map's entries instead of the live map. The keys are the
		// windows; the values appear only in log lines.
		Object[] wdws = IndeedAutomation.windowHandles.entrySet().toArray();
		log(CallerKeyedStrings.decodeForCaller(""), new StringBuilder().insert(0, CallerKeyedStrings.decodeForCaller(""))
				.append(wdws == null ? 0 : wdws.length).toString());
		if (wdws == null)
			return null;
		List<Window> ws = new ArrayList<Window>();
		for (int i = 0; i < wdws.length; i++) {
			Map.Entry e = (Map.Entry) wdws[i];
			Object key = e.getKey();
			if (!(key instanceof Window))
				continue;
			Window c = (Window) key;
			if (c == null || !c.isShowing())
				continue;
			Rectangle r = c.getBounds();
			Point origin = new Point(0, 0);
			try {
				SwingUtilities.convertPointToScreen(origin, c);
			} catch (Throwable t) {
				log(CallerKeyedStrings.decodeForCaller(""), new StringBuilder().insert(0, CallerKeyedStrings.decodeForCaller(""))
						.append(e.getValue()).append(CallerKeyedStrings.decodeForCaller("")).append(t).toString());
				continue;
			}
			Rectangle bounds = new Rectangle(origin.x, origin.y, r.width, r.height);
			if (bounds.contains(x, y)) {
				ws.add(c);
				// Depth and score are computed here only for logging; the order comes from
				// WindowComparator.
				int depth = windowDepth(c);
				int score = windowScore(c);
				log(CallerKeyedStrings.decodeForCaller(""), new StringBuilder().insert(0, CallerKeyedStrings.decodeForCaller(""))
						.append(c.getClass().getName()).append(CallerKeyedStrings.decodeForCaller(""))
						.append(e.getValue()).append(CallerKeyedStrings.decodeForCaller(""))
						.append(depth).append(CallerKeyedStrings.decodeForCaller(""))
						.append(score).toString());
			}
		}
		if (ws.isEmpty()) {
			lastWindow = null;
			return null;
		}
		Collections.sort(ws, new WindowComparator());
		Window w = (Window) ws.get(0);
		log(CallerKeyedStrings.decodeForCaller(""), new StringBuilder().insert(0, CallerKeyedStrings.decodeForCaller(""))
				.append(w.getClass().getName()).toString());
		lastWindow = w;
		return w;
	}

	/**
	 * Scores a window by calling three no-argument methods found by name on its class, adding 10,
	 * 5 and 20 for each one that answers TRUE, plus 15 for a modal dialog. A missing method, a
	 * non-Boolean answer or any error adds nothing. A modal dialog whose first and third methods
	 * answer TRUE scores 10 + 20 + 15 = 45, and a window without any of these methods scores 0.
	 */
	private static int windowScore(Window window) {
		int score = 0;
		try {
			Method m = window.getClass().getMethod(CallerKeyedStrings.decodeForCaller(""),
					new Class[0]);
			if (Boolean.TRUE.equals(m.invoke(window, new Object[0])))
				score += 10;
		} catch (Throwable ee) {
		}
		try {
			Method m = window.getClass().getMethod(CallerKeyedStrings.decodeForCaller(""),
					new Class[0]);
			if (Boolean.TRUE.equals(m.invoke(window, new Object[0])))
				score += 5;
		} catch (Throwable ee) {
		}
		try {
			Method m = window.getClass().getMethod(CallerKeyedStrings.decodeForCaller(""),
					new Class[0]);
			if (Boolean.TRUE.equals(m.invoke(window, new Object[0])))
				score += 20;
		} catch (Throwable ee) {
		}
		if (window instanceof Dialog) {
			try {
				if (((Dialog) window).isModal())
					score += 15;
			} catch (Throwable ee) {
			}
		}
		return score;
	}

	/**
	 * Gives package-level access to the private depth and score helpers.
	 */
	static int accessWindowDepth(Window window) {
		return windowDepth(window);
	}

	static int accessWindowScore(Window window) {
		return windowScore(window);
	}

	/**
	 * Counts the window and each owner above it: an unowned frame gives 1, and a dialog owned by
	 * that frame gives 2.
	 */
	private static int windowDepth(Window window) {
		int depth = 0;
		Window p = window;
		while (p != null) {
			p = window.getOwner();
			depth++;
			window = p;
		}
		return depth;
	}

	/**
	 * Counts the component and each ancestor up its parent chain, so a top-level window gives 1
	 * and a component placed directly in it gives 2.
	 */
	private static int depthOf(Component component) {
		int depth = 0;
		Component p = component;
		while (p != null) {
			p = p.getParent();
			depth++;
		}
		return depth;
	}

	/**
	 * getSimpleName is empty for anonymous classes, and then the part after the last dot of the
	 * full name is used; a class named pkg.Panel$1 gives Panel$1.
	 */
	private static String simpleClassName(Component c) {
		String n = c.getClass().getSimpleName();
		if ((n == null || n.length() == 0)) {
			n = c.getClass().getName();
			int s = n.lastIndexOf('.');
			if (s != -1)
				n = n.substring(s + 1);
		}
		return n;
	}

	/**
	 * Among showing registered components whose screen rectangle contains the point, picks the one
	 * with the largest depthOf, that is, the most deeply nested. bestScore starts at -1, so the
	 * first hit always wins, and the >= test lets a later entry of equal depth replace an earlier
	 * one. No hit answers null.
	 */
	private static Component componentAtPoint(int x, int y) {
		if (IndeedAutomation.componentHandles == null) {
			log(CallerKeyedStrings.decodeForCaller(""), CallerKeyedStrings.decodeForCaller(""));
			return null;
		}
		Object[] wdws = IndeedAutomation.componentHandles.entrySet().toArray();
		log(CallerKeyedStrings.decodeForCaller(""), new StringBuilder().insert(0, CallerKeyedStrings.decodeForCaller(""))
				.append(wdws == null ? 0 : wdws.length).toString());
		if (wdws == null)
			return null;
		Component best = null;
		int bestScore = -1;
		for (int i = 0; i < wdws.length; i++) {
			Map.Entry e = (Map.Entry) wdws[i];
			Object key = e.getKey();
			if (!(key instanceof Component))
				continue;
			Component c = (Component) key;
			if (c == null || !c.isShowing())
				continue;
			Rectangle r = c.getBounds();
			Point origin = new Point(0, 0);
			try {
				SwingUtilities.convertPointToScreen(origin, c);
			} catch (Throwable t) {
				log(CallerKeyedStrings.decodeForCaller(""), new StringBuilder().insert(0, CallerKeyedStrings.decodeForCaller(""))
						.append(e.getValue()).append(CallerKeyedStrings.decodeForCaller(""))
						.append(t).toString());
				continue;
			}
			Rectangle bounds = new Rectangle(origin.x, origin.y, r.width, r.height);
			if (!bounds.contains(x, y)) {
				log(CallerKeyedStrings.decodeForCaller(""), new StringBuilder().insert(0, CallerKeyedStrings.decodeForCaller(""))
						.append(e.getValue()).toString());
				continue;
			}
			int depth = depthOf(c);
			log(CallerKeyedStrings.decodeForCaller(""), new StringBuilder().insert(0, CallerKeyedStrings.decodeForCaller(""))
					.append(depth).append(CallerKeyedStrings.decodeForCaller("")).append(e.getValue()).toString());
			if (depth >= bestScore) {
				bestScore = depth;
				best = c;
			}
		}
		log(CallerKeyedStrings.decodeForCaller(""), new StringBuilder().insert(0, CallerKeyedStrings.decodeForCaller("")).append(bestScore)
				.append(CallerKeyedStrings.decodeForCaller("")).append(best == null
						? CallerKeyedStrings.decodeForCaller("")
						: best.getClass().getName()).toString());
		return best;
	}

	/**
	 * Chooses a starting component in three steps, each tried only when the previous one gave
	 * nothing. First the handle id, when it is non-zero and the component is showing; then the
	 * registered window under the point; then the deepest registered component under it. hitTest
	 * then refines the start into the component, rectangle and label triple. The method answers
	 * null when all three steps fail.
	 */
	private static Object[] findComponentAt2(int x, int y, int componentId) {
		log(CallerKeyedStrings.decodeForCaller(""), new StringBuilder().insert(0, CallerKeyedStrings.decodeForCaller("")).append(x)
				.append(CallerKeyedStrings.decodeForCaller("")).append(y).append(CallerKeyedStrings.decodeForCaller("")).append(componentId)
				.toString());
		Component c = null;
		if (componentId != 0) {
			c = componentById(componentId);
			if (c != null && !c.isShowing())
				c = null;
			if (c != null) {
				log(CallerKeyedStrings.decodeForCaller(""), new StringBuilder().insert(0, CallerKeyedStrings.decodeForCaller(""))
						.append(c.getClass().getName()).toString());
			}
		}
		if (c == null) {
			c = windowAtPoint(x, y);
			if (c != null) {
				log(CallerKeyedStrings.decodeForCaller(""), new StringBuilder().insert(0, CallerKeyedStrings.decodeForCaller(""))
						.append(c.getClass().getName()).toString());
			}
		}
		if (c == null) {
			c = componentAtPoint(x, y);
			if (c != null) {
				log(CallerKeyedStrings.decodeForCaller(""), new StringBuilder().insert(0, CallerKeyedStrings.decodeForCaller(""))
						.append(c.getClass().getName()).toString());
			}
		}
		if (c == null) {
			log(CallerKeyedStrings.decodeForCaller(""), CallerKeyedStrings.decodeForCaller(""));
			return null;
		}
		return hitTest(c, x, y);
	}

	/**
	 * Tries the id as a frame handle first and then as a window handle. Errors in either lookup
	 * are logged and treated as not found.
	 */
	private static Component componentById(int componentId) {
		try {
			final Component component = IndeedAutomation.findFrameByHandle(componentId);
			if (component != null)
				return component;
		} catch (Throwable t) {
			log(CallerKeyedStrings.decodeForCaller(""), new StringBuilder().insert(0, CallerKeyedStrings.decodeForCaller(""))
					.append(t).toString());
		}
		try {
			final Component component = IndeedAutomation.findWindowByHandle(componentId);
			if (component != null)
				return component;
		} catch (Throwable t) {
			log(CallerKeyedStrings.decodeForCaller(""), new StringBuilder().insert(0, CallerKeyedStrings.decodeForCaller(""))
					.append(t).toString());
		}
		return null;
	}

	/**
	 * Finds the component under screen point (x, y) inside c. For root pane containers the search
	 * runs in the root pane first, then in c itself through getDeepestComponentAt and
	 * findComponentAt. queryHandlers answers non-null for every non-null component, so each later
	 * attempt runs only when the earlier one found nothing at the point or threw. Handlers receive
	 * the original screen coordinates.
	 */
	private static Object[] hitTest(Component c, int x, int y) {
		log(CallerKeyedStrings.decodeForCaller(""), new StringBuilder().insert(0, CallerKeyedStrings.decodeForCaller(""))
				.append(c.getClass().getName()).toString());
		Point p = new Point(x, y);
		try {
			// If the conversion throws, c itself is answered with its screen bounds.
			SwingUtilities.convertPointFromScreen(p, c);
		} catch (Throwable t) {
			log(CallerKeyedStrings.decodeForCaller(""), new StringBuilder().insert(0, CallerKeyedStrings.decodeForCaller(""))
					.append(t).toString());
			return packComponentLabelRect(c, screenBounds(c));
		}

		if (c instanceof RootPaneContainer) {
			try {
				JRootPane rp = ((RootPaneContainer) c).getRootPane();
				if (rp != null) {
					// The root pane has its own origin, so the screen point is converted again for
					// it instead of reusing p.
					Point rootPoint = new Point(x, y);
					SwingUtilities.convertPointFromScreen(rootPoint, rp);
					Component deepest = SwingUtilities.getDeepestComponentAt(rp, rootPoint.x, rootPoint.y);
					if (deepest != null) {
						log(CallerKeyedStrings.decodeForCaller(""), new StringBuilder().insert(0, CallerKeyedStrings.decodeForCaller(""))
								.append(deepest.getClass().getName()).toString());
					} else {
						log(CallerKeyedStrings.decodeForCaller(""), CallerKeyedStrings.decodeForCaller(""));
					}

					Object[] r = queryHandlers(deepest, x, y);
					if (r != null)
						return r;
				}
			} catch (Throwable t) {
				log(CallerKeyedStrings.decodeForCaller(""), new StringBuilder().insert(0, CallerKeyedStrings.decodeForCaller(""))
						.append(t).toString());
			}
		}
		if (c instanceof Container) {
			try {
				// p is the point in c's own coordinates, converted above.
				Component deepest = SwingUtilities.getDeepestComponentAt((Container) c, p.x, p.y);
				if (deepest != null) {
					log(CallerKeyedStrings.decodeForCaller(""), new StringBuilder().insert(0, CallerKeyedStrings.decodeForCaller(""))
							.append(deepest.getClass().getName()).toString());
				}
				Object[] r = queryHandlers(deepest, x, y);
				if (r != null)
					return r;
				log(CallerKeyedStrings.decodeForCaller(""), CallerKeyedStrings.decodeForCaller(""));
				// Reached only when getDeepestComponentAt found nothing at p, as a second way down
				// to a component.
				Component atHit = ((Container) c).findComponentAt(p.x, p.y);
				if (atHit != null) {
					log(CallerKeyedStrings.decodeForCaller(""), new StringBuilder().insert(0, CallerKeyedStrings.decodeForCaller(""))
							.append(atHit.getClass().getName()).toString());
				}
				r = queryHandlers(atHit, x, y);
				if (r != null)
					return r;
			} catch (Throwable t) {
				log(CallerKeyedStrings.decodeForCaller(""), new StringBuilder().insert(0, CallerKeyedStrings.decodeForCaller(""))
						.append(t).toString());
			}
		}

		// Nothing was found below c at the point, so c itself is answered with its screen bounds.
		log(CallerKeyedStrings.decodeForCaller(""), CallerKeyedStrings.decodeForCaller(""));
		return packComponentLabelRect(c, screenBounds(c));
	}

	/**
	 * Asks each accepting handler's describeComponent for a more specific target, passing screen
	 * coordinates. The first answer with exactly two entries and a Component first is used, and
	 * its second entry is taken as the rectangle. Otherwise c is answered with its own screen
	 * bounds, so the result is null only for a null component.
	 */
	private static Object[] queryHandlers(Component c, int x, int y) {
		if (c == null) {
			return null;
		}
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			ComponentAccessor ca = (ComponentAccessor) it.next();
			if (ca.isList(c)) {
				log(CallerKeyedStrings.decodeForCaller(""), new StringBuilder().insert(0, CallerKeyedStrings.decodeForCaller(""))
						.append(ca.getTypeName()).toString());
				Object[] r = ca.describeComponent(c, x, y);
				if (r != null && r.length == 2 && r[0] instanceof Component) {
					return packComponentLabelRect((Component) r[0], (Rectangle) r[1]);
				}
			}
		}
		log(CallerKeyedStrings.decodeForCaller(""), new StringBuilder().insert(0, CallerKeyedStrings.decodeForCaller(""))
				.append(c.getClass().getName()).toString());
		return packComponentLabelRect(c, screenBounds(c));
	}

	/**
	 * Screen rectangle of the component: its top-left corner converted to the screen plus its
	 * size, then scaled. If the conversion throws, the origin stays at (0, 0).
	 */
	private static Rectangle screenBounds(Component c) {
		Rectangle r = c.getBounds();
		Point origin = new Point(0, 0);
		try {
			SwingUtilities.convertPointToScreen(origin, c);
		} catch (Throwable t) {
		}
		r = new Rectangle(origin.x, origin.y, r.width, r.height);
		r = ScreenScaling.scaleRectangleToScreen(r);
		return r;
	}

	/**
	 * The label is the component name when non-empty; otherwise it is the simple class name.
	 */
	private static String componentLabel(Component c) {
		String id = c.getName();
		if (id != null && id.length() > 0)
			return id;
		return simpleClassName(c);
	}

	/**
	 * Pair form used for path results, without a label.
	 */
	private static Object[] packComponentRect(Component c, Rectangle r) {
		return new Object[] { c, r };
	}

	/**
	 * The simple class name must match exactly. A null name or text means that property is not
	 * checked, while a given one must equal getName or textOf.
	 */
	private boolean matchesComponent(Component c, String className, String name, String text) {
		if (!simpleClassName(c).equals(className))
			return false;
		if (name != null && !name.equals(c.getName()))
			return false;
		if (text != null && !text.equals(textOf(c)))
			return false;
		return true;
	}

	/**
	 * Builds one path element from the simple class name, the component's index among its parent's
	 * children, its text and its name. The index is 0 for a component without a parent or not
	 * found among the siblings. An empty name is treated as no name.
	 */
	private String describeComponent(Component c) {
		String cn = simpleClassName(c);
		String text = textOf(c);
		String name = c.getName();
		if (name != null && name.length() == 0)
			name = null;

		int index = 0;
		Container parent = c.getParent();
		if (parent != null) {
			Component[] siblings = parent.getComponents();
			for (int i = 0; i < siblings.length; i++) {
				if (siblings[i] == c) {
					index = i;
					break;
				}
			}
		}

		StringBuilder sb = new StringBuilder();
		sb.append(CallerKeyedStrings.decodeForCaller("")).append(cn);
		sb.append(CallerKeyedStrings.decodeForCaller(""));
		sb.append(CallerKeyedStrings.decodeForCaller("")).append(index);
		if (text != null)
			sb.append(CallerKeyedStrings.decodeForCaller("")).append(text).append("");
		if (name != null && name.length() > 0)
			sb.append(CallerKeyedStrings.decodeForCaller("")).append(name).append("");
		sb.append(CallerKeyedStrings.decodeForCaller(""));

		return sb.toString();
	}

	/**
	 * Walks from c up through its parents and prepends one element per level, so the string reads
	 * from the outermost component down to c. The walk stops after the first component found in
	 * either handle map, which is included. If no ancestor is registered, the walk runs up to the
	 * top-level ancestor. A button in a panel of a registered frame yields the frame's element,
	 * then the panel's, then the button's.
	 */
	private String buildPath(Component c) {
		StringBuilder stringbuilder = new StringBuilder();
		Component current = c;
		while (current != null) {
			boolean isHandle = IndeedAutomation.windowHandles != null
					&& IndeedAutomation.windowHandles.containsKey(current)
					|| IndeedAutomation.componentHandles != null
					&& IndeedAutomation.componentHandles.containsKey(current);

			String element = null;
			ErrorHandler.logDebug(new StringBuilder().insert(0, CallerKeyedStrings.decodeForCaller(""))
					.append(current.getClass().getName()).toString());

			// only the original component may be described by a handler
			if (current == c) {
				// The first accepting handler with a non-empty describeSelectedItem label wins; a
				// null or empty label lets the next handler try.
				for (Iterator i = listeners.iterator(); i.hasNext();) {
					ComponentAccessor ca = (ComponentAccessor) i.next();
					if (ca.isList(current)) {
						ErrorHandler.logDebug(new StringBuilder().insert(0, CallerKeyedStrings.decodeForCaller("")).append(ca.getTypeName()).append(CallerKeyedStrings.decodeForCaller("")).append(ca.getClass().getSimpleName()).append(CallerKeyedStrings.decodeForCaller("")).toString());
						String label = ca.describeSelectedItem(current);
						if (label != null && !label.isEmpty()) {
							element = label;
							ErrorHandler.logDebug(new StringBuilder().insert(0, CallerKeyedStrings.decodeForCaller(""))
									.append(element).toString());
							break;
						} else {
							ErrorHandler.logDebug(CallerKeyedStrings.decodeForCaller(""));
						}
					}
				}
			}

			if (element == null) {
				element = describeComponent(current);
			}

			// registered handles also carry the jar name
			if (isHandle) {
				String jarName = ReflectionUtils.getJarName();
				ErrorHandler.logDebug(new StringBuilder().insert(0, CallerKeyedStrings.decodeForCaller(""))
						.append(jarName).toString());
				// The jar name goes just before the last ']' when the element has one, so it lands
				// inside the bracketed part; otherwise it is appended with its own delimiters. An
				// empty jar name leaves the element unchanged.
				if (element != null && jarName.length() > 0) {
					int splitpoint = element.lastIndexOf(']');
					if (splitpoint != -1) {
						element = element.substring(0, splitpoint) + CallerKeyedStrings.decodeForCaller("") + jarName + "" + element.substring(splitpoint);
					} else {
						element = element + CallerKeyedStrings.decodeForCaller("") + jarName + CallerKeyedStrings.decodeForCaller("");
					}
				}
			}

			// Each element gets the separator in front unless it already starts with it, so
			// handler labels and built elements are joined the same way.
			if (element != null) {
				if (!element.startsWith(CallerKeyedStrings.decodeForCaller(""))) {
					stringbuilder.insert(0, CallerKeyedStrings.decodeForCaller("") + element);
				} else {
					stringbuilder.insert(0, element);
				}
			}

			// stop at the first registered window or component handle
			if (!isHandle) {
				current = current.getParent();
			} else {
				break;
			}
		}
		return stringbuilder.toString();
	}

	/**
	 * Parses the path into rules and matches the first rule against visible registered windows
	 * sorted by WindowOrderComparator; the rule's order picks one by position. The remaining rules
	 * descend through visitChildren. Registered components are scanned only when no window is
	 * picked. The answer is the flat list of component and rectangle pairs found, {null} when the
	 * first rule matched but nothing further did, and null when the path parses to nothing or the
	 * first rule matched nothing.
	 */
	private Object[] resolvePath(String path) {
		ErrorHandler.logDebug(CallerKeyedStrings.decodeForCaller("") + path);
		List rules = RuleParser.parseRules(path);
		if (rules.isEmpty()) {
			ErrorHandler.logDebug(CallerKeyedStrings.decodeForCaller(""));
			return null;
		}
		// a rule carrying the root marker key restarts the path at that rule
		int rootIndex = -1;
		for(int i = 0; i < rules.size(); i++) {
			Rule rs = (Rule)rules.get(i);
			if (rs.rules != null && rs.rules.containsKey(CallerKeyedStrings.decodeForCaller("")))
			{
				rootIndex = i;
				// The marker is removed from the rule's map before matching, so matchesRule does
				// not treat it as a property to compare. A marker on the first rule, index 0,
				// needs no trimming.
				rs.rules.remove(CallerKeyedStrings.decodeForCaller(""));
				break;
			}
		}
		if (rootIndex > 0) {
			ErrorHandler.logDebug(CallerKeyedStrings.decodeForCaller("") + rootIndex + CallerKeyedStrings.decodeForCaller(""));
			rules = rules.subList(rootIndex, rules.size());
		}
		ErrorHandler.logDebug(CallerKeyedStrings.decodeForCaller("") + rules.size() + CallerKeyedStrings.decodeForCaller(""));

		Rule rule = (Rule)rules.get(0);
		ErrorHandler.logDebug(CallerKeyedStrings.decodeForCaller("") + rule.pattern + CallerKeyedStrings.decodeForCaller("") + rule.order);
		int order = -1;
		// A rule without an order, -1, selects index 0. Example: order 1 with three matching
		// windows picks the second window after sorting.
		if (rule.order != -1)
			order = rule.order;
		else
			order = 0;
		int count = 0;
		boolean notFound = true;
		List results = new ArrayList();
		// first check windows
		List windows = new ArrayList();
		if (IndeedAutomation.windowHandles != null) {
			// Iterates a copy of the key set, and only visible windows are matched against the
			// first rule.
			for(Iterator iterator2 = new ArrayList(IndeedAutomation.windowHandles.keySet()).iterator(); iterator2.hasNext(); ) {
				Object next = iterator2.next();
				if (next instanceof Window) {
					Window win = (Window)next;
					if (win.isVisible()) {
						boolean result = matchesRule(win, rule);
						ErrorHandler.logDebug(CallerKeyedStrings.decodeForCaller("") + win.getClass().getName() + CallerKeyedStrings.decodeForCaller("") + result);
						if (result)
							windows.add(win);
					}
				}
			}
		}
		if (!windows.isEmpty()) {
			int i;
			Collections.sort( windows, new WindowOrderComparator(this) );
			for(i = 0; i < windows.size(); i++) {
				Window win = (Window)windows.get(i);
				boolean result = (order == -1 || i == order);
				if (result) {
					notFound = false;
					ErrorHandler.logDebug(CallerKeyedStrings.decodeForCaller("") + i + CallerKeyedStrings.decodeForCaller(""));
					// A single-rule path answers the window itself with its screen bounds;
					// otherwise the window's children are matched against the following rules.
					if (rules.size() == 1) {
						addResult(
								results, win, null);
					} else {
						visitChildren(win, rules, 1, results);
					}
				}
			}
		}
		if (! results.isEmpty()) {
			return results.toArray();
		} else if (! notFound) {
			ErrorHandler.logDebug(CallerKeyedStrings.decodeForCaller(""));
			return new Object[]{ null };
		} else { // scan all components
			// Reached only when no window was picked. Unlike the window pass, components are not
			// filtered by visibility, and count numbers the matches in entry-array order so that
			// order can select one.
			if (IndeedAutomation.componentHandles != null) {
				Object[] cd = IndeedAutomation.componentHandles.entrySet().toArray();
				ErrorHandler.logDebug(CallerKeyedStrings.decodeForCaller("") + cd.length);
				for(int i = 0; i < cd.length; i++) {
					Map.Entry e = (Map.Entry)cd[i];
					Object key = e.getKey();
					if (!(key instanceof Component))
						continue;
					Component c = (Component) key;
					boolean result = matchesRule(c, rule);
					ErrorHandler.logDebug(CallerKeyedStrings.decodeForCaller("") + c.getClass().getName() + CallerKeyedStrings.decodeForCaller("") + result);
					if (result) {
						notFound = false;
						if (order == -1 || count == order) {
							ErrorHandler.logDebug(CallerKeyedStrings.decodeForCaller("") + count + CallerKeyedStrings.decodeForCaller(""));
							if (rules.size() == 1) {
								addResult(
										results, c, null);
							} else {
								visitChildren(c, rules, 1, results);
							}
						}
						count++;
					}
				}
			} else {
				ErrorHandler.logDebug(CallerKeyedStrings.decodeForCaller(""));
			}
		}
		if (! results.isEmpty()) {
			return results.toArray();
		} else if (! notFound) {
			ErrorHandler.logDebug(CallerKeyedStrings.decodeForCaller(""));
			return new Object[]{ null };
		} else {
			ErrorHandler.logDebug(CallerKeyedStrings.decodeForCaller(""));
			return null;
		}
	}

	/**
	 * Matches rule ruleNumber against the direct children of c and recurses into matching children
	 * with the next rule, adding component and rectangle pairs to results. A rule without an
	 * order, -1, collects every match; otherwise the scan stops at the first child that yields a
	 * result. Children are visited in the index order given by joinInts. When no child yields
	 * anything and the rule carries the key tested into deep, the next rule is tried against c
	 * itself.
	 */
	private void visitChildren(
			Component c, List rules, int ruleNumber,
			List results)
	{
		if (ruleNumber >= rules.size()) {
			ErrorHandler.logDebug(CallerKeyedStrings.decodeForCaller("") + ruleNumber + CallerKeyedStrings.decodeForCaller(""));
			return;
		}
		Rule rule = (Rule)rules.get(ruleNumber);
		ErrorHandler.logDebug(CallerKeyedStrings.decodeForCaller("") + ruleNumber
				+ CallerKeyedStrings.decodeForCaller("") + (rules.size() - 1)
				+ CallerKeyedStrings.decodeForCaller("") + rule.pattern);
		// Only containers have children to match, so a plain component ends this branch without
		// results.
		Component[] stack = null;
		if (c instanceof Container) {
			stack = ((Container) c).getComponents();
		}
		if (stack == null) {
			ErrorHandler.logDebug(CallerKeyedStrings.decodeForCaller(""));
			return;
		}
		ErrorHandler.logDebug(CallerKeyedStrings.decodeForCaller("") + stack.length + CallerKeyedStrings.decodeForCaller(""));

		boolean deep = (rule.rules != null && rule.rules.containsKey(CallerKeyedStrings.decodeForCaller("")));
		boolean all = (rule.order == -1);
		boolean found = false;
		// scan the children in the order given by the rule
		int[] st = joinInts(rule.order, stack.length);
		for(int si = 0; si < st.length; si++) {
			int i = st[si];
			Component c2 = stack[i];
			boolean handled = false;
			// on the last rule a matcher may explore nested structures
			if (ruleNumber == rules.size() - 1) {
				for(Iterator iterator2 = listeners.iterator(); iterator2.hasNext();) {
					ComponentAccessor ca = (ComponentAccessor)iterator2.next();
					if (ca instanceof Matcher && ca.isList(c2) && ((Matcher)ca).matches(c2, rule)) {
						ErrorHandler.logDebug(CallerKeyedStrings.decodeForCaller("") + c2.getClass().getName());
						// findValue may answer a component with a rectangle, a bare component that
						// gets its screen bounds, or other values that are added to results as
						// they are. A null answer means the child itself is the match.
						Object[] r = ((Matcher) ca).findValue(c2, rule);
						if (r != null) {
							if (r.length >= 2 && r[0] instanceof Component && r[1] instanceof Rectangle) {
								addResult(
										results,
										(Component) r[0],
										(Rectangle) r[1]);
							} else if (r.length >= 1 && r[0] instanceof Component) {
								addResult(
										results, (Component) r[0], null);
							} else {
								for(int j = 0; j < r.length; j++) {
									results.add(r[j]);
								}
							}
						} else {
							addResult(
									results, c2, null);
						}
						handled = true;
						break;
					}
				}
			}
			if (handled) {
				found = true;
				if (!all)
					break;
			} else if (matchesRule(c2, rule)) {
				ErrorHandler.logDebug(CallerKeyedStrings.decodeForCaller("")
						+
				c2
						.getClass()
						.getName());
				if (ruleNumber == rules.size() - 1) {
					ErrorHandler.logDebug(CallerKeyedStrings.decodeForCaller(""));
					found = true;
					addResult(results, c2, null);
				} else {
					// Progress of the recursion is measured by growth of results, because
					// visitChildren returns nothing itself.
					int count = results.size();
					visitChildren(c2, rules, ruleNumber + 1, results);
					if (results.size() > count) {
						found = true;
					}
				}
				if (found && !all)
					break;
			}
		}
		// Lets a rule carrying that key match zero levels: when nothing was found here, the
		// following rule continues on the same container.
		if (!found && deep && ruleNumber + 1 < rules.size()) {
			ErrorHandler.logDebug(CallerKeyedStrings.decodeForCaller("")
					+ rule.pattern + CallerKeyedStrings.decodeForCaller(""));
			visitChildren(c, rules, ruleNumber + 1,
					results);
		}
	}

	/**
	 * Appends the component and its rectangle as two consecutive entries, using screenBounds when
	 * no rectangle is given, so entries added here always come in component, rectangle order.
	 */
	private static void addResult(
			List results, Component c, Rectangle r)
	{
		Object[] pair = packComponentRect(c,
				(r != null) ? (r) : (screenBounds(c)));
		for(int i = 0; i < pair.length; i++)
			results.add(pair[i]);
	}

	/**
	 * Requires the simple class name to satisfy rule.matchesName. It then reads every property
	 * named in rule.rules, except the keys skipped below, through getPropertyValue, and requires
	 * each TextMatcher to accept its value; a property that cannot be read is passed as null. The
	 * first failing matcher decides. On a mismatch, a debug line lists each failing property with
	 * its value, match mode and rule text.
	 */
	private boolean matchesRule(Component c, Rule rule) {
		boolean b = true;
		String cn = simpleClassName(c);
		// the class name must match first
		if (!rule.matchesName(cn))
			return false;
		Map map = new HashMap();
		// extract all basic properties
		for(Iterator iterator = rule.rules.keySet().iterator(); iterator.hasNext();) {
			String name = (String) iterator.next();
			if (CallerKeyedStrings.decodeForCaller("").equals(name))
			{
				continue;
			} else if (CallerKeyedStrings.decodeForCaller("").equals(name)) {
				continue;
			}
			String value = getPropertyValue(c, name);
			if (value != null)
				map.put(name, value);
		}
		for(Iterator iterator = rule.rules.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			String name = (String) entry.getKey();
			if (CallerKeyedStrings.decodeForCaller("").equals(name) || CallerKeyedStrings.decodeForCaller("").equals(name))
				continue;
			else if (CallerKeyedStrings.decodeForCaller("").equals(name))
				continue;
			TextMatcher tm = (TextMatcher) entry.getValue();
			String obValue = (String) map.get(name);
			boolean result = tm.matches2(obValue);
			if (!result) {
				b = false;
				break;
			}
		}
		if (!b) {
			// show details
			String nm = c.getName();
			String label = getPropertyValue(c, "");
			StringBuilder gb = new StringBuilder();
			gb.append(CallerKeyedStrings.decodeForCaller("")).append(cn).append(CallerKeyedStrings.decodeForCaller(""));
			if (nm != null)
				gb.append(CallerKeyedStrings.decodeForCaller("")).append(nm);
			// The label is added only when it is shorter than 50 characters.
			if (label != null && label.length() < 0x32)
				gb.append(CallerKeyedStrings.decodeForCaller("")).append(label);
			gb.append(CallerKeyedStrings.decodeForCaller(""));
			for(Iterator iterator = rule.rules.keySet().iterator(); iterator.hasNext();) {
				String name = (String) iterator.next();
				if (CallerKeyedStrings.decodeForCaller("").equals(name)) {
					continue;
				} else if (CallerKeyedStrings.decodeForCaller("").equals(name)) {
					continue;
				}
				TextMatcher tm = (TextMatcher) rule.rules.get(name);
				// add the value, the match mode and the rule text
				String obValue = (String) map.get(name);
				if (!tm.matches2(obValue)) {
					gb.append(CallerKeyedStrings.decodeForCaller("")).append(name).append(CallerKeyedStrings.decodeForCaller(""))
							.append((obValue != null) ? (obValue) : (CallerKeyedStrings.decodeForCaller("")))
							.append(CallerKeyedStrings.decodeForCaller("")).append(tm.matchMode)
							.append(CallerKeyedStrings.decodeForCaller("")).append(tm.text)
							.append(CallerKeyedStrings.decodeForCaller(""));
				}
			}
			ErrorHandler.logDebug(gb.toString());
		}
		// Windows and registered components always log the outcome, whether or not they matched.
		if (c instanceof Window
				|| (IndeedAutomation.componentHandles != null && IndeedAutomation.componentHandles
				.containsKey(c))) {
			String nm = c.getName();
			String label = getPropertyValue(c, "");
			ErrorHandler.logDebug(CallerKeyedStrings.decodeForCaller("") + cn
					+ CallerKeyedStrings.decodeForCaller("") + nm + CallerKeyedStrings.decodeForCaller("") + label
					+ CallerKeyedStrings.decodeForCaller("") + rule
					+ CallerKeyedStrings.decodeForCaller("") + b);
		}
		return b;
	}

	/**
	 * Turns the child indexes in args from startPathIndex on into a path of model nodes, starting
	 * at the root. Each Integer or Long (the latter truncated by intValue) selects a child of the
	 * node reached so far. For example, args {tree, key, 2, 0} with start 2 gives {root, third
	 * child of root, first child of that}. A non-numeric argument leaves a null slot and does not
	 * move the walk.
	 */
	Object[] resolveTreePath(TreeModel m, Object[] args,
			int startPathIndex)
	{
		Object rootNode = m.getRoot();
		Object[] elements = new Object[args.length - startPathIndex + 1];
		elements[0] = rootNode;
		for(int i = startPathIndex; i < args.length; i++) {
			if (args[i] instanceof Integer) {
				int iv = ((Integer) args[i]).intValue();
				rootNode = m.getChild(rootNode, iv);
				elements[i - startPathIndex + 1] = rootNode;
			} else if (args[i] instanceof Long) {
				int iv = ((Long) args[i]).intValue();
				rootNode = m.getChild(rootNode, iv);
				elements[i - startPathIndex + 1] = rootNode;
			}
		}
		return elements;
	}

	/**
	 * Takes the title of frames and dialogs, or the text of buttons, labels and text components,
	 * checked in that order. Text longer than 100 characters is cut to 100 and gets a suffix
	 * before the replacement below. Null or empty text answers null, so callers treat blank text
	 * as no text.
	 */
	private static String textOf(Component c) {
		String text = null;
		if (c instanceof Frame) {
			text = ((Frame) c).getTitle();
		} else if (c instanceof Dialog) {
			text = ((Dialog) c).getTitle();
		} else if (c instanceof AbstractButton) {
			text = ((AbstractButton) c).getText();
		} else if (c instanceof JLabel) {
			text = ((JLabel) c).getText();
		} else if (c instanceof JTextComponent) {
			text = ((JTextComponent) c).getText();
		}
		if (text != null && text.length() > 0) {
			if (text.length() > 100) {
				text = text.substring(0, 100) + CallerKeyedStrings.decodeForCaller("");
			}
			String n = text.replace(CallerKeyedStrings.decodeForCaller(""), CallerKeyedStrings.decodeForCaller(""));

			return n;
		}
		return null;
	}

	/**
	 * Resolves a property name to a string. A few names are answered directly from the component,
	 * with visibility coming from isVisibleOnScreen. Other names are looked up reflectively as a
	 * no-argument method: first two prefixed forms with the first letter capitalised, so foo is
	 * tried as two names ending in Foo, then the bare name. Any failure, a missing method or a
	 * null return gives null.
	 */
	private String getPropertyValue(Component c, String name) {
		if (name == null)
			return null;
		if (name.equals(CallerKeyedStrings.decodeForCaller("")))
			return c.getName();
		if (name.equals(""))
			return textOf(c);
		if (name.equals(CallerKeyedStrings.decodeForCaller("")))
			return String.valueOf(c.isEnabled());
		if (name.equals(CallerKeyedStrings.decodeForCaller("")))
			return String.valueOf(isVisibleOnScreen(c));
		if (name.equals(CallerKeyedStrings.decodeForCaller("")))
			return String
					.valueOf(c instanceof AbstractButton
							&& ((AbstractButton) c).getModel().isSelected());
		try {
			// try two prefixed accessor names, then the plain name
			String searchName = CallerKeyedStrings.decodeForCaller("")
					+ Character.toUpperCase(name.charAt(0)) + name.substring(1);
			Method m = null;
			try {
				m = ReflectionUtils
						.findMethod(c, searchName, new Class[0]);
			} catch (Exception e) {
			}
			if (m == null) {
				searchName = CallerKeyedStrings.decodeForCaller("")
						+ Character.toUpperCase(name.charAt(0)) + name.substring(1);
				try {
					m = ReflectionUtils.findMethod(c, searchName,
							new Class[0]);
				} catch (Exception e) {
				}
			}
			if (m == null) {
				try {
					m = ReflectionUtils.findMethod(c, name,
							new Class[0]);
				} catch (Exception e) {
				}
			}
			if (m != null) {
				Object obValue = m.invoke(c, new Object[0]);
				if (obValue != null) {
					return obValue.toString();
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Same rule as the visible key of CMD_GET_STATE: the component must be showing and overlap the
	 * nearest enclosing JViewport's visible area. A component outside any viewport only needs to
	 * be showing.
	 */
	private boolean isVisibleOnScreen(Component c) {
		boolean visible = c.isShowing();
		Component p = c.getParent();
		while (!(p == null || !visible)) {
			if (!(p instanceof JViewport)) {
				p = p.getParent();
			} else {
				JViewport vp = (JViewport) p;
				Rectangle bounds = SwingUtilities.convertRectangle(c
						.getParent(), c.getBounds(), vp);
				Rectangle vpBounds = new Rectangle(0, 0,
						vp.getWidth(), vp.getHeight());
				if (!vpBounds.intersects(bounds))
					visible = false;
				break;
			}
		}
		return visible;
	}

	/**
	 * Maps a view row to a model row by a reflective call of a method taking one int on the
	 * table's class. Negative rows and a null table come back unchanged. If the method is missing
	 * or the call fails, the exception is logged as a warning and the view row is returned
	 * unchanged.
	 */
	private static int convertRowToModel(JTable t, int row) {
		if (row < 0 || t == null)
			return row;
		try {
			Method m = t
					.getClass()
					.getMethod(
							CallerKeyedStrings.decodeForCaller(""),
							new Class[] { Integer.TYPE });
			Integer rowObj = (Integer) m.invoke(t,
					new Object[] { Integer.valueOf(row) });
			row = rowObj.intValue();
		} catch (NoSuchMethodException e) {
			ErrorHandler.logWarn(new StringBuilder().insert(0, CallerKeyedStrings.decodeForCaller("")).append(e).toString());
		} catch (IllegalAccessException e) {
			ErrorHandler.logWarn(new StringBuilder().insert(0, CallerKeyedStrings.decodeForCaller("")).append(e).toString());
		} catch (InvocationTargetException e) {
			ErrorHandler.logWarn(new StringBuilder().insert(0, CallerKeyedStrings.decodeForCaller("")).append(e).toString());
		}
		return row;
	}

}
