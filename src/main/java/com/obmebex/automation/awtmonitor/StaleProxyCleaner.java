package com.obmebex.automation.awtmonitor;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

class StaleProxyCleaner implements ThrowingAction
{
    public Object call () throws Exception
    {
        if ( m_owner.m_stopped || m_owner.m_host.isFailed() )
        {
            return null;
        }

        final List windows = ComponentWatcher.getWindows ();
        final IdentityHashMap windowSet = new IdentityHashMap ();

        for (int i = 0; i < windows.size (); i++)
        {
            final Object window = windows.get (i);
            if (!ComponentWatcher.hasFlag (window))
            {
                continue;
            }
            final Object peer = ComponentWatcher.unwrap (window);
            if (peer == null)
            {
                continue;
            }
            windowSet.put (peer, Boolean.TRUE);
            if (!m_owner.m_proxies.containsKey (peer))
            {
                final InvocationRecord record = m_owner
                        .wrapComponent (peer);
                m_owner.m_proxies.put (peer, record);
            }
        }

        final List deadObjects = new ArrayList ();
        for (final Iterator ii = m_owner.m_proxies.keySet ().iterator (); ii
                .hasNext ();)
        {
            final Object it = ii.next ();
            if (!windowSet.containsKey (it))
            {
                deadObjects.add (it);
            }
        }
        for (int i = 0; i < deadObjects.size (); i++)
        {
            final Object deadObject = deadObjects.get (i);
            final InvocationRecord record = (InvocationRecord) 
                    m_owner.m_proxies.remove (deadObject);
            m_owner.fireEvents (record);
        }
        return null;
    }

    StaleProxyCleaner (final ComponentWatcher owner)
    {
        m_owner = owner;
    }

    final ComponentWatcher m_owner;
}
