package com.obmebex.automation.awtmonitor;

import com.obmebex.automation.SecManager;
import com.obmebex.automation.StringDecoder;
import com.obmebex.automation.SymbolDecoder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

class ProxyHandler implements InvocationHandler
{
    ProxyHandler (final ComponentWatcher owner)
    {
        m_owner = owner;
    }

    @Override
    public Object invoke (final Object proxy, final Method method,
            final Object[] args) throws Throwable
    {
        final String methodName = method.getName ();

        if (StringDecoder.decodeString ("").equals (methodName)
                && args != null && args.length == 1)
        {
            SecManager.Disable ();
            try
            {
                m_owner.processEvent (args[0]);
            }
            finally
            {
                SecManager.Enable ();
            }
            return null;
        }
        else
        if (SymbolDecoder.decode ("").equals (methodName))
        {
            return new Integer (System.identityHashCode (proxy));
        }
        else
        if (StringDecoder.decodeString ("").equals (methodName))
        {
            if (args != null && args.length == 1 && proxy == args[0])
            {
                return Boolean.TRUE;
            }
            else
            {
                return Boolean.FALSE;
            }
        }
        else
        if (SymbolDecoder.decode ("").equals (methodName))
        {
            return StringDecoder.decodeString ("");
        }
        else
        {
            return null;
        }
    }

    final ComponentWatcher m_owner;
}
