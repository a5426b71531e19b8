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
  protected ReflectionHandler(int i, Object aobj[])
  {
    super(i, aobj);
    args = aobj;
    callId = i;
  }

  // The worker's entry: runs execute() and hands its outcome on to UiDispatch's fields
  public void safeInvoke()
  {
    execute();
    Result = result;
    ResultException = error;
  }

  public static void register(Accessor accessor)
  {
    handlers.add(accessor);
  }

  public void execute()
  {
    validate();
  }

  protected void validate()
  {
    if(!invokeCommand(callId, args))
      error = new Exception((new StringBuilder()).insert(0, StringDecoder.decodeString("")).append(callId).toString());
  }

  // Dispatches a command by id; the outcome is stored in result. Returns false for unknown ids.
  protected boolean invokeCommand(int i, Object aobj[])
  {
    Log.logDebug((new StringBuilder()).insert(0, RuleParser.decodeText("")).append(i).toString());
    if(i == 1 || i == 101 || i == 201)
    {
      result = (new Object[] {
        StringDecoder.decodeString("")
      });
      return true;
    }
    if(i == 16 || i == 116 || i == 216)
    {
      result = (new Object[] {
        null
      });
      return true;
    }
    if(i == 15 || i == 115 || i == 215)
    {
      try
      {
        Object obj1 = aobj[0];
        String s = (String)aobj[1];
        Field field = ReflectionUtils2.getFieldInHierarchy(obj1.getClass(), s);
        result = (new Object[] {
          field.get(obj1)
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
    if(i == 14 || i == 114 || i == 214)
    {
      Class class1 = aobj[0] == null ? Object.class : aobj[0].getClass();
      StringBuffer stringbuffer = new StringBuffer();
      // Walk the class hierarchy and describe its instance fields and public methods
      for(Class class2 = class1; class2 != null; class2 = class1 = class1.getSuperclass())
        try
        {
          Field af1[] = ReflectionUtils.getAccessibleDeclaredFields(class1);
          for(int l = 0; l < af1.length; l++)
          {
            Field field1 = af1[l];
            int i1 = field1.getModifiers();
            if(!Modifier.isVolatile(i1) && !Modifier.isNative(i1) && !Modifier.isStatic(i1))
            {
              stringbuffer.append(RuleParser.decodeText(""));
              stringbuffer.append(StringDecoder.decodeString(""));
              stringbuffer.append(field1.getName());
              stringbuffer.append(RuleParser.decodeText(""));
              stringbuffer.append(replaceSeparators(field1.getType().getName()));
              stringbuffer.append(StringDecoder.decodeString(""));
            }
          }

          Method amethod[] = ReflectionUtils.getAccessibleDeclaredMethods(class1);
          for(int i2 = 0; i2 < amethod.length; i2++)
          {
            Method method = amethod[i2];
            int j1 = method.getModifiers();
            if(!Modifier.isAbstract(j1) && Modifier.isPublic(j1) && !Modifier.isStatic(j1))
            {
              String s2 = method.getName();
              String s4 = s2.toLowerCase();
              Class class5 = method.getReturnType();
              if(i != 114 || (s2.length() <= 3 || !s2.startsWith(RuleParser.decodeText("")) || class5.isPrimitive() || class5.isArray()) && !s2.startsWith(StringDecoder.decodeString("")) && !s2.equals(RuleParser.decodeText("")) && !s2.endsWith(StringDecoder.decodeString("")))
              {
                Class aclass[] = method.getParameterTypes();
                if((s4.startsWith(RuleParser.decodeText("")) || s4.startsWith(StringDecoder.decodeString("")) || s4.startsWith(RuleParser.decodeText(""))) && class5 != Void.TYPE && aclass.length == 0)
                {
                  stringbuffer.append(StringDecoder.decodeString(""));
                  stringbuffer.append(RuleParser.decodeText(""));
                  stringbuffer.append(s2);
                  stringbuffer.append(StringDecoder.decodeString(""));
                  stringbuffer.append(replaceSeparators(class5.getName()));
                  stringbuffer.append(RuleParser.decodeText(""));
                } else
                if(s4.startsWith(StringDecoder.decodeString("")) && class5 == Void.TYPE && aclass.length == 1)
                {
                  stringbuffer.append(RuleParser.decodeText(""));
                  stringbuffer.append(StringDecoder.decodeString(""));
                  stringbuffer.append(s2);
                  stringbuffer.append(RuleParser.decodeText(""));
                  stringbuffer.append(replaceSeparators(aclass[0].getName()));
                  stringbuffer.append(StringDecoder.decodeString(""));
                } else
                {
                  stringbuffer.append(RuleParser.decodeText(""));
                  stringbuffer.append(StringDecoder.decodeString(""));
                  stringbuffer.append(s2);
                  stringbuffer.append(RuleParser.decodeText(""));
                  stringbuffer.append(replaceSeparators(class5.getName()));
                  for(int k2 = 0; k2 < aclass.length; k2++)
                  {
                    stringbuffer.append(StringDecoder.decodeString(""));
                    stringbuffer.append(replaceSeparators(aclass[k2].getName()));
                  }

                  stringbuffer.append(RuleParser.decodeText(""));
                }
              }
            }
          }

        }
        catch(Throwable throwable)
        {
          Log.logInfo((new StringBuilder()).insert(0, StringDecoder.decodeString("")).append(throwable).toString());
        }

      result = (new Object[] {
        stringbuffer.toString()
      });
      return true;
    }
    if(i == 8 || i == 108 || i == 208)
      try
      {
        Object obj2 = aobj[0];
        String s1 = (String)aobj[1];
        if(s1.equals(RuleParser.decodeText("")))
        {
          result = (new Object[] {
            obj2.getClass().getName()
          });
          return true;
        }
        else
        if(s1.equals(StringDecoder.decodeString("")))
        {
          result = (new Object[] {
            ReflectionUtils2.findFieldNameInHierarchy(aobj[2], obj2)
          });
          return true;
        }
        else
        if(s1.equals(RuleParser.decodeText("")))
        {
          result = ReflectionUtils2.getClassHierarchy(obj2);
          return true;
        }
        else
        if(s1.equals(StringDecoder.decodeString("")))
        {
          if(obj2.getClass().isArray())
          {
            int j = Array.getLength(obj2);
            result = new Object[j];
            for(int k1 = 0; k1 < j; k1++)
              result[k1] = Array.get(obj2, k1);

            return true;
          }
          if(obj2 instanceof List)
          {
            List list1 = (List)obj2;
            int l1 = list1.size();
            result = new Object[l1];
            for(int l2 = 0; l2 < l1; l2++)
              result[l2] = list1.get(l2);

            return true;
          }
        } else
        if(s1.equals(RuleParser.decodeText("")))
          if(obj2.getClass().isArray())
          {
            Array.getLength(obj2);
            result = new Object[1];
            result[0] = Array.get(obj2, ((Integer)aobj[2]).intValue());
            return true;
          }
          else
          if(obj2 instanceof List)
          {
            List list = (List)obj2;
            result = new Object[1];
            result[0] = list.get(((Integer)aobj[2]).intValue());
          }
        if(s1.equals(StringDecoder.decodeString("")) || s1.equals(RuleParser.decodeText("")))
        {
          result = new Object[1];
          result[0] = null;
          return true;
        }
        // Remaining arguments after target and method name are passed to the invoked method
        int k = aobj.length - 2;
        Object obj3;
        if(k == 0)
        {
          Method method1 = ReflectionUtils2.getMethod(obj2, s1, new Class[0]);
          obj3 = method1.invoke(obj2, new Object[0]);
        } else
        {
          Class aclass1[] = new Class[k];
          Object aobj1[] = new Object[k];
          for(int j2 = 2; j2 < k + 2; j2++)
          {
            aclass1[j2 - 2] = ReflectionUtils2.toPrimitive(aobj[j2].getClass());
            aobj1[j2 - 2] = aobj[j2];
          }

          Method method2 = ReflectionUtils2.getMethod(obj2, s1, aclass1);
          obj3 = method2.invoke(obj2, aobj1);
        }
        result = (new Object[] {
          obj3
        });
        return true;
      }
      catch(Exception exception2)
      {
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

  // Returns j indices ordered by distance from the start index, alternating above and below it
  protected int[] spreadIndices(int i, int j)
  {
    if(j <= 0)
      return new int[0];
    if(i < 0)
    {
      int ai[] = new int[j];
      for(int k2 = 0; k2 < j; k2++)
        ai[k2] = k2;

      return ai;
    }
    int ai1[] = new int[j];
    int k = 0;
    int l = i;
    if(l >= j)
      l = j - 1;
    if(l < 0)
      l = 0;
    ai1[k++] = l;
    int i1 = 1;
    while(k < j)
    {
      int l1 = l + i1;
      if(l1 < j)
        ai1[k++] = l1;
      l1 = l - i1;
      if(k >= j)
        break;
      if(l1 >= 0)
        ai1[k++] = l1;
      i1++;
    }
    return ai1;
  }

  protected String replaceSeparators(String s)
  {
    return s.replace((char)59, (char)95);
  }

  int callId;
  Object args[];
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
    handlers = new ArrayList();
  }
}
