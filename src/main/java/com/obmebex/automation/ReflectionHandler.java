/*
 * Runs one reflective automation command, chosen by an integer id, against objects handed in as
 * arguments, and stores what it produces in an Object array. A worker calls safeInvoke(), which
 * runs execute(), then validate(), then invokeCommand(). invokeCommand() then copies the outcome
 * into UiDispatch's Result and ResultException fields. Each command exists as a triple of ids
 * (plain, Fx and Swt) that share one branch, with one exception: the Fx member of the
 * property-listing triple adds a name filter. A static handlers list collects Accessor instances
 * passed to register().
 */
package com.obmebex.automation;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ReflectionHandler extends UiDispatch
{
  /**
   * The id and arguments go to UiDispatch and are also kept in local fields, because
   * invokeCommand() reads callId and args rather than the superclass copies.
   */
  protected ReflectionHandler(int funcId, Object funcArgs[])
  {
    super(funcId, funcArgs);
    args = funcArgs;
    callId = funcId;
  }

  // The worker's entry: runs execute() and hands its outcome on to UiDispatch's fields
  public void safeInvoke()
  {
    execute();
    Result = result;
    // Copying must come after execute(): for an unknown id result stays unset and error holds the
    // message, and for a known id error stays unset.
    ResultException = error;
  }

  public static void register(Accessor accessor)
  {
    // The list is static, so every registration is shared by all instances; entries are only
    // appended, and duplicates are kept.
    handlers.add(accessor);
  }

  public void execute()
  {
    validate();
  }

  protected void validate()
  {
    // An unknown id is the only way error is set here; failures inside known commands are logged
    // and reported as a null result instead.
    if(!invokeCommand(callId, args))
      error = new Exception((new StringBuilder()).insert(0, StringDecoder.decodeString("")).append(callId).toString());
  }

  // Dispatches a command by id; the outcome is stored in result. Returns false for unknown ids.
  protected boolean invokeCommand(int funcId, Object funcArgs[])
  {
    Log.logDebug((new StringBuilder()).insert(0, RuleParser.decodeText("")).append(funcId).toString());
    // Each branch returns true, so apart from an unknown id the caller never sees failure through
    // the return value, only through a null element in result.
    if(funcId == FuncPing || funcId == FuncFxPing || funcId == FuncSwtPing)
    {
      result = (new Object[] {
        StringDecoder.decodeString("")
      });
      return true;
    }
    if(funcId == FuncGetVersion || funcId == FuncFxGetVersion || funcId == FuncSwtGetVersion)
    {
      result = (new Object[] {
        null
      });
      return true;
    }
    if(funcId == FuncGetField || funcId == FuncGetFxField || funcId == FuncGetSwtField)
    {
      // A missing field, a null target or a failed cast raises an exception that is caught below,
      // so the caller gets {null} rather than an error.
      try
      {
        Object target = funcArgs[0];
        String fieldName = (String)funcArgs[1];
        Field field = ReflectionUtils2.getFieldInHierarchy(target.getClass(), fieldName);
        result = (new Object[] {
          field.get(target)
        });
      }
      catch(Exception exception1)
      {
        Log.logInfo((new StringBuilder()).insert(0, "").append(exception1).toString());
        result = (new Object[] {
          null
        });
      }
      return true;
    }
    if(funcId == FuncGetPropertyAndMethodNames || funcId == FuncGetFxPropertyAndMethodNames || funcId == FuncGetSwtPropertyAndMethodNames)
    {
      // A null first argument lists the members of Object instead of failing.
      Class type = funcArgs[0] == null ? Object.class : funcArgs[0].getClass();
      StringBuffer stringbuffer = new StringBuffer();
      // Walk the class hierarchy and describe its instance fields and public methods
      for(Class class2 = type; class2 != null; class2 = type = type.getSuperclass())
        try
        {
          Field fields[] = ReflectionUtils.getAccessibleDeclaredFields(type);
          for(int l = 0; l < fields.length; l++)
          {
            Field declaredField = fields[l];
            int modifiers = declaredField.getModifiers();
            // Static fields are left out, and so are fields whose modifier bits report volatile or
            // native; each kept field adds its name and its type name.
            if(!Modifier.isVolatile(modifiers) && !Modifier.isNative(modifiers) && !Modifier.isStatic(modifiers))
            {
              stringbuffer.append(RuleParser.decodeText(""));
              stringbuffer.append(StringDecoder.decodeString(""));
              stringbuffer.append(declaredField.getName());
              stringbuffer.append(RuleParser.decodeText(""));
              stringbuffer.append(replaceSeparators(declaredField.getType().getName()));
              stringbuffer.append(StringDecoder.decodeString(""));
            }
          }

          Method methods[] = ReflectionUtils.getAccessibleDeclaredMethods(type);
          for(int i2 = 0; i2 < methods.length; i2++)
          {
            Method method = methods[i2];
            int modifiers = method.getModifiers();
            // Only concrete, public, instance methods are described.
            if(!Modifier.isAbstract(modifiers) && Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers))
            {
              String methodName = method.getName();
              String lowerName = methodName.toLowerCase();
              Class returnType = method.getReturnType();
              // Because && binds tighter than ||, every other id passes this test outright; for
              // the Fx property id a method is kept only if its name fails the prefix-and-type
              // test in the brackets and also passes all three later name checks.
              if(funcId != FuncGetFxPropertyAndMethodNames || (methodName.length() <= 3 || !methodName.startsWith(RuleParser.decodeText("")) || returnType.isPrimitive() || returnType.isArray()) && !methodName.startsWith(StringDecoder.decodeString("")) && !methodName.equals(RuleParser.decodeText("")) && !methodName.endsWith(StringDecoder.decodeString("")))
              {
                Class paramTypes[] = method.getParameterTypes();
                // Methods with no parameters, a non-void return and one of three prefixes get the
                // entry form with their return type.
                if((lowerName.startsWith(RuleParser.decodeText("")) || lowerName.startsWith(StringDecoder.decodeString("")) || lowerName.startsWith(RuleParser.decodeText(""))) && returnType != Void.TYPE && paramTypes.length == 0)
                {
                  stringbuffer.append(StringDecoder.decodeString(""));
                  stringbuffer.append(RuleParser.decodeText(""));
                  stringbuffer.append(methodName);
                  stringbuffer.append(StringDecoder.decodeString(""));
                  stringbuffer.append(replaceSeparators(returnType.getName()));
                  stringbuffer.append(RuleParser.decodeText(""));
                } else
                if(lowerName.startsWith(StringDecoder.decodeString("")) && returnType == Void.TYPE && paramTypes.length == 1)
                {
                  stringbuffer.append(RuleParser.decodeText(""));
                  stringbuffer.append(StringDecoder.decodeString(""));
                  stringbuffer.append(methodName);
                  stringbuffer.append(RuleParser.decodeText(""));
                  stringbuffer.append(replaceSeparators(paramTypes[0].getName()));
                  stringbuffer.append(StringDecoder.decodeString(""));
                } else
                {
                  // Every other kept method gets an entry with its return type followed by each
                  // parameter type in declaration order.
                  stringbuffer.append(RuleParser.decodeText(""));
                  stringbuffer.append(StringDecoder.decodeString(""));
                  stringbuffer.append(methodName);
                  stringbuffer.append(RuleParser.decodeText(""));
                  stringbuffer.append(replaceSeparators(returnType.getName()));
                  for(int k2 = 0; k2 < paramTypes.length; k2++)
                  {
                    stringbuffer.append(StringDecoder.decodeString(""));
                    stringbuffer.append(replaceSeparators(paramTypes[k2].getName()));
                  }

                  stringbuffer.append(RuleParser.decodeText(""));
                }
              }
            }
          }

        }
        catch(Throwable throwable)
        {
          // A failure while reading one class level is logged and the walk continues with its
          // superclass, so the text may be partial but is always returned.
          Log.logInfo((new StringBuilder()).insert(0, StringDecoder.decodeString("")).append(throwable).toString());
        }

      result = (new Object[] {
        stringbuffer.toString()
      });
      return true;
    }
    if(funcId == FuncInvoke || funcId == FuncFxInvoke || funcId == FuncSwtInvoke)
      try
      {
        Object target = funcArgs[0];
        String methodName = (String)funcArgs[1];
        // Special method names are checked before any reflective call, so a real method with one
        // of these names is never invoked.
        if(methodName.equals(RuleParser.decodeText("")))
        {
          result = (new Object[] {
            target.getClass().getName()
          });
          return true;
        }
        else
        if(methodName.equals(StringDecoder.decodeString("")))
        {
          result = (new Object[] {
            ReflectionUtils2.findFieldNameInHierarchy(funcArgs[2], target)
          });
          return true;
        }
        else
        if(methodName.equals(RuleParser.decodeText("")))
        {
          // The hierarchy array becomes result itself rather than being wrapped in a one-element
          // array.
          result = ReflectionUtils2.getClassHierarchy(target);
          return true;
        }
        else
        if(methodName.equals(StringDecoder.decodeString("")))
        {
          // Arrays and Lists are flattened into result; any other target finds no match in the
          // checks that follow, so the call is tried reflectively under the same name.
          if(target.getClass().isArray())
          {
            int j = Array.getLength(target);
            result = new Object[j];
            for(int k1 = 0; k1 < j; k1++)
              result[k1] = Array.get(target, k1);

            return true;
          }
          if(target instanceof List)
          {
            List list1 = (List)target;
            int l1 = list1.size();
            result = new Object[l1];
            for(int l2 = 0; l2 < l1; l2++)
              result[l2] = list1.get(l2);

            return true;
          }
        } else
        if(methodName.equals(RuleParser.decodeText("")))
          if(target.getClass().isArray())
          {
            Array.getLength(target);
            result = new Object[1];
            // The index comes from the third argument and must be an Integer; an index out of
            // range throws and lands in the catch below.
            result[0] = Array.get(target, ((Integer)funcArgs[2]).intValue());
            return true;
          }
          else
          if(target instanceof List)
          {
            List list = (List)target;
            result = new Object[1];
            result[0] = list.get(((Integer)funcArgs[2]).intValue());
            return true;
          }
        if(methodName.equals(StringDecoder.decodeString("")) || methodName.equals(RuleParser.decodeText("")))
        {
          result = new Object[1];
          result[0] = null;
          return true;
        }
        // Remaining arguments after target and method name are passed to the invoked method
        int paramCount = funcArgs.length - 2;
        Object invokeResult;
        if(paramCount == 0)
        {
          Method method1 = ReflectionUtils2.getMethod(target, methodName, new Class[0]);
          invokeResult = method1.invoke(target, new Object[0]);
        } else
        {
          Class argTypes[] = new Class[paramCount];
          Object argValues[] = new Object[paramCount];
          for(int j2 = 2; j2 < paramCount + 2; j2++)
          {
            // The signature used for lookup is built from each argument's runtime class, passed
            // through toPrimitive, so a null argument throws here and is caught.
            argTypes[j2 - 2] = ReflectionUtils2.toPrimitive(funcArgs[j2].getClass());
            argValues[j2 - 2] = funcArgs[j2];
          }

          Method method2 = ReflectionUtils2.getMethod(target, methodName, argTypes);
          invokeResult = method2.invoke(target, argValues);
        }
        result = (new Object[] {
          invokeResult
        });
        return true;
      }
      catch(Exception exception2)
      {
        // The full stack trace is captured as text so that it can go into the log in a single
        // entry.
        StringWriter stringwriter = new StringWriter();
        PrintWriter printwriter = new PrintWriter(stringwriter);
        exception2.printStackTrace(printwriter);
        Log.logInfo((new StringBuilder()).insert(0, StringDecoder.decodeString("")).append(stringwriter.toString()).toString());
        result = (new Object[] {
          null
        });
        return true;
      }
    return false;
  }

  // Returns count indices ordered by distance from the start index, alternating above and below it
  protected int[] spreadIndices(int start, int count)
  {
    if(count <= 0)
      return new int[0];
    // A negative start means no preferred index, so plain ascending order is returned.
    if(start < 0)
    {
      int order[] = new int[count];
      for(int k2 = 0; k2 < count; k2++)
        order[k2] = k2;

      return order;
    }
    int order[] = new int[count];
    int k = 0;
    int center = start;
    if(center >= count)
      center = count - 1;
    if(center < 0)
      center = 0;
    order[k++] = center;
    int distance = 1;
    while(k < count)
    {
      int index = center + distance;
      if(index < count)
        order[k++] = index;
      index = center - distance;
      // Stopping here keeps the lower index from writing past the end once the upper one has
      // filled the last slot.
      if(k >= count)
        break;
      if(index >= 0)
        order[k++] = index;
      distance++;
    }
    return order;
  }

  protected String replaceSeparators(String s)
  {
    // Character 59 is ';' and 95 is '_', so an array type name such as "[Ljava.lang.String;"
    // becomes "[Ljava.lang.String_".
    return s.replace((char)59, (char)95);
  }

  int callId;
  Object args[];
  /**
   * Holds the outcome of the last command; it stays null if the id was not recognised.
   */
  public Object result[];
  public Exception error;
  public static final List handlers;
  static final int CODE_1 = 1;
  static final int CODE_8 = 8;
  static final int CODE_14 = 14;
  static final int CODE_15 = 15;
  static final int CODE_16 = 16;
  static final int CODE_101 = 101;
  static final int CODE_108 = 108;
  static final int CODE_114 = 114;
  static final int CODE_115 = 115;
  static final int CODE_116 = 116;
  static final int CODE_201 = 201;
  static final int CODE_208 = 208;
  static final int CODE_214 = 214;
  static final int CODE_215 = 215;
  static final int CODE_216 = 216;

  static 
  {
    // Created once when the class loads, so register() can be called before any instance exists.
    handlers = new ArrayList();
  }
}
