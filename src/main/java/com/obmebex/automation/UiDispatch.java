/*
 * Holds one request as a function id and its arguments, and answers it when safeInvoke runs
 * unsafeInvoke, which calls dispatch. dispatch fills the public Result array and returns true when
 * a branch claims the id. If it returns false, unsafeInvoke sets ResultException instead. The
 * branches answer ping and version requests, call a method on a target by name, list a type's
 * members as one encoded string, and read a field by name. Subclasses override safeInvoke to run
 * on a UI thread and call super.dispatch before their own ids.
 */
package com.obmebex.automation;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

/**
 * Base dispatcher. It handles ids shared by the plain, FX and SWT families, which are offset by 0,
 * 100 and 200, and returns false for any other id.
 */
public class UiDispatch
{
  static final int FuncPing = 1;
  /**
   * Each family's version id is its ping id plus 15, giving 16, 116 and 216.
   */
  static final int FuncGetVersion = 16;
  static final int FuncFxPing = 101;
  static final int FuncFxGetVersion = (FuncFxPing + 15);
  static final int FuncSwtPing = 201;
  static final int FuncSwtGetVersion = (FuncSwtPing + 15);
  /**
   * The invoke, member-list and field ids follow the same 0, 100 and 200 offsets: 8, 14 and 15,
   * then 108, 114 and 115, then 208, 214 and 215.
   */
  static final int FuncInvoke = 8;
  static final int FuncGetPropertyAndMethodNames = 14;
  static final int FuncGetField = 15;
  static final int FuncFxInvoke = 108;
  static final int FuncGetFxField = 115;
  static final int FuncGetFxPropertyAndMethodNames = 114;
  static final int FuncSwtInvoke = 208;
  static final int FuncGetSwtField = 215;
  static final int FuncGetSwtPropertyAndMethodNames = 214;

  /**
   * Output of the last dispatch, read by the caller after safeInvoke returns.
   */
  public Object[] Result;
  /**
   * Only unsafeInvoke sets this here, and only for an unclaimed id. Failures inside the base
   * branches are caught and answered as { null } instead.
   */
  public Exception ResultException;

  /**
   * These keep the request from construction until unsafeInvoke passes them to dispatch.
   */
  Object[] _args;
  int _funcId;

  protected UiDispatch(int funcId, Object[] args) {
    _args = args;
    _funcId = funcId;
  }

  /**
   * Runs on the calling thread; subclasses override this to move execution to a UI thread.
   */
  public void safeInvoke() {
    unsafeInvoke();
  }

  protected void unsafeInvoke() {
    // A false return means no branch claimed the id, so Result keeps whatever it held before.
    if (!dispatch(_funcId, _args)) {
      this.ResultException = new Exception("UiDispatch: unknown function " + _funcId);
    }
  }

