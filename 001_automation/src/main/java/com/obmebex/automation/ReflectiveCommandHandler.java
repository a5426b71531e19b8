/*
 * Answers numbered automation commands about a UI node tree that it reaches only through
 * reflection. invokeCommand dispatches on the command code, and for CMD_INVOKE_ACTION also on a
 * property-name string, then leaves its answer in the inherited result array or the caught
 * exception in error. Method, Field and Class handles are looked up by name on first use and
 * cached in static fields shared by every instance. Window roots come from getRootIterator;
 * findAtPoint, findByQuery and buildPathString walk from them or from a given node through parent
 * and child accessors, and all bounds pass through toRectangle. execute queues the handler itself
 * as a Runnable, whose run calls validate, and a static map counts references to nodes handed out.
 */
package com.obmebex.automation;

import com.obmebex.automation.Messages.ComponentWatcher;
import com.obmebex.automation.Messages.Internals;
import com.obmebex.automation.Messages.Resolver;

import java.awt.Rectangle;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ReflectionHandler's invokeCommand is tried before this class's own branches; implementing
 * Runnable lets execute hand this instance to an event-thread runner or to startMethod.
 */
public class ReflectiveCommandHandler extends ReflectionHandler implements Runnable
{
	// commands
	static final int CMD_GET_ROLE		= 0x61;
	static final int CMD_GET_VALUE		= 0x62;
	static final int CMD_FIND_AT_POINT	= 0x63;
	static final int CMD_GET_BOUNDS		= 0x64;
	static final int CMD_GET_NAME		= 0x66;
	static final int CMD_GET_TEXT		= 0x68;
	static final int CMD_GET_CHILDREN	= 0x69;
	static final int CMD_GET_ELEMENTS	= 0x6a;
	static final int CMD_GET_ATTRIBUTES	= 0x6e;
	static final int CMD_GET_PROPERTY	= 0x6d;
	static final int CMD_GET_ROOT		= 0x6f;
	static final int CMD_GET_LABEL		= 0x70;
	/**
	 * Selects the property dispatcher in invokeCommand, where args[1] names the value to read or
	 * the reference-count change to make, and later args carry extra operands for some names.
	 */
	static final int CMD_INVOKE_ACTION	= 0x6b;
	static final int CMD_FIND_BY_QUERY	= 0x71;

	// cached reflection method and field objects
	static Method getRootMethod;
	/**
	 * toRectangle reads these four fields as doubles and copies them, in this order, into x, y,
	 * width and height.
	 */
	static Field xField;
	static Field topField;
	static Field heightField;
	static Field rightField;

	/**
	 * getBoundsMethod and getRectMethod feed getScreenBounds; getRectMethod also turns
	 * getRootMethod's output into a rectangle object in getBoundsViaAccessor.
	 */
	static Method getBoundsMethod;
	static Method getRectMethod;
	static Method transformBoundsMethod;

	static Method getChildMethod;
	/**
	 * Parent and visibility accessors shared by getClipFlags, hitTest, describeNode and
	 * buildPathString; whichever of getClipFlags, describeNode, buildPathString or findAtPoint
	 * runs first loads the ones it needs.
	 */
	static Method getParentMethod;
	static Method isVisibleMethod;

	/**
	 * getClassMethod returns a node's child List, and listClass is the type a node must be an
	 * instance of before that call is made; both are loaded by whichever of CMD_GET_TEXT,
	 * findPath, findAtPoint or describeNode runs first.
	 */
	static Method getClassMethod;
	static Class listClass;

	/**
	 * Set only by getRootIterator; the locals of the same name in other methods shadow it and
	 * leave it untouched.
	 */
	static Class targetClass;
	static Method getIteratorMethod;
	/**
	 * Static field read when neither static root-source method could be found.
	 */
	static Field childrenField;

	/**
	 * objectField and longField serve readLongValue; valueField and getterMethod serve
	 * readFieldValue.
	 */
	static Field objectField;
	static Field longField;
	static Field valueField;
	static Method getterMethod;

	static Method propertiesMap;
	static Class listNodeClass;

	/**
	 * These five are loaded together, the first time ctorInvoker is null, by the two-value id
	 * branch of the property dispatcher.
	 */
	static Method getIdMethod;
	static Method invokeAccessorMethod;
	static Constructor ctorInvoker;
	static Method getContextMethod;
	static Method getStringMethod;
	static Method getValueMethod;

	/**
	 * Maps each node handed out to its count of outstanding references; addReference and
	 * releaseReference keep every stored count at 1 or more and remove an entry instead of storing
	 * 0. Keys are matched by the node's equals and hashCode, and the map is shared by all
	 * instances.
	 */
	static HashMap referenceCounts = new HashMap(100);

	public ReflectiveCommandHandler(int command, Object[] args)
	{
		super(command, args);

		// startMethod is only needed on the path where execute does not use ComponentWatcher, so
		// it is loaded once, and only when Internals.hasBlockedProperty() is false.
		if (!Internals.hasBlockedProperty() && (startMethod == null))
		{
			startMethod = ReflectionUtils.loadAccessibleMethod(Internals.lookupName((Object) ""),
				Resolver.lookupName(""), new Class[]{Runnable.class});
		}
	}

