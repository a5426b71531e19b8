/*
 * Answers automation queries about a JavaFX UI on the FX application thread. A caller builds an
 * instance from a function code and arguments, and safeInvoke passes it to
 * PlatformImpl.runAndWait, found by reflection, which calls run, which hands off to the inherited
 * unsafeInvoke. dispatch lets the base class try each code first, then handles the FX codes,
 * leaving the answer in Result or a failure in ResultException. JavaFX classes, methods and fields
 * are reached by reflection and cached in static fields on first use, shared by all instances. A
 * static reference-count map keeps handed-out DOM nodes strongly reachable until they are
 * released.
 */
package com.obmebex.automation;

import java.awt.Rectangle;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FxUiDispatch extends UiDispatch implements Runnable
{
	/**
	 * The runAndWait handle is static, so only the first constructor that finds it unset performs
	 * the lookup; later instances reuse it.
	 */
	public FxUiDispatch(int funcCode, Object[] args)
	{
		super(funcCode, args);
		if (runAndWait == null)
		{
			runAndWait=ReflectionAccessor.GetMethod("com.sun.javafx.application.PlatformImpl", "runAndWait", new Class[] { Runnable.class});
		}
	}

    @Override
	public void run()
	{
		// Entered on the FX application thread when runAndWait executes this object.
		unsafeInvoke();
	}

	/**
	 * Each function code is FuncFxFirst plus an offset; for example FuncGetFxChildren is 100 + 4 =
	 * 104.
	 */
	static final int FuncFxFirst = 100;
	static final int FuncGetFxWindow = 102;
	static final int FuncGetFxChildren = 104;
	static final int FuncGetFxProperty = 105;
	static final int FuncSetFxProperty = 106;
	/**
	 * Stays null until a constructor binds it; safeInvoke turns a null handle into a failure
	 * instead of running the call.
	 */
	static Method runAndWait = null;
  static final int FuncGetFxSpecialProperty = 107;
  static final int FuncFxInvokeSpecial = 109;
  static final int FuncGetFxChildItems = 110;
  static final int FuncGetFxItemProperty = 111;
  static final int FuncGetFxItemSpecialProperty = 112;
  static final int FuncSetFxItemSpecialProperty = 113;

	@Override
	public void safeInvoke()
	{
		try
		{
			if (runAndWait != null)
			{
				// runAndWait is static, so the target is null and this object is the Runnable; the
				// caller blocks until run has finished on the FX thread.
				runAndWait.invoke(null, this);
			}
			else
			{
				throw new Exception("fx platformimpl runandwait is not available.");
			}
		}
		catch (Throwable tt)
		{
			System.err.print("invokeandwait failed: "+tt);
			tt.printStackTrace(System.err);
			// ResultException is typed Exception, so an Error or other non-Exception Throwable is
			// wrapped and kept as the cause rather than dropped.
			if (tt instanceof Exception)
			{
				ResultException=(Exception)tt;
			}
			else
			{
				ResultException=new Exception("FX runAndWait failed", tt);
			}
		}
	}

	@Override
	public boolean dispatch(int FuncCode, Object[] args)
	{
		// Codes the base class handles never reach the FX branches.
		if (super.dispatch(FuncCode, args)) return true;
		// Clears any failure left by an earlier call, so a stale exception is not reported with a
		// fresh Result.
		ResultException=null;
		try
		{
			if (FuncCode == FuncGetFxWindow)
			{
				Iterator wnds=getAllFxWindows();
				// getAllFxWindows answers null after logging any reflective failure; the caller
				// then sees a single null, the same as when no window matches.
				if (wnds == null)
				{
					Result = new Object[] { null };
				}
				else
				{
					// args[0] is an Integer or a Long (a 64-bit pointer, as glass on GTK has), read as
					// long to compare it with each window's native pointer.
					long hwnd = ((Number)args[0]).longValue();
					Object wnd;
					while (wnds.hasNext())
					{
						wnd = wnds.next();
						// Windows are matched by the native pointer read through their peer, not
						// by Java identity; the first match wins.
						if (hwnd == getWindowPointer(wnd))
						{
							Result = ReflectionUtils2.getClassHierarchy(wnd);
							return true;
						}
					}
					Result = new Object[] { null };
				}
				return true;
			}
			else if (FuncCode == FuncGetFxChildren)
			{
				Object parent = args[0];
				// Parent_clazz is bound together with Parent_getChildren, so checking one handle
				// covers both.
				if(Parent_getChildren == null)
				{
					Parent_getChildren = ReflectionAccessor.GetMethod("javafx.scene.Parent", "getChildrenUnmodifiable", null);
					Parent_clazz = Class.forName("javafx.scene.Parent", true, ReflectionAccessor.GetClassLoader());
				}
				// Leaf nodes that are not Parents answer an empty array instead of an error.
				if(!Parent_clazz.isInstance(parent))
				{
					Result = new Object[0];
					return true;
				}
				List children = (List)Parent_getChildren.invoke(parent, null);
				ArrayList results = new ArrayList();
				int k = 0;
				Object child;
				Class c;
				// Result is flattened: each child is followed by its class name and every
				// superclass name up to java.lang.Object. A Group child, for example, adds the
				// Group itself, then "javafx.scene.Group", "javafx.scene.Parent",
				// "javafx.scene.Node", "java.lang.Object". Readers tell entries apart because the
				// children are objects and the names are Strings.
				while (k < children.size())
				{
					child=children.get(k);
					results.add(child);
					c = child.getClass();
					while(c!=null)
					{
					    results.add(c.getName());
					    c = c.getSuperclass();
					}
					k++;
				}
				Result = results.toArray();
				return true;
			}
			else if (FuncCode == FuncGetFxProperty)
			{
				Result = new Object[] { null };
				return true;
			}
			else if (FuncCode == FuncGetFxSpecialProperty)
			{
				Object comp = args[0];
				String propName =(String) args[1];
				// Preset so that property names matching no branch below, and #addref/#releaseref,
				// answer a single null.
				Result = new Object[] { null };
				if(propName.equals("valid"))
				{
					// "valid" only tests comp for null; it does not inspect the node.
					Result = new Object[] { (comp!=null) ? Boolean.TRUE : Boolean.FALSE };
					return true;
				}
				if(propName.equals("rect"))
				{
					// "rect" uses the node's local bounds and "layoutrect" its layout bounds; both
					// are mapped to scene coordinates before conversion.
					Result = new Object[] { getNodeSceneBounds(comp) };
					return true;
				}
				if(propName.equals("layoutrect"))
				{
					Result = new Object[] { getNodeSceneLayoutBounds(comp) };
					return true;
				}
				if(propName.equals("visible"))
				{
					// The pair is [visible, fully unclipped]; see getNodeClippedVisible for how
					// each flag is found.
					boolean[] visibility = getNodeClippedVisible(comp);
					Result = new Object[] { visibility[0] ? Boolean.TRUE : Boolean.FALSE, visibility[1] ? Boolean.TRUE : Boolean.FALSE };
					return true;
				}
				if(propName.equals("styleclass"))
				{
					// fxStylableClass is bound in the same block, so both are set after the first
					// "styleclass" request.
					if(Styleable_getStyleClass==null)
					{
						fxStylableClass = Class.forName("javafx.css.Styleable", true, ReflectionAccessor.GetClassLoader());
						Styleable_getStyleClass = ReflectionAccessor.GetMethod("javafx.css.Styleable", "getStyleClass", null);
					}
					if(fxStylableClass.isInstance(comp))
					{
						// The style class list is returned as its toString text, not as a list.
						Result = new Object[] { Styleable_getStyleClass.invoke(comp, null).toString() };
					}
					else
					{
						Result = new Object[] { null };
					}
					return true;
				}
				if(propName.equals("boundsrect"))
				{
					// Here comp is already a Bounds object. EnsureNodeMethodsBound must run first
					// because getRectFromBounds reads the Bounds field handles that it binds.
					EnsureNodeMethodsBound();
					Result = new Object[] { getRectFromBounds(comp) };
					return true;
				}
				if(propName.equals("cellvaluecallback"))
				{
					// Computes a table cell value the way the column would: args[2] is the
					// TableView, args[3] the row item, args[4] the column. Cdf_ctor gates the
					// binding of all five handles below. Result is a pair [value, value.toString()
					// or null].
					if(Cdf_ctor==null)
          {
            TableColumn_getCellValueFactory = ReflectionAccessor.GetMethod("javafx.scene.control.TableColumn", "getCellValueFactory", null);
            TableColumn_getCellData = ReflectionAccessor.GetMethod("javafx.scene.control.TableColumn", "getCellData", new Class[]{Object.class});
            Cdf_ctor = ReflectionAccessor.GetConstructor("javafx.scene.control.TableColumn$CellDataFeatures", 0);
            Callback_call = ReflectionAccessor.GetMethod("javafx.util.Callback", 0);
            ObservableValue_getValue = ReflectionAccessor.GetMethod("javafx.beans.value.ObservableValue", "getValue", null);
          }
          Object tableView = args[2];
          Object item = args[3];
          Object tableColumn = args[4];
          Object cellValueFactory = TableColumn_getCellValueFactory.invoke(tableColumn, null);
          Object cellDataFeatures = Cdf_ctor.newInstance(tableView, tableColumn, item);
          // A column without a cell value factory answers [null, null]. The CellDataFeatures
          // object has already been built by this point but goes unused.
          if (cellValueFactory == null) {
            Result = new Object[]{null, null};
            return true;
          }
          Object cellValue = Callback_call.invoke(cellValueFactory, cellDataFeatures);
          // A non-null callback result is treated as an ObservableValue and unwrapped; a null
          // result falls back to the column's getCellData for the item.
          if (cellValue != null) {
            cellValue = ObservableValue_getValue.invoke(cellValue, null);
            String cellValueStr = cellValue != null ? cellValue.toString() : null;
            Result = new Object[]{cellValue, cellValueStr};
          } else {
            cellValue = TableColumn_getCellData.invoke(tableColumn, item);
            String cellValueStr = cellValue != null ? cellValue.toString() : null;
            Result = new Object[]{cellValue, cellValueStr};
          }
          return true;
        }
				if(propName.equals("tostringconverter"))
				{
					if(StringConverter_toString==null)
					{
						StringConverter_toString = ReflectionAccessor.GetMethod("javafx.util.StringConverter", "toString", new Class[]{ Object.class});
					}
					// comp must be the StringConverter itself; args[2] is the value to convert.
					Result = new Object[]{ StringConverter_toString.invoke(comp, args[2]) };
					return true;
				}
				if(propName.equals("webelementchildren"))
				{
					// Only element children are returned. Each one is AddRef'd into strongMap, so
					// a caller must balance it with #releaseref or the node stays reachable.
					ArrayList resultNodes=new ArrayList();
					Element element = (Element)comp;
					NodeList childNodes= element.getChildNodes();
					if(childNodes!=null)
					{
						for(int i=0;i<childNodes.getLength();i++)
						{
							Node child=childNodes.item(i);
							if(child.getNodeType()==Node.ELEMENT_NODE)
							{
								AddRef(child);
								resultNodes.add(child);
							}
						}
					}
					Result=resultNodes.toArray();
					return true;
				}
				if(propName.equals("webelementattributes"))
				{
					// Only the attribute names are returned, in NamedNodeMap order; values are not
					// included.
					ArrayList resultNodes = new ArrayList();
					Element element = (Element)comp;
					NamedNodeMap attrs = element.getAttributes();
					if(attrs!=null)
					{
						for(int i=0;i<attrs.getLength();i++)
						{
							Node child = attrs.item(i);
							resultNodes.add(child.getNodeName());
						}
					}
					Result=resultNodes.toArray();
					return true;
				}
				if (propName.equals("webelementbounds"))
				{
                    // args[2] is the document currently shown; a node from any other document
                    // answers four zeros without running script.
                    Object currentDoc=args[2];
					Element element = (Element) comp;
					if (currentDoc!=element.getOwnerDocument())
					{
						//this node belongs to a different document than the active one, so just bail out
						Result=new Object[]{ new Integer(0),new Integer(0),new Integer(0),new Integer(0) };
						return true;
					}
					Method eval;
					Object result;
					// eval is looked up on the element's runtime class on every request; it is not
					// cached like the FX handles.
					eval=ReflectionAccessor.GetMethod(element.getClass().getName(), "eval", new Class[]{ String.class });
					// The script answers "left,top,width,height" with each part rounded, relative
					// to the viewport as getBoundingClientRect defines it. For example,
					// "12,40,300,25" parses to 12, 40, 300, 25. Unlike the FX rectangles, these
					// values are not passed through OutputScale.
					result=eval.invoke(element, "(function(node){var r = node.getBoundingClientRect(); return Math.round(r.left)+','+Math.round(r.top)+','+Math.round(r.width)+','+Math.round(r.height);})(this)");
                    String[] coords = ((String)result).split(",");
                    Result = new Object[]{new Integer(Integer.parseInt(coords[0])), new Integer(Integer.parseInt(coords[1])),
						new Integer(Integer.parseInt(coords[2])), new Integer(Integer.parseInt(coords[3]))};
					return true;
				}
				if(propName.equals("webelementtext"))
				{
					Element element = (Element)comp;
					NodeList childNodes= element.getChildNodes();
					StringBuffer buf=new StringBuffer();
					if(childNodes!=null)
					{
						for(int i=0;i<childNodes.getLength();i++)
						{
							Node child=childNodes.item(i);
							if(child.getNodeType()==Node.TEXT_NODE)
							{
								// Direct text children are trimmed and empty ones skipped, then
								// joined with no separator: " a " and "b" give "ab". Nested
								// elements' text is not included.
								String text = child.getNodeValue().trim();
								if(text.length()>0)
								{
									buf.append(text);
								}
							}
						}
					}
					Result=new Object[]{ (buf.length()>0) ? buf.toString() : null };
					return true;
				}
				if(propName.equals("webelementstyle"))
				{
                  Element element=(Element)comp;
                  // The argument order differs from "webelementbounds": here args[2] is the CSS
                  // property name and args[3] the document.
                  Object currentDoc=args[3];
                    if (currentDoc!=element.getOwnerDocument())
					{
						//this node belongs to a different document than the active one, so just bail out
						Result=new Object[]{ null };
						return true;
					}
					Method eval;
					Object result;
					eval=ReflectionAccessor.GetMethod(element.getClass().getName(), "eval", new Class[]{ String.class });
					//escape the property name for the single-quoted JS string literal
					String styleProperty = String.valueOf(args[2]).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
					result=eval.invoke(element, "(function(node){ return window.getComputedStyle(node).getPropertyValue('"+styleProperty +"'); })(this)");
					// Any non-String script result is reported as null.
					Result=new Object[]{ (result instanceof String) ? result : null };
					return true;
				}
				if (propName.equals("#addref"))
				{
					// Neither reference command sets Result, so both answer the single null preset
					// above.
					AddRef(comp);
					return true;
				}
				if (propName.equals("#releaseref"))
				{
					ReleaseRef(comp);
				}
				return true;
			}
			else if (FuncCode == FuncSetFxProperty)
			{
				Result = new Object[] { null };
				return true;
			}
			else if (FuncCode == FuncFxInvokeSpecial) //fx invoke special function
			{
				Result = new Object[] { null };
				return true;
			}
			else if (FuncCode == FuncGetFxChildItems)
			{
				Result = new Object[] { null };
				return true;
			}
			else if (FuncCode == FuncGetFxItemProperty)
			{
				Result = new Object[] { null };
				return true;
			}
			else if (FuncCode == FuncGetFxItemSpecialProperty)
			{
				Result = new Object[] { null };
				return true;
			}
			else if (FuncCode == FuncSetFxItemSpecialProperty)
			{
				Result = new Object[] { null };
				return true;
			}
			// false tells the caller that neither this class nor the base recognised the code.
			return false;
		}
		catch (Exception ex)
		{
			// A recognised code still returns true on failure; the error travels in
			// ResultException, and Result may hold a value set before the exception.
			ResultException=ex;
			ex.printStackTrace();
			return true;
		}
	}

	/**
	 * Static reflective caches shared by every instance. Each stays null until first needed;
	 * getImplPeer's search may reset the peer handles while it walks the class chain.
	 */
	static Method implPeerMethod = null;
	static Field implPeerField = null;
	static Field platformWindowField = null;
	static Field ptrField = null;
	static Method Window_getWindows=null;
	static Field Window_windowQueue=null;
	static Class fxStageWindowClass=null;
	static Class fxStylableClass = null;
	static Class Parent_clazz=null;
	static Method Parent_getChildren=null;
	static Constructor Cdf_ctor=null;
	static Method TableColumn_getCellValueFactory=null;
  static Method TableColumn_getCellData=null;
  static Method Callback_call=null;
  static Method ObservableValue_getValue=null;
	static Method StringConverter_toString = null;
	/**
	 * Finds the window list by trying, in order, a declared static getWindows, then
	 * impl_getWindows, then the static field windowQueue. It returns an iterator over that list,
	 * or null after logging any failure.
	 */
	private Iterator getAllFxWindows()
	{
		try
		{
			if(fxStageWindowClass==null)
			{
				fxStageWindowClass=Class.forName("javafx.stage.Window", true, ReflectionAccessor.GetClassLoader());
			}
			if (Window_getWindows == null || Window_windowQueue == null)
			{
				try
				{
					Window_getWindows=ReflectionAccessor.GetDeclaredMethod(fxStageWindowClass, "getWindows", null);
				}
				catch (NoSuchMethodException ex)
				{
					try
					{
						Window_getWindows=ReflectionAccessor.GetDeclaredMethod(fxStageWindowClass, "impl_getWindows", null);
					}
					catch (NoSuchMethodException ex2)
					{
						try
						{
							Window_windowQueue=ReflectionAccessor.GetDeclaredField(fxStageWindowClass, "windowQueue");
						}
						catch (NoSuchFieldException ex3)
						{
						}
					}
				}
			}
			Object windowList=null;
			// When windowQueue was bound it is preferred; it is a static field, so it is read with
			// a null target.
			if (Window_windowQueue!=null)
			{
				windowList=Window_windowQueue.get(null);
			}
			else
			{
				windowList=Window_getWindows.invoke(null, null);
			}
			try
			{
				// iterator() is resolved on the list's runtime class; if no such method exists,
				// the object is assumed to be an Iterator already.
				return (Iterator) ReflectionAccessor.GetMethod(windowList.getClass(), "iterator", null).invoke(windowList, null);
			}
			catch (NoSuchMethodException ex2)
			{
				return (Iterator)windowList;
			}
		}
		catch (Throwable e)
		{
			System.err.println("Error getting Window list: "+e);
		}
		return null;
	}

	/**
	 * Follows window → peer → platformWindow field → long ptr field to get the native handle. It
	 * returns 0 after logging any failure, including a missing peer.
	 */
	private long getWindowPointer(Object stageWindow)
	{
		try
		{
      Object implPeerObject= getImplPeer(stageWindow);
			if(platformWindowField==null)
			{
				// Cached from the first peer's class, so every later peer is read through this
				// same field.
				platformWindowField=ReflectionAccessor.GetDeclaredField(implPeerObject.getClass(), "platformWindow");
			}
			Object platformWindow=platformWindowField.get(implPeerObject);
			if(ptrField==null)
			{
				try
				{
					// ptr is sought on the platform window's superclass first, then on its own
					// class.
					ptrField = ReflectionAccessor.GetDeclaredField(platformWindow.getClass().getSuperclass(), "ptr");
				}
				catch (NoSuchFieldException nse)
				{
					ptrField = ReflectionAccessor.GetDeclaredField(platformWindow.getClass(), "ptr");
				}
			}
			long ptr=ptrField.getLong(platformWindow);
			return ptr;
		}
		catch (Throwable e)
		{
			System.err.println("Error getting Window Pointer: " + e + " clz: " + stageWindow.getClass() + " obj: " + stageWindow);
			e.printStackTrace(System.err);
			return 0;
		}
	}

	/**
	 * The bounds and scene-mapping handles are bound by EnsureNodeMethodsBound. getClip, getParent
	 * and isVisible are bound separately in getNodeClippedVisible.
	 */
	static Method Node_getBoundsInLocal = null;
	static Method Node_getLayoutBounds = null;
	static Method Node_localToScene = null;
	static Method Node_getClip = null;
	static Method Node_getParent = null;
	static Method Node_isVisible = null;
	static Method Styleable_getStyleClass = null;
	static Field boundsMinXField = null;
	static Field boundsMinYField = null;
	static Field boundsWidthField = null;
	static Field boundsHeightField = null;

	/**
	 * Binds all Node and Bounds handles in one pass, gated on Node_getBoundsInLocal. Failures are
	 * logged, not thrown, so the caller continues.
	 */
	private void EnsureNodeMethodsBound()
	{
		try
		{
			if (Node_getBoundsInLocal == null)
			{
				Class nodeClass = Class.forName("javafx.scene.Node", true, ReflectionAccessor.GetClassLoader());
				Node_getBoundsInLocal = ReflectionAccessor.GetMethod(nodeClass, "getBoundsInLocal", null);
				Node_getLayoutBounds = ReflectionAccessor.GetMethod(nodeClass, "getLayoutBounds", null);
				Node_localToScene = ReflectionAccessor.GetMethod(nodeClass, "localToScene",
					new Class[] { Class.forName("javafx.geometry.Bounds", true, ReflectionAccessor.GetClassLoader()) });
				Class geometryBounds = Class.forName("javafx.geometry.Bounds", true, ReflectionAccessor.GetClassLoader());
				boundsMinXField = ReflectionAccessor.GetDeclaredField(geometryBounds, "minX");
				boundsMinYField = ReflectionAccessor.GetDeclaredField(geometryBounds, "minY");
				boundsWidthField = ReflectionAccessor.GetDeclaredField(geometryBounds, "width");
				boundsHeightField = ReflectionAccessor.GetDeclaredField(geometryBounds, "height");
			}
		}
		catch (Exception ex)
		{
			System.err.println("internal error in EnsureNodeMethodsBound: "+ex);
			ex.printStackTrace(System.err);
		}
	}

	private Rectangle getNodeSceneBounds(Object node) throws Exception
	{
		EnsureNodeMethodsBound();
		Object bounds=Node_getBoundsInLocal.invoke(node, null);
		// Local bounds are mapped into scene coordinates so nodes in different parents can be
		// compared.
		Object sceneBounds=Node_localToScene.invoke(node, bounds);
		return getRectFromBounds(sceneBounds);
	}

	private Rectangle getNodeSceneLayoutBounds(Object node) throws Exception
	{
		EnsureNodeMethodsBound();
		Object bounds = Node_getLayoutBounds.invoke(node, null);
		Object sceneBounds = Node_localToScene.invoke(node, bounds);
		return getRectFromBounds(sceneBounds);
	}

	/**
	 * Each double is truncated toward zero by the int cast: minX 10.7 becomes 10, and width 99.9
	 * becomes 99. If reading fails, the rectangle is returned as filled so far and unscaled.
	 */
	private Rectangle getRectFromBounds(Object bounds)
	{
		Rectangle result=new Rectangle();
		try
		{
			result.x=(int)boundsMinXField.getDouble(bounds);
			result.y=(int)boundsMinYField.getDouble(bounds);
			result.width=(int)boundsWidthField.getDouble(bounds);
			result.height=(int)boundsHeightField.getDouble(bounds);
			result=OutputScale.ScaleFX(result);
		}
		catch (Exception ex)
		{
			ex.printStackTrace(System.err);
		}
		return result;
	}

	/**
	 * Walks from the node up to the scene root, intersecting the node's scene rectangle with each
	 * ancestor's. Any invisible node on the path, or an empty intersection, gives [false, false].
	 * Reaching the root gives [true, true], or [true, false] if some step clipped it.
	 */
	private boolean[] getNodeClippedVisible(Object node) throws Exception
	{
		if(Node_getClip==null)
		{
			Class nodeClass=Class.forName("javafx.scene.Node", true, ReflectionAccessor.GetClassLoader());
			Node_getClip = ReflectionAccessor.GetMethod(nodeClass, "getClip", null);
			Node_getParent=ReflectionAccessor.GetMethod(nodeClass, "getParent", null);
			Node_isVisible=ReflectionAccessor.GetMethod(nodeClass, "isVisible", null);
		}
		Rectangle parentRect;
		Rectangle nodeRect;
		nodeRect=getNodeSceneBounds(node);
		boolean partialOnly=false;
		// A step counts as a partial clip only if it removes more than Pad pixels. For example,
		// with a 100-wide rect, clipping to 97 keeps it whole (97 ≥ 96), but clipping to 95 marks
		// it partial.
		int Pad=4;
		int preClipWidth, preClipHeight;
		Object parent;
		while(((Boolean)Node_isVisible.invoke(node, null)).booleanValue())
		{
			parent=Node_getParent.invoke(node, null);
			if(parent==null)
			{
				//if we have made it to the top without invisible or completely clipped...
				return new boolean[]{ true, !partialOnly };
			}
			parentRect=getNodeSceneBounds(parent);
			preClipWidth=nodeRect.width;
			preClipHeight=nodeRect.height;
			// The clipped rect carries forward, so each ancestor is compared with what is left
			// after all lower clips.
			nodeRect=parentRect.intersection(nodeRect);
			if(nodeRect.isEmpty())
			{
				return new boolean[]{ false, false };
			}
			if(nodeRect.width<preClipWidth-Pad || nodeRect.height<preClipHeight-Pad)
			{
				partialOnly=true;
			}
			node=parent;
		}
		return new boolean[]{ false, false };
	}

	/**
	 * Reference counts keyed by the object's equals/hashCode. Holding an object here keeps it
	 * strongly reachable. For example, AddRef twice gives a count of 2, one ReleaseRef drops it to
	 * 1, and a second removes the entry. ReleaseRef on an unknown object does nothing.
	 */
	static HashMap strongMap = new HashMap(100);
	static void AddRef(Object o)
	{
		if (!strongMap.containsKey(o))
		{
			strongMap.put(o, new Integer(1));
		}
		else
		{
			int count = ((Integer)strongMap.get(o)).intValue();
			strongMap.put(o, new Integer(count+1));
		}
	}
	static void ReleaseRef(Object o)
	{
		if (strongMap.containsKey(o))
		{
			int count = ((Integer)strongMap.get(o)).intValue();
			if (count>1)
			{
				strongMap.put(o, new Integer(count - 1));
			}
			else
			{
				strongMap.remove(o);
			}
		}
	}

  /**
   * Looks for a declared impl_peer field, or else a getPeer method, on the window's class and then
   * each superclass in turn; the first hit stops the search and is cached statically. Returns the
   * peer, or null when neither is found or reading fails.
   */
  private Object getImplPeer(Object stageWindow) throws NoSuchMethodException {
    if (implPeerField == null || implPeerMethod == null) {
      Class clz = stageWindow.getClass();
      while(clz!=null)
      {
        try {
          implPeerField = ReflectionAccessor.GetDeclaredField(clz, "impl_peer");
          break;
        } catch (NoSuchFieldException ex) {
          try {
            implPeerMethod = ReflectionAccessor.GetDeclaredMethod(clz, "getPeer", null);
            break;
          } catch (NoSuchMethodException nsme) {
            // neither is declared here: try the superclass
            clz = clz.getSuperclass();
          }
        } catch (Throwable t) {
          //try the superclass
          implPeerField = null;
          implPeerMethod = null;
          clz = clz.getSuperclass();
        }
      }
    }
    try {
      if (implPeerMethod != null) {
        return implPeerMethod.invoke(stageWindow, null);
      }
      if (implPeerField != null) {
        // Access is enabled on every read before the field value is taken.
        implPeerField.setAccessible(true);
        return implPeerField.get(stageWindow);
      }
      return null;
    }
    catch (Throwable e)
    {
      System.err.println("Error getting Window Pointer: " + e + " clz: " + stageWindow.getClass() + " obj: " + stageWindow);
      e.printStackTrace(System.err);
    }
    return null;
  }
}
