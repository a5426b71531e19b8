/*
 * Runs UI-inspection requests against an SWT application entirely through reflection, so the code
 * needs no compile-time SWT dependency. EnsureInit must succeed first: it picks a context class
 * loader from the current thread group, then resolves the SWT classes, methods and the handle
 * field into shared static fields and sets IsSwtAvailable. A request is built from a function id
 * and its arguments. safeInvoke hands the request to the default Display's syncExec, whose UI
 * thread calls run, which delegates to the base class's unsafeInvoke. dispatch reports its output
 * through the Result and ResultException fields rather than a return value.
 */
package com.obmebex.automation;

import java.awt.Rectangle;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class SwtUiDispatch extends UiDispatch implements Runnable {
  static final int FuncSwtFirst = 200;
  static final int FuncGetSwtWindow = (FuncSwtFirst + 2);
  static final int FuncGetSwtChildren = (FuncSwtFirst + 4);
  static final int FuncGetSwtProperty = (FuncSwtFirst + 5);
  static final int FuncSetSwtProperty = (FuncSwtFirst + 6);
  static final int FuncGetSwtSpecialProperty = (FuncSwtFirst + 7);
  static final int FuncSwtInvokeSpecial = (FuncSwtFirst + 9);
  static final int FuncGetSwtChildItems = (FuncSwtFirst + 10);
  static final int FuncGetSwtItemProperty = (FuncSwtFirst + 11);
  static final int FuncGetSwtItemSpecialProperty = (FuncSwtFirst + 12);
  static final int FuncSetSwtItemSpecialProperty = (FuncSwtFirst + 13);

  /**
   * Set only by EnsureInit, and only when both the default Display and syncExec were found; the
   * constructor refuses to build a request while it is false.
   */
  public static boolean IsSwtAvailable = false;
  static Method syncExec = null;
  static Object swtDisplay = null;
  static Class clsComposite = null;
  static Class clsControl = null;
  static Class clsWidget = null;
  static Class clsRectangle = null;
  static Class clsPoint = null;
  static Method methCompositeGetChildren = null;
  static Method methDisplayFindWidget = null;
  static Method methControlGetParent = null;
  static Method methControlGetShell = null;
  static Method methWidgetGetData = null;
  static Method methWidgetGetDefaultData = null;
  static Method methControlGetEnabled = null;
  static Method methControlIsFocusControl = null;
  static Method methControlIsVisible = null;
  static Method methControlGetBounds = null;
  static Method methControlToDisplay = null;
  static Field fieldControlHandle = null;
  /**
   * True when Control.handle is declared long; the "handle" property then narrows the value to an
   * int.
   */
  static boolean isLongHandle = false;

  /**
   * Throws an Error rather than an Exception, so EnsureInit must have succeeded before any request
   * is created.
   */
  public SwtUiDispatch(int funcId, Object[] args) {
    super(funcId, args);
    if(!IsSwtAvailable) {
      throw new Error("Indeed: fatal error because SWT unexpectedly is not available.");
    }
  }

  /**
   * Does nothing once SWT is available. Any failure is printed and leaves IsSwtAvailable false, so
   * a later call tries again from the start.
   */
  public static void EnsureInit() {
    if(!IsSwtAvailable) {
      try {
        ClassLoader tccl = null;
        ThreadGroup myGroup = Thread.currentThread().getThreadGroup();
        // The extra slot leaves room for a thread started between activeCount and enumerate;
        // enumerate silently drops any threads beyond the array length.
        Thread[] threads = new Thread[myGroup.activeCount() + 1];
        int threadCount = myGroup.enumerate(threads);
        for (int i = 0; i < threadCount; i++) {
          ClassLoader loader = threads[i].getContextClassLoader();
          // The first thread in the group with a non-null context loader supplies the loader used
          // for every SWT class lookup below.
          if (loader != null) { System.out.println("found active loader"); tccl = loader; break; }
        }
        Thread.currentThread().setContextClassLoader(tccl);
        // With a null loader, Class.forName searches only the bootstrap class loader.
        if (tccl == null) {
          System.out.println("Class loader null");
        }

        /* SWT.jar environment */
        System.out.println("setup SWT dispatch");
        Class swtDisplayClass = null;
        try {
          swtDisplayClass = Class.forName("org.eclipse.swt.widgets.Display", true, tccl);
        } catch (java.lang.ClassNotFoundException cnfex) {
          System.out.println("no SWT found, skipping");
          // A missing SWT is not treated as an error: the method returns with IsSwtAvailable still
          // false.
          return;
        }

        clsComposite = Class.forName("org.eclipse.swt.widgets.Composite", true, tccl);
        clsControl = Class.forName("org.eclipse.swt.widgets.Control", true, tccl);
        clsWidget = Class.forName("org.eclipse.swt.widgets.Widget", true, tccl);
        // SWT builds declare findWidget with either an int or a long handle, so the int form is
        // tried first and the long form is the fallback.
        try {
          methDisplayFindWidget = swtDisplayClass.getMethod("findWidget", new Class[] { int.class });
        } catch (java.lang.NoSuchMethodException ex) {
          methDisplayFindWidget = swtDisplayClass.getMethod("findWidget", new Class[] { long.class });
        }
        methControlGetParent = ReflectionAccessor.GetMethod(clsControl, "getParent", null);
        methControlGetShell = ReflectionAccessor.GetMethod(clsControl, "getShell", null);
        methCompositeGetChildren = ReflectionAccessor.GetMethod(clsComposite, "getChildren", null);
        methWidgetGetData = ReflectionAccessor.GetMethod(clsWidget, "getData", new Class[] { String.class });
        methWidgetGetDefaultData = ReflectionAccessor.GetMethod(clsWidget, "getData", null);
        methControlGetEnabled = ReflectionAccessor.GetMethod(clsControl, "getEnabled", null);
        methControlIsFocusControl = ReflectionAccessor.GetMethod(clsControl, "isFocusControl", null);
        methControlIsVisible = ReflectionAccessor.GetMethod(clsControl, "isVisible", null);
        methControlGetBounds = ReflectionAccessor.GetMethod(clsControl, "getBounds", null);
        methControlToDisplay = ReflectionAccessor.GetMethod(clsControl, "toDisplay", new Class[] { int.class, int.class });
        fieldControlHandle = ReflectionAccessor.GetField(clsControl, "handle");
        isLongHandle = fieldControlHandle.getType() == long.class;
        clsPoint = Class.forName("org.eclipse.swt.graphics.Point", true, tccl);
        clsRectangle = Class.forName("org.eclipse.swt.graphics.Rectangle", true, tccl);

        Method displayGetDefault = ReflectionAccessor.GetMethod(swtDisplayClass, "getDefault", null);
        syncExec = ReflectionAccessor.GetMethod(swtDisplayClass, "syncExec", new Class[] { Runnable.class });
        // getDefault is static, so it is invoked with a null receiver; every later syncExec and
        // findWidget call targets the Display it returns.
        swtDisplay = displayGetDefault.invoke(null, null);

        IsSwtAvailable = swtDisplay != null && syncExec != null;
        System.out.println("setup SWT dispatch complete, status=" + IsSwtAvailable);
      } catch (Throwable tt) {
        tt.printStackTrace();
      }
    }
  }

  /**
   * Returns null for anything that is not a Control. Ancestors are tried from the nearest parent
   * upward, and the first name ReflectionUtils2.findFieldName gives for the original control wins.
   */
  public static String GetMemberName(Object ctrl) {
    Object origCtrl = ctrl;
    if (clsControl.isInstance(ctrl)) {
      // Each step moves one level up before calling findFieldName, so the control itself is never
      // the first argument. The loop ends at the topmost ancestor, where getParent returns null,
      // or on a reflection failure.
      while (ctrl != null) {
        try {
          ctrl = methControlGetParent.invoke(ctrl, null);
        } catch (java.lang.Throwable ex) {
          ex.printStackTrace();
          break;
        }
        if (ctrl == null) { break; }
        String fieldName = ReflectionUtils2.findFieldName(ctrl, origCtrl);
        if (fieldName != null) {
          return fieldName;
        }
      }

      /* explore #window from shell */
      try {
        // When no ancestor yields a name, the object stored under "rx-window" on the control's
        // shell is tried last; if that object is missing, the result is null.
        Object shell = methControlGetShell.invoke(origCtrl, null);
        Object rxWindow = methWidgetGetData.invoke(shell, "rx-window");
        if (rxWindow == null) return null;
        String fieldName = ReflectionUtils2.findFieldName(rxWindow, origCtrl);
        if (fieldName == null) return null;
        return fieldName;
      } catch (java.lang.Throwable ex) {
        ex.printStackTrace();
      }
      return null;
    }
    return null;
  }

  /**
   * Prefers the action definition id when the widget's default data offers getAction. A missing
   * getter or a null id falls through to the data's getId. Any other failure yields null instead
   * of an exception.
   */
  public static String GetJFaceItemId(Object obj) {
    try {
      Object defData = methWidgetGetDefaultData.invoke(obj, null);
      if (defData != null) {

        try {
          Method actionGetter = ReflectionAccessor.GetMethod(defData.getClass(), "getAction", null);
          if (actionGetter != null) {
            Object actionObj = actionGetter.invoke(defData, null);
            if (actionObj != null) {
              Method actIdGetter = ReflectionAccessor.GetMethod(actionObj.getClass(), "getActionDefinitionId", null);
              Object actIdValue = actIdGetter.invoke(actionObj, null);
              if (actIdValue != null) {
                return actIdValue.toString();
              }
            }
          }
        } catch (java.lang.NoSuchMethodException nm) {
          /* ignore */
        }

        /* fall back to the data object's getId() */
        Method idGetter = ReflectionAccessor.GetMethod(defData.getClass(), "getId", null);
        Object idValue = idGetter.invoke(defData, null);
        if (idValue != null) {
          return idValue.toString();
        }
      }
      return null;
    } catch (Throwable ex) {
      return null;
    }
  }

  /**
   * Runs on the SWT UI thread, called by syncExec from safeInvoke.
   */
  public void run() {
    this.unsafeInvoke();
  }

  /**
   * Blocks until the UI thread has run this request. Failures are recorded in ResultException
   * instead of being thrown, and non-Exception throwables are wrapped. An exception escaping run
   * arrives wrapped in InvocationTargetException by reflection.
   */
  public void safeInvoke() {
    try {
      if (syncExec != null) {
        syncExec.invoke(swtDisplay, this);
      } else {
        throw new Exception("Indeed: SWT display syncExec is not available.");
      }
    } catch (java.lang.Throwable ex) {
      System.err.print("Indeed: SWT syncExec failed: " + ex);
      ex.printStackTrace(System.err);
      if (ex instanceof Exception) {
        this.ResultException = (Exception)ex;
      } else {
        this.ResultException = new Exception("SWT syncExec failed", ex);
      }
    }
  }

  /**
   * Returns true when the id was recognized, even if handling it failed (ResultException then
   * holds the cause). Returns false only for ids that neither the base class nor this class knows.
   */
  public boolean dispatch(int funcId, Object[] args) {
    if (super.dispatch(funcId, args)) {return true;}
    // Cleared before the SWT branches run, so a value left from an earlier call is not reported.
    ResultException = null;
    try {
      if (funcId == FuncGetSwtWindow) {
        // Result is the widget's class hierarchy, or a single null when no widget owns the handle.
        // A handle argument that reflection cannot convert to the findWidget parameter type is
        // caught below.
        Object wnd = methDisplayFindWidget.invoke(swtDisplay, args[0]);
        if (wnd != null) {
          Result = ReflectionUtils2.getClassHierarchy(wnd);
        } else {
          Result = new Object[] { null };
        }
        return true;
      } else if (funcId == FuncGetSwtChildren) {
        Object comp = args[0];
        // A non-composite argument leaves Result unchanged and still reports success.
        if (clsComposite.isInstance(comp))
        {
          Object children = methCompositeGetChildren.invoke(comp, null);
          ArrayList results = new ArrayList();
          // Result is one flat array: each child is followed by its class names from most derived
          // up to java.lang.Object. For example, an SWT Button contributes the button itself
          // followed by the names of Button, Control, Widget and Object.
          for (int k = 0; k < Array.getLength(children); k++) {
            Object child = Array.get(children, k);
            results.add(child);
            for (Class c = child.getClass(); c != null; c = c.getSuperclass())
              results.add(c.getName());
          }
          Result = results.toArray();
        }
        return true;
      } else if (funcId == FuncGetSwtSpecialProperty) {
        Object comp = args[0];
        String propName = (String) args[1];
        // Defaults to a single null, which any unknown property name keeps.
        Result = new Object[] { null };
        if (propName.equals("enabled")) {
          Result = new Object[] { methControlGetEnabled.invoke(comp, null) };
          return true;
        } else if (propName.equals("hasfocus")) {
          Result = new Object[] { methControlIsFocusControl.invoke(comp, null) };
          return true;
        } else if (propName.equals("valid")) {
          // "valid" checks only that the argument is non-null.
          Result = new Object[] { comp != null };
          return true;
        } else if (propName.equals("visible")) {
          Result = new Object[] { methControlIsVisible.invoke(comp, null) };
          return true;
        } else if (propName.equals("rect")) {
          // getBounds is relative to the parent, so only its size is used; the position comes from
          // mapping the control's origin (0,0) to display coordinates. For example, an 80x20
          // control whose origin maps to (300,200) gives (300,200,80,20) before OutputScale
          // adjusts it.
          Object bounds = methControlGetBounds.invoke(comp, null);
          Object pointUl = methControlToDisplay.invoke(comp, new Integer(0), new Integer(0));
          int x = ReflectionAccessor.GetField(clsPoint, "x").getInt(pointUl);
          int y = ReflectionAccessor.GetField(clsPoint, "y").getInt(pointUl);
          int width = ReflectionAccessor.GetField(clsRectangle, "width").getInt(bounds);
          int height = ReflectionAccessor.GetField(clsRectangle, "height").getInt(bounds);

          Rectangle r = OutputScale.Scale(new Rectangle(x, y, width, height));

          Result = new Object[] { new Integer(r.x), new Integer(r.y),
                                  new Integer(r.width), new Integer(r.height) };
          return true;
        } else if (propName.equals("handle")) {
          // Reads the native handle field directly. When the field is declared long, intValue
          // keeps only its low 32 bits.
          Object handle = fieldControlHandle.get(comp);
          if (handle != null)
          {
            if (isLongHandle) {
              Result = new Object[] { new Integer(((Long)handle).intValue()) };
              return true;
            }
            Result = new Object[] { handle };
          } else {
            Result = new Object[] { null };
          }
          return true;
        } else {
          return true;
        }
      } else if (funcId == FuncGetSwtProperty) {
        Object comp = args[0];
        String propName = (String) args[1];
        Result = new Object[] { null };
        // Only "name", "membername" and "itemid" produce a value; any other property name answers
        // a single null.
        if (!propName.equals("name")) {
          if (propName.equals("membername")) {
            Result = new Object[] { GetMemberName(comp) };
            return true;
          } else if (propName.equals("itemid")) {
            Result = new Object[] { GetJFaceItemId(comp) };
          }
          return true;
        }
        try {
          // The name comes from the "rx-name" widget data first, then from the Eclipse 4 CSS id. A
          // failed lookup or non-string data still reports success with a null result.
          String rxName = (String) methWidgetGetData.invoke(comp, "rx-name");
          if (rxName != null) {
            Result = new Object[] { rxName };
            return true;
          }
          String e4id = (String) methWidgetGetData.invoke(comp, "org.eclipse.e4.ui.css.id");
          if (e4id == null) return true;
          Result = new Object[] { e4id };
          return true;
        } catch (Exception ex) {
          return true;
        }
      } else if (funcId == FuncSetSwtProperty) {
        // This id and the ones below are accepted but always answer a single null.
        Result = new Object[] { null };
        return true;
      } else if (funcId == FuncSwtInvokeSpecial) {
        Result = new Object[] { null };
        return true;
      } else if (funcId == FuncGetSwtChildItems) {
        Result = new Object[] { null };
        return true;
      } else if (funcId == FuncGetSwtItemProperty) {
        Result = new Object[] { null };
        return true;
      } else if (funcId == FuncGetSwtItemSpecialProperty) {
        Result = new Object[] { null };
        return true;
      } else if (funcId == FuncSetSwtItemSpecialProperty) {
        Result = new Object[] { null };
        return true;
      } else {
        return false;
      }
    }
    catch (Exception ex) {
      // Reflection and cast failures from any recognized branch are stored here, and true is still
      // returned because the id was handled.
      ResultException = ex;
      ex.printStackTrace();
      return true;
    }
  }
}