	/**
	 * Loads the bounds handles once. getRootMethod alone serves as the loaded flag, so if a lookup
	 * fails after it is assigned, the later handles stay null and are not looked up again. Callers
	 * then fail on a null handle, and each caller catches that failure.
	 */
	private void initReflection()
	{
		try
		{
			if (getRootMethod != null)
				return;

			Class targetClass = Class.forName(
				Internals.lookupName((Object) ""), true, ReflectionUtils.findContextClassLoader());

			getRootMethod = ReflectionUtils.getAccessiblePublicMethod(
				targetClass, Resolver.lookupName(""), null);

			getBoundsMethod = ReflectionUtils.getAccessiblePublicMethod(
				targetClass, Internals.lookupName((Object) ""), null);

			getRectMethod = ReflectionUtils.getAccessiblePublicMethod(targetClass,
				Resolver.lookupName(""), new Class[]{Class.forName(
				Internals.lookupName((Object) ""), true, ReflectionUtils.findContextClassLoader())});

			// All four rectangle fields are read from this one class, so toRectangle must be
			// passed an instance of it.
			Class regionClass = Class.forName(
				Resolver.lookupName(""), true, ReflectionUtils.findContextClassLoader());

			xField = ReflectionUtils.getAccessibleDeclaredField(regionClass, Internals.lookupName((Object) ""));
			topField = ReflectionUtils.getAccessibleDeclaredField(regionClass, Resolver.lookupName(""));
			heightField = ReflectionUtils.getAccessibleDeclaredField(regionClass, Internals.lookupName((Object) ""));
			rightField = ReflectionUtils.getAccessibleDeclaredField(regionClass, Resolver.lookupName(""));
		}
		catch (Exception e)
		{
			// Lookup errors are printed rather than rethrown.
			System.err.println(Internals.lookupName((Object) "") + e);
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Climbs from window to the root, intersecting the running clip with each ancestor's bounds.
	 * result[0] is true only when every node up to the root is visible and the clip never becomes
	 * empty. result[1] is true only when result[0] is true and no single step cut the width or the
	 * height by more than 4 pixels.
	 */
	private boolean[] getClipFlags(Object window) throws Exception
	{
		if (getChildMethod == null)
		{
			Class targetClass = Class.forName(
				Internals.lookupName((Object) ""), true, ReflectionUtils.findContextClassLoader());

			getChildMethod = ReflectionUtils.getAccessiblePublicMethod(targetClass, Resolver.lookupName(""), null);
			getParentMethod = ReflectionUtils.getAccessiblePublicMethod(targetClass, Internals.lookupName((Object) ""), null);
			isVisibleMethod = ReflectionUtils.getAccessiblePublicMethod(targetClass, Resolver.lookupName(""), null);
		}

		Rectangle clip = getBoundsViaAccessor(window);
		Object current = window;
		boolean clipped = false;
		boolean[] result = new boolean[2];

		while (true)
		{
			if (!((Boolean)isVisibleMethod.invoke(current, null)).booleanValue())
			{
				result[0] = false;
				result[1] = false;
				break;
			}

			Object parent = getParentMethod.invoke(current, null);

			if (parent == null)
			{
				result[0] = true;
				// Reaching a node without a parent means every level was visible and overlapping,
				// so the only open question is whether any step clipped noticeably.
				result[1] = !clipped;
				break;
			}

			Rectangle pb = getBoundsViaAccessor(parent);
			int origWidth = clip.width;
			int origHeight = clip.height;

			clip = pb.intersection(clip);

			if (clip.isEmpty())
			{
				result[0] = false;
				result[1] = false;
				break;
			}

			// Small cuts are tolerated: a clip 100 wide cut to 96 does not count (96 < 96 is
			// false), while one cut to 95 sets clipped.
			if ((clip.width < origWidth - 4) || (clip.height < origHeight - 4))
				clipped = true;

			current = parent;
		}

		return result;
	}

	/**
	 * Differs from getBoundsViaAccessor only in which accessor supplies the bounds object before
	 * getRectMethod converts it, and unlike getBounds it lets exceptions reach the caller.
	 */
	private Rectangle getScreenBounds(Object rw) throws Exception
	{
		initReflection();

		Object bounds = getBoundsMethod.invoke(rw, null);
		Object rect = getRectMethod.invoke(rw, new Object[]{bounds});

		return toRectangle(rect);
	}

	/**
	 * Never throws: any failure falls back to getBoundsViaAccessor, and if that also fails the
	 * result is an empty rectangle at 0,0.
	 */
	private Rectangle getBounds(Object rw)
	{
		try
		{
			initReflection();

			// transformBoundsMethod is never set, so this normally falls back to getBoundsViaAccessor
			Object bounds = getRootMethod.invoke(rw, null);
			Object rect = transformBoundsMethod.invoke(rw, new Object[]{bounds});

			return toRectangle(rect);
		}
		catch (Exception e)
		{
			try
			{
				return getBoundsViaAccessor(rw);
			}
			catch (Exception e2)
			{
				return new Rectangle(0, 0, 0, 0);
			}
		}
	}

	/**
	 * Throws on failure so that each caller can choose its own fallback.
	 */
	private Rectangle getBoundsViaAccessor(Object rw) throws Exception
	{
		initReflection();

		Object bounds = getRootMethod.invoke(rw, null);
		Object rect = getRectMethod.invoke(rw, new Object[]{bounds});

		return toRectangle(rect);
	}

	/**
	 * The double fields are truncated toward zero by the int cast, so 10.9 becomes 10 and -0.5
	 * becomes 0, before unscaleRectangle adjusts the result. If a read fails, fields already
	 * copied keep their values, the rest stay 0, and no unscaling is applied.
	 */
	private Rectangle toRectangle(Object rect)
	{
		Rectangle result = new Rectangle();

		try
		{
			result.x = (int)xField.getDouble(rect);
			result.y = (int)topField.getDouble(rect);
			result.width = (int)heightField.getDouble(rect);
			result.height = (int)rightField.getDouble(rect);
			result = RectangleUtil.unscaleRectangle(result);
		}
		catch (Exception e)
		{
			Log.logInfo(Resolver.lookupName("") + e);
			e.printStackTrace(System.err);
		}

		return result;
	}

	/**
	 * The window geometry, child and node accessors are filled by findAtPoint; findByQuery can
	 * also fill getChildrenMethod and getNodeMethod, resolving the class by a different lookup.
	 */
	static Method getWindowXMethod = null;
	static Method getWindowYMethod = null;
	static Method getWindowWidthMethod = null;
	static Method getWindowHeightMethod = null;
	static Method getChildrenMethod = null;
	static Method getNodeMethod = null;
	static Method getXMethod = null;
	static Method getYMethod = null;

	/**
	 * Depth-first search for the deepest visible node under (x, y). The point is passed through
	 * getAtPointMethod, the boolean from setSizeMethod decides whether this node is hit, and
	 * children are then tried from the last in the list to the first, so a later child wins over
	 * an earlier one. rw itself is returned when it is hit but none of its children is. The
	 * handles used here must already be loaded by findAtPoint.
	 */
	private Object hitTest(Object rw, int x, int y) throws Exception
	{
		if (!((Boolean)isVisibleMethod.invoke(rw, null)).booleanValue())
			return null;

		// The method was looked up with two double parameters, so the int coordinates are widened
		// and boxed as Double for invoke.
		Object win = getAtPointMethod.invoke(rw, new Object[]{new Double((double)x),
			new Double((double)y)});

		if (win == null)
			return null;

		double wx = ((Double)getXMethod.invoke(win, null)).doubleValue();
		double wy = ((Double)getYMethod.invoke(win, null)).doubleValue();

		if (!((Boolean)setSizeMethod.invoke(rw, new Object[]{new Double(wx), new Double(wy)})).booleanValue())
			return null;

		if (listClass.isInstance(rw))
		{
			List children = (List)getClassMethod.invoke(rw, null);

			// Each child runs the full visibility and containment test again, so a hidden child is
			// skipped together with its subtree.
			for (int i = children.size() - 1; i >= 0; i--)
			{
				Object hit = hitTest(children.get(i), x, y);

				if (hit != null)
					return hit;
			}
		}

		return rw;
	}

	/**
	 * getAtPointMethod and setSizeMethod are loaded by findAtPoint with (double, double) parameter
	 * types; startMethod is loaded by the constructor.
	 */
	static Method getAtPointMethod = null;
	static Method setSizeMethod = null;
	static Method startMethod = null;

	/* (non-Javadoc)
	 * @see com.obmebex.automation.ReflectionHandler#invokeCommand(int, java.lang.Object[])
	 */
	@Override
	public boolean invokeCommand(int command, Object[] args)
	{
		// True means the command was handled, even when the answer is an exception stored in
		// error; false tells the caller the code is unknown.
		if (super.invokeCommand(command, args))
			return true;

		// Cleared so that an exception from an earlier command is not reported with this one.
		error = null;

		try
		{
			if (command == CMD_FIND_AT_POINT)
			{
				Integer x = (Integer)args[0];
				Integer y = (Integer)args[1];

				// Result is findAtPoint's array of node, bounds and display text, or null when
				// nothing is hit.
				result = findAtPoint(x, y);
				return true;
			}
			else if (command == CMD_GET_VALUE)
			{
				Object window = args[0];

				// A null window answers with one empty string rather than a null array.
				if (window != null)
				{
					String label = buildPathString(window);

					result = new Object[]{label};
					return true;
				}

				result = new Object[]{""};
				return true;
			}
			else if (command == CMD_GET_ROLE)
			{
				// Result is whatever findByQuery returns: a node with its bounds, a single null,
				// or null.
				String query = (String)args[0];

				result = findByQuery(query);
				return true;
			}
			else if (command == CMD_GET_NAME)
			{
				// Scans the roots for the one whose readLongValue matches args[0], for example
				// args[0] = 7 matches a root whose id reads as 7L, and returns that root's class
				// hierarchy. readLongValue yields 0 on failure, so a request for 0 also matches a
				// root whose id could not be read.
				Iterator rootIter = getRootIterator();

				if (rootIter == null)
				{
					result = new Object[]{null};
					return true;
				}

				long tid = ((Integer)args[0]).longValue();
				Object rw;

				do
				{
					if (!rootIter.hasNext())
					{
						result = new Object[]{null};
						return true;
					}

					rw = rootIter.next();
				}
				while (tid != readLongValue(rw));

				result = ReflectionUtils2.getClassHierarchy(rw);
				return true;
			}
			else if (command == CMD_GET_TEXT)
			{
				Object window = args[0];

				// Answers with a flat array in which each child is followed by its class names
				// from its own class up to java.lang.Object; a child of class B extends A gives
				// child, "B's full name", "A's full name", "java.lang.Object".
				if (getClassMethod == null || listClass == null)
				{
					getClassMethod = ReflectionUtils.loadAccessibleMethod(Resolver.lookupName(""),
						Internals.lookupName((Object) ""), null);

					listClass = Class.forName(
						Resolver.lookupName(""), true, ReflectionUtils.findContextClassLoader());
				}

				if (!listClass.isInstance(window))
				{
					// A node that is not a list type answers with an empty array, not null.
					result = new Object[0];
					return true;
				}

				List list = (List)getClassMethod.invoke(window, null);
				ArrayList children = new ArrayList();

				for (int i = 0; i < list.size(); i++)
				{
					Object child = list.get(i);

					children.add(child);

					// follow each child with the names of its class hierarchy
					Class cls = child.getClass();

					while (cls != null)
					{
						children.add(cls.getName());
						cls = cls.getSuperclass();
					}
				}

				result = children.toArray();
				return true;
			}
			else if (command == CMD_GET_CHILDREN)
			{
				result = new Object[]{null};
				return true;
			}
			else if (command == CMD_INVOKE_ACTION)
			{
				Object component = args[0];
				String propName = (String)args[1];

				// This single null stays as the answer for any name matched by no branch, and for
				// the branch below whose method lookup finds nothing.
				result = new Object[]{null};

				// return the specified property
				if (propName.equals(Internals.lookupName((Object) "")))
				{
					// Reports only whether a component was supplied.
					result = new Object[]{(component != null) ? Boolean.TRUE : Boolean.FALSE};
					return true;
				}
				else if (propName.equals(Resolver.lookupName("")))
				{
					result = new Object[]{getBoundsViaAccessor(component)};
					return true;
				}
				else if (propName.equals(Internals.lookupName((Object) "")))
				{
					result = new Object[]{getScreenBounds(component)};
					return true;
				}
				else if (propName.equals(Resolver.lookupName("")))
				{
					// return the visibility flags
					boolean[] visFlags = getClipFlags(component);

					// The two flags from getClipFlags are boxed in the same order: visible up to
					// the root, then not noticeably clipped.
					result = new Object[2];
					result[0] = visFlags[0] ? Boolean.TRUE : Boolean.FALSE;
					result[1] = visFlags[1] ? Boolean.TRUE : Boolean.FALSE;
					return true;
				}
				else if (propName.equals(Internals.lookupName((Object) "")))
				{
					if (propertiesMap == null)
					{
						listNodeClass = Class.forName(
							Resolver.lookupName(""), true, ReflectionUtils.findContextClassLoader());

						propertiesMap = ReflectionUtils.loadAccessibleMethod(
							Internals.lookupName((Object) ""), Resolver.lookupName(""), null);
					}

					// Components of other types answer with a single null instead of failing the
					// cast.
					if (listNodeClass.isInstance(component))
					{
						result = new Object[1];
						result[0] = propertiesMap.invoke(component, null).toString();
						return true;
					}
					else
					{
						result = new Object[1];
						result[0] = null;
						return true;
					}
				}
				else if (propName.equals(Internals.lookupName((Object) "")))
				{
					// The no-arg method is found on the component's runtime class; when none
					// exists, result keeps its default single null.
					Method method = ReflectionUtils2.getMethod(component, Resolver.lookupName(""), new Class[0]);

					if (method != null)
					{
						Object value = method.invoke(component, null);
						result = new Object[1];
						result[0] = (value != null) ? value.toString() : null;
					}

					return true;
				}
				else if (propName.equals(Internals.lookupName((Object) "")))
				{
					initReflection();
					result = new Object[1];
					// The component itself must be an instance of the rectangle class whose fields
					// initReflection loads, and it is converted directly.
					result[0] = toRectangle(component);
					return true;
				}
				else if (propName.equals(Resolver.lookupName("")))
				{
					if (ctorInvoker == null)
					{
						getIdMethod = ReflectionUtils.loadAccessibleMethod(
							Internals.lookupName((Object) ""), Resolver.lookupName(""), null);

						invokeAccessorMethod = ReflectionUtils.loadAccessibleMethod(
							Internals.lookupName((Object) ""), Resolver.lookupName(""), new Class[]{Object.class});

						ctorInvoker = ReflectionUtils.getAccessibleConstructor(
							Internals.lookupName((Object) ""), 0);

						getContextMethod = ReflectionUtils.getAccessiblePublicMethodAt(
							Resolver.lookupName(""), 0);

						getStringMethod = ReflectionUtils.loadAccessibleMethod(
							Internals.lookupName((Object) ""), Resolver.lookupName(""), null);
					}

					// args[2], args[3] and args[4] are owner, context and target. The answer
					// always has two elements: a value and its toString(), or null. The value
					// comes from an entry found through target's id object, otherwise from
					// invokeAccessorMethod applied to target and context, and both are null when
					// target reports no id.
					Object owner = args[2];
					Object context = args[3];
					Object target = args[4];
					Object contextId = getIdMethod.invoke(target, null);
					// The constructor takes owner, target and context in that order, which differs
					// from their order in args, and it runs even when contextId turns out to be
					// null.
					Object id = ctorInvoker.newInstance(new Object[]{owner, target, context});

					if (contextId == null)
					{
						result = new Object[2];
						result[0] = null;
						result[1] = null;
						return true;
					}

					Object found = getContextMethod.invoke(contextId, new Object[]{id});

					if (found != null)
					{
						Object subId = getStringMethod.invoke(found, null);
						String subIdName = (subId != null) ? subId.toString() : null;

						result = new Object[2];
						result[0] = subId;
						result[1] = subIdName;
						return true;
					}

					Object itemId = invokeAccessorMethod.invoke(target, new Object[]{context});
					String itemIdName = (itemId != null) ? itemId.toString() : null;

					result = new Object[2];
					result[0] = itemId;
					result[1] = itemIdName;
					return true;
				}
				else if (propName.equals(Internals.lookupName((Object) "")))
				{
					if (getValueMethod == null)
					{
						getValueMethod = ReflectionUtils.loadAccessibleMethod(
							Resolver.lookupName(""), Internals.lookupName((Object) ""), new Class[]{Object.class});
					}

					result = new Object[1];
					// args[2] is the single Object argument passed to the loaded method.
					result[0] = getValueMethod.invoke(component, new Object[]{args[2]});
					return true;
				}
				else if (propName.equals(Resolver.lookupName("")))
				{
					// Returns only element children, skipping text and comment nodes. Each
					// returned element is counted through addReference, so its count rises once
					// per listing until it is released.
					ArrayList list = new ArrayList();
					Element el = (Element)component;
					NodeList children = el.getChildNodes();

					if (children != null)
					{
						for (int i = 0; i < children.getLength(); i++)
						{
							Node node = children.item(i);

							if (node.getNodeType() == Node.ELEMENT_NODE)
							{
								addReference(node);
								list.add(node);
							}
						}
					}

					result = list.toArray();
					return true;
				}
				else if (propName.equals(Internals.lookupName((Object) "")))
				{
					// Returns attribute names only, in the order of the NamedNodeMap, which DOM
					// does not define.
					ArrayList list = new ArrayList();
					Element el = (Element)component;
					NamedNodeMap attributes = el.getAttributes();

					if (attributes != null)
					{
						for (int i = 0; i < attributes.getLength(); i++)
						{
							Node attr = attributes.item(i);
							String name = attr.getNodeName();

							list.add(name);
						}
					}

					result = list.toArray();
					return true;
				}
				else if (propName.equals(Resolver.lookupName("")))
				{
					Object expectedDoc = args[2];
					Element el = (Element)component;
					Object ownerDoc = el.getOwnerDocument();

					// The owner document is compared by identity; a mismatch answers with four
					// zeros.
					if (expectedDoc != ownerDoc)
					{
						result = new Object[4];
						result[0] = new Integer(0);
						result[1] = new Integer(0);
						result[2] = new Integer(0);
						result[3] = new Integer(0);
					}
					else
					{
						Method method = ReflectionUtils.loadAccessibleMethod(
							el.getClass().getName(), Internals.lookupName((Object) ""),
							new Class[]{String.class});

						Object boundsStr = method.invoke(el, Resolver.lookupName(""));
						// Splitting a string whose first four parts are 10, 20, 30 and 40 yields
						// those four Integers. Fewer parts or a non-numeric part throws, and the
						// outer handler stores the exception in error.
						String[] boundsParts = ((String)boundsStr).split(Internals.lookupName((Object) ""));

						result = new Object[4];
						result[0] = new Integer(Integer.parseInt(boundsParts[0]));
						result[1] = new Integer(Integer.parseInt(boundsParts[1]));
						result[2] = new Integer(Integer.parseInt(boundsParts[2]));
						result[3] = new Integer(Integer.parseInt(boundsParts[3]));
					}

					return true;
				}
				else if (propName.equals(Resolver.lookupName("")))
				{
					// join the trimmed text of the child text nodes
					Element el = (Element)component;
					NodeList children = el.getChildNodes();
					StringBuffer buf = new StringBuffer();

					if (children != null)
					{
						for (int i = 0; i < children.getLength(); i++)
						{
							Node node = children.item(i);

							if (node.getNodeType() == Node.TEXT_NODE)
							{
								// Only direct TEXT_NODE children are used, so CDATA sections and
								// text inside child elements are ignored. Pieces are trimmed and
								// joined without a separator, so " a " and "b" give "ab", and no
								// text at all gives null rather than an empty string.
								String nodeText = node.getNodeValue().trim();

								if (nodeText.length() > 0)
									buf.append(nodeText);
							}
						}
					}

					result = new Object[1];
					result[0] = (buf.length() > 0) ? buf.toString() : null;
					return true;
				}
				else if (propName.equals(Internals.lookupName((Object) "")))
				{
					Element el = (Element)component;
					Object expectedDoc = args[3];

					// args[3] is the expected document, compared by identity as in the bounds
					// branch; args[2] is placed between two fixed strings to form the argument of
					// the call.
					if (expectedDoc != el.getOwnerDocument())
					{
						result = new Object[1];
						result[0] = null;
						return true;
					}

					Method method = ReflectionUtils.loadAccessibleMethod(
						el.getClass().getName(), Resolver.lookupName(""), new Class[]{String.class});

					Object value = method.invoke(el, Internals.lookupName((Object) "") + args[2]
						+ Resolver.lookupName(""));

					result = new Object[1];
					result[0] = (value instanceof String) ? value : null;
					return true;
				}
				else if (propName.equals(Internals.lookupName((Object) "")))
				{
					// count a reference to the object
					addReference(component);
					return true;
				}
				else if (propName.equals(Resolver.lookupName("")))
				{
					// drop a reference to the object
					releaseReference(component);
				}

				// The release branch and any unmatched name fall through to here; both count as
				// handled.
				return true;
			}
			else if (command == CMD_GET_ELEMENTS)
			{
				// This and the following codes are accepted, but their answer is always a single
				// null element.
				result = new Object[]{null};
				return true;
			}
			else if (command == CMD_GET_PROPERTY)
			{
				result = new Object[]{null};
				return true;
			}
			else if (command == CMD_GET_ATTRIBUTES)
			{
				result = new Object[]{null};
				return true;
			}
			else if (command == CMD_GET_ROOT)
			{
				result = new Object[]{null};
				return true;
			}
			else if (command == CMD_GET_LABEL)
			{
				result = new Object[]{null};
				return true;
			}
			else if (command == CMD_FIND_BY_QUERY)
			{
				result = new Object[]{null};
				return true;
			}
			else if (command == CMD_FIND_AT_POINT)
			{
				Integer x = (Integer)args[0];
				Integer y = (Integer)args[1];

				result = new Object[]{findAtPoint(x.intValue(), y.intValue())};
				return true;
			}

			// Reached only for codes that neither ReflectionHandler nor any branch above handles.
			return false;
		}
		catch (Exception e)
		{
			// The exception is kept in error and the command still counts as handled; result keeps
			// whatever was assigned before the failure, such as the property branch's default
			// single null.
			error = e;
			e.printStackTrace();
			return true;
		}
	}

	/**
	 * Builds one path segment for a node from its class name, its index in the parent's child
	 * list, up to 20 characters of one string property and a non-empty id property. Failed lookups
	 * are ignored, so a segment is always produced.
	 */
	private String describeNode(Object node)
	{
		String className = node.getClass().getSimpleName();

		// Anonymous classes have an empty simple name, so the last dotted part of the full name is
		// used instead; "a.b.Outer$1" becomes "Outer$1".
		if ((className == null) || (className.length() == 0))
		{
			className = node.getClass().getName();

			int lastDot = className.lastIndexOf('.');

			if (lastDot != -1)
				className = className.substring(lastDot + 1);
		}

		StringBuilder out = new StringBuilder();

		out.append(Internals.lookupName((Object) "")).append(className);

		out.append(Resolver.lookupName(""));
		int index = 0;

		try
		{
			if (getParentMethod == null)
			{
				Class targetClass = Class.forName(
					Internals.lookupName((Object) ""), true, ReflectionUtils.findContextClassLoader());

				getParentMethod = ReflectionUtils.getAccessiblePublicMethod(targetClass, Resolver.lookupName(""), null);
			}

			Object parent = getParentMethod.invoke(node, null);

			if (parent != null)
			{
				if (getClassMethod == null)
					getClassMethod = ReflectionUtils.loadAccessibleMethod(
						Internals.lookupName((Object) ""), Resolver.lookupName(""), null);

				List children = (List)getClassMethod.invoke(parent, null);

				if (children != null)
				{
					// indexOf compares with equals, and a node that is not found is reported as
					// index 0, which reads the same as the first child; a node without a parent
					// also keeps 0.
					index = children.indexOf(node);

					if (index == -1)
						index = 0;
				}
			}
		}
		catch (Exception e) {}

		out.append(Internals.lookupName((Object) ""));
		out.append(index);

		String string = null;

		try
		{
			Method method = ReflectionUtils.getAccessiblePublicMethod(
				node.getClass(), Resolver.lookupName(""), (Class[])null);

			if (method != null)
			{
				Object value = method.invoke(node, null);

				if (value != null)
					string = value.toString();
			}
		}
		catch (Exception e) {}

		if ((string != null) && (string.length() > 0))
		{
			// A 25-character value keeps its first 20 characters and gets a fixed suffix; shorter
			// values are kept whole before the character replacement.
			if (string.length() > 20)
				string = string.substring(0, 20) + Internals.lookupName((Object) "");

			string = string.replace(Resolver.lookupName(""), Internals.lookupName((Object) ""));
			out.append(Resolver.lookupName("")).append(string).append("");
		}

		String id = null;

		try
		{
			Method method = ReflectionUtils.getAccessiblePublicMethod(
				node.getClass(), Internals.lookupName((Object) ""), (Class[])null);

			if (method != null)
			{
				Object value = method.invoke(node, null);

				if (value != null)
					id = value.toString();
			}
		}
		catch (Exception e) {}

		if ((id != null) && (id.length() > 0))
		{
			out.append(Resolver.lookupName("")).append(id);
		}

		out.append(Internals.lookupName((Object) ""));
		return out.toString();
	}

	/**
	 * Walks from component to the root and inserts each node's segment at the front, so the
	 * finished string reads from the root down. A node whose parent is null, or whose parent
	 * lookup throws, is treated as the root and ends the walk.
	 */
	private String buildPathString(Object component)
	{
		StringBuilder out = new StringBuilder();

		Object current = component;
		Object prev = component;

		while (current != null)
		{
			String nodeName = describeNode(prev);
			Object next = null;

			try
			{
				if (getParentMethod == null)
				{
					Class targetClass = Class.forName(
						Internals.lookupName((Object) ""), true, ReflectionUtils.findContextClassLoader());

					getParentMethod = ReflectionUtils.getAccessiblePublicMethod(
						targetClass, Resolver.lookupName(""), null);
				}

				next = getParentMethod.invoke(prev, null);
			}
			catch (Exception e) {}

			if (next == null)
			{
				// at the root, so add the handler name, if present
				String name = ReflectionUtils2.getHandlerName();

				if ((nodeName != null) && (name.length() > 0))
				{
					// Before the last ']' of the root's segment, the handler name is inserted
					// between two fixed strings, and the ']' with anything after it follows.
					// Without a ']', the wrapped name is appended instead.
					int featureStart = nodeName.lastIndexOf(']');

					if (featureStart != -1)
						nodeName = nodeName.substring(0, featureStart) + Internals.lookupName((Object) "") + name
							+ Resolver.lookupName("") + nodeName.substring(featureStart);
					else
						nodeName = nodeName + Internals.lookupName((Object) "") + name + Resolver.lookupName("");
				}
			}

			if (nodeName != null)
			{
				// Segments that do not already begin with the expected prefix get a separator
				// added in front before insertion.
				if (!nodeName.startsWith(Internals.lookupName((Object) "")))
				{
					nodeName = Resolver.lookupName("") + nodeName;
					out.insert(0, nodeName);
				}
				else
				{
					out.insert(0, nodeName);
				}
			}

			if (next == null)
				break;

			prev = next;
			current = next;
		}

		return out.toString();
	}

	/**
	 * Prefers a non-empty string from one no-arg public method, and otherwise falls back to the
	 * short class name, using the same anonymous-class rule as describeNode.
	 */
	private String getDisplayText(Object rw)
	{
		String text = null;

		try
		{
			Method method = ReflectionUtils.getAccessiblePublicMethod(
				rw.getClass(), Resolver.lookupName(""), (Class[])null);

			if (method != null)
			{
				Object value = method.invoke(rw, null);

				if (value != null)
					text = value.toString();
			}
		}
		catch (Exception e) {}

		if ((text != null) && (text.length() > 0))
			return text;

		String tag = rw.getClass().getSimpleName();

		if ((tag == null) || (tag.length() == 0))
		{
			tag = rw.getClass().getName();

			int lastPeriod = tag.lastIndexOf('.');

			if (lastPeriod != -1)
				tag = tag.substring(lastPeriod + 1);
		}

		return tag;
	}

	/**
	 * Gathers up to two string properties of the node into propMap, then requires
	 * filter.matchesName to accept the short class name. After that, every condition whose key is
	 * not one of the skipped keys must accept the node's value for that key. A key with no
	 * gathered value passes null to matches2, and a name match with no remaining conditions is
	 * enough.
	 */
	private boolean matchesNode(Object node, Filter filter)
	{
		String component = node.getClass().getSimpleName();

		if (component.isEmpty())
		{
			component = node.getClass().getName();
			int lastDot = component.lastIndexOf('.');

			if (lastDot != -1)
				component = component.substring(lastDot + 1);
		}

		Map propMap = new HashMap();

		try
		{
			Method method = ReflectionUtils.getAccessiblePublicMethod(
				node.getClass(), Internals.lookupName((Object) ""), (Class[])null);

			if (method != null)
			{
				Object id = method.invoke(node, null);

				if (id != null)
					propMap.put("", id.toString());
			}
		}
		catch (Exception e) {}

		try
		{
			Method method = ReflectionUtils.getAccessiblePublicMethod(
				node.getClass(), Resolver.lookupName(""), (Class[])null);

			if (method != null)
			{
				Object value = method.invoke(node, null);

				if (value != null)
					propMap.put(Internals.lookupName((Object) ""), value.toString());
			}
		}
		catch (Exception e2) {}

		boolean found = false;

		if (filter.matchesName(component))
		{
			found = true;
			Iterator iter = filter.conditions.entrySet().iterator();

			while (iter.hasNext())
			{
				Map.Entry entry = (Map.Entry)iter.next();
				String key = (String)entry.getKey();

				// These keys are not property tests on the node; one of the keys findPath checks
				// is handled there instead, so all of them are passed over here.
				if (Resolver.lookupName("").equals(key) ||
					Internals.lookupName((Object) "").equals(key))
				{
					continue;
				}
				else if (Resolver.lookupName("").equals(key))
				{
					continue;
				}

				String propValue = (String)propMap.get(key);
				Condition condition = (Condition)entry.getValue();

				if (!condition.matches2(propValue))
				{
					found = false;
					break;
				}
			}
		}

		return found;
	}

	/**
	 * Matches filter queryIndex against the children of root, when root is a list type, and visits
	 * them in the order given by spreadIndices. A match on the last filter returns that child with
	 * its bounds; an earlier match recurses into the child with the next filter. Returns null when
	 * no path completes.
	 */
	private Object[] findPath(Object root, List queryList, int queryIndex)
	{
		if (queryIndex >= queryList.size())
			return null;

		Filter filter = (Filter)queryList.get(queryIndex);
		List children = null;

		try
		{
			if (listClass == null)
				listClass = Class.forName(
					Resolver.lookupName(""), true, ReflectionUtils.findContextClassLoader());

			if (listClass.isInstance(root))
			{
				if (getClassMethod == null)
					getClassMethod = ReflectionUtils.loadAccessibleMethod(
						Resolver.lookupName(""), Internals.lookupName((Object) ""), null);

				children = (List)getClassMethod.invoke(root, null);
			}
		}
		catch (Exception e)
		{
			return null;
		}

		if (children == null)
			return null;

		boolean dynamic = ((filter.conditions != null) && filter.conditions.containsKey(Resolver.lookupName("")));

		// With a priority set, for example 2, the loop stops after the first child that matches,
		// even if the deeper search under that child failed.
		boolean firstOnly = filter.priority != -1;

		int[] indices = spreadIndices(filter.priority, children.size());

		boolean matchFound = false;

		for (int index : indices)
		{
			Object child = children.get(index);

			if (matchesNode(child, filter))
			{
				matchFound = true;

				if (queryIndex == queryList.size() - 1)
				{
					return new Object[]{child, getBounds(child)};
				}
				else
				{
					Object[] result = findPath(child, queryList, queryIndex + 1);

					if (result != null)
						return result;
				}
			}

			if (matchFound && firstOnly)
				break;
		}

		// When no child matches and the filter carries the dynamic key, this level is skipped: in
		// a three-filter query, if filter two matches nothing, filter three is tried against the
		// same root.
		if (!matchFound && dynamic && (queryIndex + 1 < queryList.size()))
			return findPath(root, queryList, queryIndex + 1);

		return null;
	}

	/**
	 * Returns null for an empty query, a missing root source, or no root matching the first
	 * filter. Returns a single null when some root matched but no full path was found. Otherwise
	 * returns the found node and its bounds; a one-filter query gets the root with an empty
	 * rectangle instead of real bounds.
	 */
	private Object[] findByQuery(String queryStr)
	{
		List queryList = QueryParser.parseRules(queryStr);

		if (queryList.isEmpty())
			return null;

		// get the roots
		Iterator rootIter = getRootIterator();

		if (rootIter == null)
			return null;

		Filter rootFilter = (Filter)queryList.get(0);
		int rootIndex = 0;
		// Only the matching root at position start is searched, so priority 1 selects the second
		// root that matches the first filter.
		int start = rootFilter.priority != -1 ? rootFilter.priority : 0;
		boolean matched = false;

		while (rootIter.hasNext())
		{
			Object root = rootIter.next();

			if (!matchesNode(root, rootFilter))
				continue;

			matched = true;

			if (rootIndex == start)
			{
				if (queryList.size() == 1)
				{
					Rectangle bounds = new Rectangle(0, 0, 0, 0);
					return new Object[]{root, bounds};
				}

				try
				{
					if (getChildrenMethod == null)
					{
						Class targetClass = Class.forName(
							Resolver.lookupName(""), true, ReflectionUtils.findContextClassLoader());

						getChildrenMethod = ReflectionUtils.getAccessiblePublicMethod(targetClass, Internals.lookupName((Object) ""), null);
					}

					Object children = getChildrenMethod.invoke(root, null);

					if (children != null)
					{
						if (getNodeMethod == null)
						{
							Class targetClass = Class.forName(
								Resolver.lookupName(""),
								true, ReflectionUtils.findContextClassLoader());

							getNodeMethod = ReflectionUtils.getAccessiblePublicMethod(targetClass, Internals.lookupName((Object) ""), null);
						}

						// The child filters start from the node reached through these two
						// accessors, not from the root object itself, which is why findPath begins
						// at filter index 1.
						Object rootNode = getNodeMethod.invoke(children, null);

						if (rootNode != null)
						{
							Object[] result = findPath(rootNode, queryList, 1);

							if (result != null)
								return result;
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			// Only matching roots reach this increment, so rootIndex counts matches, not all
			// roots.
			rootIndex++;
		}

		if (matched)
		{
			Object[] result = new Object[1];
			result[0] = null;
			return result;
		}

		return null;
	}

	// find the deepest visible node at the given point, with its bounds and display text
	private Object[] findAtPoint(int x, int y)
	{
		try
		{
			Iterator rootIter = getRootIterator();

			if (rootIter == null)
				return null;

			// Only getWindowXMethod guards the loading. If a later lookup fails, the next call
			// skips loading, and the resulting null handle ends that call in the catch below with
			// null.
			if (getWindowXMethod == null)
			{
				Class windowClass = Class.forName(
					Internals.lookupName((Object) ""), true, ReflectionUtils.findContextClassLoader());

				getWindowXMethod = ReflectionUtils.getAccessiblePublicMethod(
					windowClass, Resolver.lookupName(""), null);

				getWindowYMethod = ReflectionUtils.getAccessiblePublicMethod(
					windowClass, Internals.lookupName((Object) ""), null);

				getWindowWidthMethod = ReflectionUtils.getAccessiblePublicMethod(
					windowClass, Resolver.lookupName(""), null);

				getWindowHeightMethod = ReflectionUtils.getAccessiblePublicMethod(
					windowClass, Internals.lookupName((Object) ""), null);

				getChildrenMethod = ReflectionUtils.getAccessiblePublicMethod(
					windowClass, Resolver.lookupName(""), null);

				getNodeMethod = ReflectionUtils.getAccessiblePublicMethod(Class.forName(
					Internals.lookupName((Object) ""), true, ReflectionUtils.findContextClassLoader()),
					Resolver.lookupName(""), null);

				Class nodeClass = Class.forName(
					Internals.lookupName((Object) ""), true, ReflectionUtils.findContextClassLoader());

				setSizeMethod = ReflectionUtils.getAccessiblePublicMethod(
					nodeClass, Resolver.lookupName(""),
					new Class[]{double.class, double.class});

				getAtPointMethod = ReflectionUtils.getAccessiblePublicMethod(
					nodeClass, Internals.lookupName((Object) ""),
					new Class[]{double.class, double.class});

				Class pointClass = Class.forName(
					Resolver.lookupName(""), true, ReflectionUtils.findContextClassLoader());

				getXMethod = ReflectionUtils.getAccessiblePublicMethod(
					pointClass, Internals.lookupName((Object) ""), null);

				getYMethod = ReflectionUtils.getAccessiblePublicMethod(
					pointClass, Resolver.lookupName(""), null);

				// isVisibleMethod may already have been set by getClipFlags, so it is loaded here
				// only when still missing.
				if (isVisibleMethod == null)
					isVisibleMethod = ReflectionUtils.getAccessiblePublicMethod(nodeClass, Resolver.lookupName(""), null);

				if (getClassMethod == null || listClass == null)
				{
					getClassMethod = ReflectionUtils.loadAccessibleMethod(Resolver.lookupName(""),
						Internals.lookupName((Object) ""), null);

					listClass = Class.forName(
						Resolver.lookupName(""), true, ReflectionUtils.findContextClassLoader());
				}
			}

			while (rootIter.hasNext())
			{
				Object rw = rootIter.next();

				double rx = ((Double)getWindowXMethod.invoke(rw, null)).doubleValue();
				double ry = ((Double)getWindowYMethod.invoke(rw, null)).doubleValue();
				double rw2 = ((Double)getWindowWidthMethod.invoke(rw, null)).doubleValue();
				double rh = ((Double)getWindowHeightMethod.invoke(rw, null)).doubleValue();

				// Containment is half-open: a window at 0,0 that is 100 wide does not contain x =
				// 100, because 100 < 100 is false.
				if ((x >= rx) && (x < rx + rw2) && (y >= ry) && (y < ry + rh))
				{
					Object rootsParent = getChildrenMethod.invoke(rw, null);

					if (rootsParent != null)
					{
						Object rootNode = getNodeMethod.invoke(rootsParent, null);

						if (rootNode != null)
						{
							Object hit = hitTest(rootNode, x, y);

							if (hit != null)
							{
								Object[] result = new Object[3];
								result[0] = hit;
								result[1] = getBounds(hit);
								result[2] = getDisplayText(hit);
								// The first root in iterator order that yields a hit decides the
								// answer, and later roots are not checked.
								return result;
							}
						}
					}
				}
			}

			return null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Finds a static source of roots by trying one declared method, then a second one, then a
	 * declared field, all on targetClass. That source is asked for an Iterator through a public
	 * no-arg method, or used as the Iterator itself when that method does not exist. Any failure
	 * prints a message and returns null.
	 */
	private Iterator getRootIterator()
	{
		try
		{
			if (targetClass == null)
			{
				targetClass = Class.forName(
					Internals.lookupName((Object) ""), true, ReflectionUtils.findContextClassLoader());
			}

			// When a method is found, childrenField stays null, so this lookup runs again on every
			// call.
			if ((getIteratorMethod == null) || (childrenField == null))
			{
				try
				{
					getIteratorMethod = ReflectionUtils.getAccessibleDeclaredMethod(
						targetClass, Resolver.lookupName(""), null);
				}
				catch (NoSuchMethodException e)
				{
					try
					{
						getIteratorMethod = ReflectionUtils.getAccessibleDeclaredMethod(
							targetClass, Internals.lookupName((Object) ""), null);
					}
					catch (NoSuchMethodException e2)
					{
						try
						{
							childrenField = ReflectionUtils.getAccessibleDeclaredField(
								targetClass, Resolver.lookupName(""));
						}
						catch (NoSuchFieldException e3) {}
					}
				}
			}

			Object service = null;

			// Both the field read and the method call use a null receiver, so the source must be
			// static.
			if (childrenField != null)
				service = childrenField.get(null);
			else
				service = getIteratorMethod.invoke(null, (Object[])null);

			try
			{
				Method method = ReflectionUtils.getAccessiblePublicMethod(
					service.getClass(), Internals.lookupName((Object) ""), null);

				return (Iterator)method.invoke(service, null);
			}
			catch (NoSuchMethodException e) {}

			// A source that is not an Iterator throws ClassCastException here, and the outer catch
			// turns that into null.
			return (Iterator)service;
		}
		catch (Throwable e)
		{
			System.err.println(Resolver.lookupName("") + e);
			return null;
		}
	}

	/**
	 * Reaches the numeric id in three hops: readFieldValue gives an intermediate object,
	 * objectField gives its id object, and longField gives the long, found on the id object's
	 * superclass or else on its own class. The handles are cached from the classes of the first
	 * node read, and any failure returns 0.
	 */
	private long readLongValue(Object node)
	{
		try
		{
			Object nodeId = readFieldValue(node);

			if (objectField == null)
			{
				objectField = ReflectionUtils.getAccessibleDeclaredField(
					nodeId.getClass(), Internals.lookupName((Object) ""));
			}

			Object id = objectField.get(nodeId);

			if (longField == null)
			{
				try
				{
					longField = ReflectionUtils.getAccessibleDeclaredField(
						id.getClass().getSuperclass(), Resolver.lookupName(""));
				}
				catch (NoSuchFieldException e)
				{
					longField = ReflectionUtils.getAccessibleDeclaredField(
						id.getClass(), Internals.lookupName((Object) ""));
				}
			}

			long idValue = longField.getLong(id);

			return idValue;
		}
		catch (Throwable e)
		{
			System.err.println(Resolver.lookupName("") + e + Internals.lookupName((Object) "") + node.getClass()
				+ Resolver.lookupName("") + node);
			e.printStackTrace(System.err);
			return 0;
		}
	}

	/**
	 * Searches the node's class and then its superclasses, trying a declared field before a
	 * declared method at each level, and stops at the first hit. When reading, the method is used
	 * in preference to the field, and the result is null when neither was found or the read fails.
	 */
	private Object readFieldValue(Object node) throws NoSuchMethodException
	{
		// Each successful search sets only one of the two handles, so this search runs again on
		// later calls.
		if ((valueField == null) || (getterMethod == null))
		{
			Class cls = node.getClass();
			Class origClass = cls;

			while (cls != null)
			{
				try
				{
					valueField = ReflectionUtils.getAccessibleDeclaredField(
						origClass, Internals.lookupName((Object) ""));
					break;
				}
				catch (NoSuchFieldException e)
				{
					try
					{
						getterMethod = ReflectionUtils.getAccessibleDeclaredMethod(
							origClass, Resolver.lookupName(""), null);
						break;
					}
					catch (NoSuchMethodException nsme)
					{
						// neither is declared here: try the superclass
						cls = origClass.getSuperclass();
						origClass = cls;
					}
				}
				catch (Throwable e)
				{
					valueField = null;
					getterMethod = null;
					cls = origClass.getSuperclass();
					origClass = cls;
				}
			}
		}

		try
		{
			if (getterMethod != null)
				return getterMethod.invoke(node, (Object[])null);

			if (valueField != null)
			{
				valueField.setAccessible(true); // force private fields to be accessible
				return valueField.get(node);
			}

			return null;
		}
		catch (Throwable e)
		{
			System.err.println(Internals.lookupName((Object) "") + e + Resolver.lookupName("") + node.getClass()
				+ Internals.lookupName((Object) "") + node);
			e.printStackTrace(System.err);
			return null;
		}
	}

	static void addReference(Object rw)
	{
		// The first reference to an object starts its count at 1; each later one adds 1, e.g. 2
		// becomes 3.
		if (!referenceCounts.containsKey(rw))
		{
			referenceCounts.put(rw, new Integer(1));
		}
		else
		{
			int count = ((Integer)referenceCounts.get(rw)).intValue();

			referenceCounts.put(rw, new Integer(count + 1));
		}
	}

	/**
	 * When Internals.hasBlockedProperty() is true, this handler goes to
	 * ComponentWatcher.runOnEventThread; otherwise startMethod is invoked with it as the Runnable
	 * argument. Every failure is printed and stored in error, and a Throwable that is not an
	 * Exception is wrapped in one.
	 */
	@Override
	public void execute()
	{
		try
		{
			if (Internals.hasBlockedProperty())
			{
				ComponentWatcher.runOnEventThread(this);
				return;
			}

			if (startMethod == null)
				throw new Exception(Internals.lookupName((Object) ""));

			startMethod.invoke(null, new Object[]{this});
		}
		catch (Throwable e)
		{
			System.err.print(Resolver.lookupName("") + e);
			e.printStackTrace(System.err);
			error = (e instanceof Exception) ? (Exception)e
				: new Exception(Internals.lookupName((Object) ""), e);
		}
	}

	/**
	 * Unknown objects are ignored. A count above 1 drops by one, for example 3 becomes 2, and a
	 * count of 1 removes the entry.
	 */
	static void releaseReference(Object rw)
	{
		if (referenceCounts.containsKey(rw))
		{
			int count = ((Integer)referenceCounts.get(rw)).intValue();

			if (count > 1)
				referenceCounts.put(rw, new Integer(count - 1));
			else
				referenceCounts.remove(rw);
		}
	}

	@Override
	public void run()
	{
		// Called when the queued handler runs, and delegates to the validate method inherited from
		// ReflectionHandler.
		validate();
	}
}