  protected boolean dispatch(int funcId, Object[] args) {
    System.out.println("UiDispatch Method: " + funcId);
    if (funcId == FuncPing || funcId == FuncFxPing || funcId == FuncSwtPing) {
      Result = new Object[] { "Pong" };
      return true;
    } else if (funcId == FuncGetVersion || funcId == FuncFxGetVersion || funcId == FuncSwtGetVersion) {
      // No version string is supplied, so all three version ids answer { null }.
      Result = new Object[] { null };
      return true;
    } else if (funcId == FuncInvoke || funcId == FuncFxInvoke || funcId == FuncSwtInvoke) {
      // args[0] is the target, args[1] the method name, and any further entries are arguments.
      // Names starting with '#' are handled here without reflection on the target.
      try {
        Object comp = args[0];
        String funcName = (String)args[1];
        if (funcName.equals("#CLAZZ")) {
          Result = new Object[] { comp.getClass().getName() };
          return true;
        } else if (funcName.equals("#CLAZZMEMBERNAME")) {
          Result = new Object[] { ReflectionUtils2.findFieldNameInHierarchy(args[2], comp) };
          return true;
        } else if (funcName.equals("#LINEAGE")) {
          Result = ReflectionUtils2.getClassHierarchy(comp);
          return true;
        } else if (funcName.equals("#ARRAYITEMS")) {
          // Array.get boxes primitive elements, so an int[] of length 3 gives three Integer
          // entries. A target that is neither an array nor a List falls through to the reflective
          // lookup of a method named "#ARRAYITEMS". That lookup throws and ends as { null }.
          if (comp.getClass().isArray()) {
            int len = Array.getLength(comp);
            Result = new Object[len];
            for (int i = 0; i < len; i++) {
              Result[i] = Array.get(comp, i);
            }
            return true;
          } else if (comp instanceof List) {
            List<?> list = (List<?>)comp;
            int len = list.size();
            Result = new Object[len];
            for (int i = 0; i < len; i++) {
              Result[i] = list.get(i);
            }
            return true;
          }
        } else if (funcName.equals("#ARRAYITEM")) {
          if (comp.getClass().isArray()) {
            Array.getLength(comp);
            // args[2] must be an Integer. An index outside the array throws, and the catch answers
            // { null }.
            Result = new Object[] { Array.get(comp, (Integer) args[2]) };
            return true;
          } else if (comp instanceof List) {
            List<?> list = (List<?>)comp;
            Result = new Object[] { list.get((Integer) args[2]) };
            return true;
          }
        }
        // These two names answer { null } without looking at the target.
        if (funcName.equals("getDisabledIcon") ||
            funcName.equals("getPredefineNSPGroupComboBox")) {
          Result = new Object[] { null };
          return true;
        }
        // Parameter types come from each argument's runtime class via ReflectionUtils2.toPrimitive. For
        // example, [comp, "setText", "abc"] looks up setText(String). A null argument throws and
        // ends as { null }.
        int paramCount = args.length - 2;
        Object invokeResult = null;
        // With no extra arguments only a parameterless method can match.
        if (paramCount == 0) {
          Method me = ReflectionUtils2.getMethod(comp, funcName, new Class[0]);
          invokeResult = me.invoke(comp);
        } else {
          Class[] argClz = new Class[paramCount];
          Object[] argVal = new Object[paramCount];
          for (int k = 2; k < paramCount+2; k++) {
            argClz[k-2] = ReflectionUtils2.toPrimitive(args[k].getClass());
            argVal[k-2] = args[k];
          }
          Method me = ReflectionUtils2.getMethod(comp, funcName, argClz);
          invokeResult = me.invoke(comp, argVal);
        }
        // Method.invoke returns null for a void method, so calling setText answers { null } just
        // like a failure.
        Result = new Object[] { invokeResult };
      } catch (Exception ex) {
        // The stack trace is rendered into a string so it prints as part of the single stdout
        // message.
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter( writer );
        ex.printStackTrace( printWriter );
        System.out.println("Dispatch exception: " + writer.toString());
        Result = new Object[] { null };
      }
      // Reached on success and on failure, so an invoke id is never reported as an unknown
      // function.
      return true;
    } else if (funcId == FuncGetPropertyAndMethodNames || funcId == FuncGetFxPropertyAndMethodNames || funcId == FuncGetSwtPropertyAndMethodNames) {
      // Walks from the runtime class up to Object; a null target lists Object alone.
      Object comp = args[0];
      Class type = comp != null ? comp.getClass() : Object.class;
      StringBuffer sb = new StringBuffer();
      while (type != null) {
        try {
          // Static and volatile fields are skipped, but private and transient instance fields are
          // listed.
          Field[] fs = ReflectionAccessor.GetDeclaredFields(type);
          for (int i = 0; i < fs.length; i++) {
            Field f = fs[i];
            int mod = f.getModifiers();
            if (false
              || Modifier.isVolatile(mod)
              || Modifier.isNative(mod)
              || Modifier.isStatic(mod)
            ) {
              continue;
            }
            // Field record: "F:name:type;".
            sb.append("F");
            sb.append(":");
            sb.append(f.getName());
            sb.append(":");
            sb.append(escapeTypeName(f.getType().getName()));
            sb.append(";");
          }
          Method[] mes = ReflectionAccessor.GetDeclaredMethods(type);
          for (int j = 0; j < mes.length; j++) {
            Method m = mes[j];
            int mod = m.getModifiers();
            // Only public, concrete instance methods are listed.
            if (false
              || Modifier.isAbstract(mod)
              || !Modifier.isPublic(mod)
              || Modifier.isStatic(mod)
            ) {
              continue;
            }
            String mn = m.getName();
            String mnl = mn.toLowerCase();
            Class rt = m.getReturnType();
            // The filter below applies only to the FX id. The plain and SWT ids list these methods
            // too.
            if (funcId == FuncGetFxPropertyAndMethodNames) {
              // For FX only, this skips getOn... getters with object return types, impl_ methods,
              // getCssMetaData and ...Property methods.
              if (false
                || (mn.length() > 3 && mn.startsWith("getOn") && !rt.isPrimitive() && !rt.isArray())
                || mn.startsWith("impl_")
                || mn.equals("getCssMetaData")
                || mn.endsWith("Property")
              ) {
                continue;
              }
            }
            Class[] pts = m.getParameterTypes();
            // Prefixes are matched case-insensitively. For example, getText() returning String
            // gives "G:getText:java.lang.String;".
            if ((mnl.startsWith("is") || mnl.startsWith("get") || mnl.startsWith("has")) &&
              rt != void.class && pts.length == 0) {
              sb.append("G");
              sb.append(":");
              sb.append(mn);
              sb.append(":");
              sb.append(escapeTypeName(rt.getName()));
              sb.append(";");
            } else if (mnl.startsWith("set") &&
              rt == void.class && pts.length == 1) {
              sb.append("S");
              sb.append(":");
              sb.append(mn);
              sb.append(":");
              sb.append(escapeTypeName(pts[0].getName()));
              sb.append(";");
            } else {
              // Other methods: "M:name:returnType,param1,...;".
              sb.append("M");
              sb.append(":");
              sb.append(mn);
              sb.append(":");
              sb.append(escapeTypeName(rt.getName()));
              // For example, indexOf(String, int) returning int gives
              // "M:indexOf:int,java.lang.String,int;".
              for (int k = 0; k < pts.length; k++) {
                sb.append(",");
                sb.append(escapeTypeName(pts[k].getName()));
              }
              sb.append(";");
            }
          }
        } catch (Throwable t) {
          // A type that cannot be reflected is skipped, and the walk continues with its
          // superclass.
          System.out.println("Error while reflecting on type: " + t);
        }
        // The walk ends after java.lang.Object, whose getSuperclass is null.
        type = type.getSuperclass();
      }
      // All records from every level are concatenated into one string and returned as the only
      // element.
      Result = new Object[] { sb.toString() };
      return true;
    } else if (funcId == FuncGetField || funcId == FuncGetFxField || funcId == FuncGetSwtField) {
      try {
        Object comp = args[0];
        String fieldName = (String)args[1];
        // A null target throws NullPointerException here, and the catch answers { null }.
        Field f = ReflectionUtils2.getFieldInHierarchy(comp.getClass(), fieldName);
        Result = new Object[] { f.get(comp) };
      } catch (Exception ex) {
        System.out.println("" + ex);
        Result = new Object[] { null };
      }
      return true;
    } else {
      // The caller treats false as an unknown id. A subclass may still claim the id itself.
      return false;
    }
  }

  /**
   * ';' ends each record, so it cannot appear inside one. "[Ljava.lang.String;" becomes
   * "[Ljava.lang.String_".
   */
  protected String escapeTypeName(String n) {
    return n.replace(';', '_');
  }
}
