/*
 * Records native handles for newly seen applet frames and windows and, when debug configuration is
 * on, acts automatically on windows that match a configured filter. eventDispatched disables
 * SecManager for each event and re-enables it in finally. Window-opened events go first to
 * dispatchToMatchers. If an entry matches, a TabActionRunnable is queued on the Swing event thread
 * and handling stops. Otherwise the applet's parent, or the source or parent window, is registered
 * once in IndeedAutomation.frameHandles or windowHandles. performAction presses a button that
 * findByLabel finds, then invokes a no-argument method on the target by reflection, and disposes a
 * window if that call fails.
 */
package com.obmebex.automation;

import com.obmebex.automation.awtmonitor.Internals;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

class ClickAutomationListener
    implements AWTEventListener
{

    ClickAutomationListener(IndeedAutomation automation)
    {
        this.automation = automation;
    }

    @Override
    public void eventDispatched(AWTEvent event)
    {
        // Disabled before any work and restored in finally, so every exit restores it: the early
        // return after a match, the return when no window is found, and a caught exception.
        SecManager.Disable();
        try
        {
            // 0x29cc & 0x56fb is the window-opened event id
            if(event.getID() == (0x29cc & 0x56fb) && ConfigLoader.debugEnabled && dispatchToMatchers(event.getSource()))
                return;
            Applet applet = null;
            Container container;
            // The cast assumes the source is a Component; any other source throws
            // ClassCastException, which the catch below logs.
            Component source = (Component)event.getSource();
            Container parent = source.getParent();
            if(source instanceof Applet)
                applet = (Applet)source;
            // The parent is checked after the source, so if both are applets the parent's applet
            // is used.
            if(parent instanceof Applet)
                applet = (Applet)parent;
            if(applet != null)
            {
                container = applet.getParent();
                // Each container is registered at most once; a container already in the map skips
                // the selectLibraryPath call entirely.
                if(!IndeedAutomation.frameHandles.containsKey(container))
                {
                    int handle;
                    // A handle of 0 means no handle was found. A handle already stored for another
                    // container is not stored again, so each handle maps to at most one container.
                    if((handle = IndeedAutomation.selectLibraryPath(container)) != 0 && !IndeedAutomation.frameHandles.containsValue(new Integer(handle)))
                    {
                        Log.logMessage((new StringBuilder()).append(ObjectIdCache.decodeString("")).append(handle).append(Internals.lookupName((Object) "")).append(container.getClass()).toString());
                        IndeedAutomation.frameHandles.put(container, new Integer(handle));
                    }
                }
            } else
            {
                container = null;
                // The source is preferred over its parent, and placeholder-class windows are never
                // registered.
                if((source instanceof Window) && !isPlaceholderComponent(source))
                    container = (Window)source;
                else
                if((parent instanceof Window) && !isPlaceholderComponent(parent))
                    container = (Window)parent;
                // Only a window or a direct child of a window gets past here; deeper components
                // return with nothing registered.
                if(container == null)
                    return;
                if(!IndeedAutomation.windowHandles.containsKey(container))
                {
                    int handle;
                    if((handle = IndeedAutomation.selectLibraryPath(container)) != 0 && !IndeedAutomation.windowHandles.containsValue(new Integer(handle)))
                    {
                        Log.logMessage((new StringBuilder()).append(ObjectIdCache.decodeString("")).append(handle).append(Internals.lookupName((Object) "")).append(container.getClass()).toString());
                        IndeedAutomation.windowHandles.put(container, new Integer(handle));
                    }
                }
            }
        }
        catch(Exception ex)
        {
            // Any exception is logged and swallowed so event dispatch carries on.
            Log.logInfo((new StringBuilder()).append(ObjectIdCache.decodeString("")).append(ex).toString());
        }
        finally
        {
            SecManager.Enable();
        }
    }

    /**
     * Static bridge through which another class reaches the private performAction.
     */
    static void access$000(ClickAutomationListener listener, Object obj, LabelledFilter entry)
    {
        listener.performAction(obj, entry);
    }

    /**
     * Returns true only when a configured entry matches. A null or empty entry list returns false
     * before any reflection.
     */
    private boolean dispatchToMatchers(Object obj)
    {
        String cname = obj.getClass().getName();
        List entries;
        if((entries = ConfigLoader.getEntries()) == null || entries.isEmpty())
            return false;
        String method = null;
        try
        {
            Method m;
            // Any failure here leaves method null: a missing method (getMethod throws rather than
            // returning null), an exception from the call, or a null result. The null is still
            // passed to matches.
            if((m = obj.getClass().getMethod(Internals.lookupName((Object) ""), new Class[0])) != null)
            {
                Object value;
                if((value = m.invoke(obj, new Object[0])) != null)
                    method = value.toString();
            }
        }
        catch(Exception e) { }
        Log.logMessage((new StringBuilder()).append(ObjectIdCache.decodeString("")).append(cname).append(Internals.lookupName((Object) "")).append(method).toString());
        // The first matching entry wins; later entries are never consulted.
        for(int i = 0; i < entries.size(); i++)
        {
            LabelledFilter entry;
            if(!(entry = (LabelledFilter)entries.get(i)).matches(method, cname))
                continue;
            Log.logMessage((new StringBuilder()).append(ObjectIdCache.decodeString("")).append(entry).toString());
            // The action runs later on the Swing event thread, after this dispatch has returned.
            SwingUtilities.invokeLater(new TabActionRunnable(this, obj, entry));
            return true;
        }

        return false;
    }

    private void performAction(Object obj, LabelledFilter entry)
    {
        boolean clicked = false;
        String label;
        // The button search runs only for a non-empty label and a Container target; otherwise
        // control falls straight through to the reflective call below.
        if((label = entry.getLabel()) != null && label.length() > 0 && (obj instanceof Container))
        {
            Component comp;
            if((comp = findByLabel((Container)obj, label)) != null)
            {
                Log.logMessage((new StringBuilder()).append(Internals.lookupName((Object) "")).append(label).append(ObjectIdCache.decodeString("")).append(comp.getClass().getName()).append(Internals.lookupName((Object) "")).toString());
                boolean dispatch = false;
                // Only enabled, showing components are pressed. A disabled or hidden match is
                // logged and left alone.
                if(comp.isEnabled() && comp.isShowing())
                    dispatch = true;
                Log.logMessage((new StringBuilder()).append(ObjectIdCache.decodeString("")).append(comp.isEnabled()).append(Internals.lookupName((Object) "")).append(comp.isShowing()).toString());
                if(dispatch)
                    if(comp instanceof AbstractButton)
                    {
                        // findByLabel returns only AbstractButton or Button, so a dispatchable
                        // match always sets clicked.
                        clicked = true;
                        ((AbstractButton)comp).doClick();
                        Log.logMessage(ObjectIdCache.decodeString(""));
                    } else
                    if(comp instanceof Button)
                    {
                        // AWT Button has no doClick, so an ActionEvent carrying its action command
                        // is dispatched to it directly.
                        clicked = true;
                        // 0x17ff & 0x6be9 is the action-performed event id
                        comp.dispatchEvent(new ActionEvent(comp, 0x17ff & 0x6be9, ((Button)comp).getActionCommand()));
                        Log.logMessage(Internals.lookupName((Object) ""));
                    }
                if(!dispatch)
                    Log.logMessage(ObjectIdCache.decodeString(""));
            } else
            {
                Log.logMessage((new StringBuilder()).append(Internals.lookupName((Object) "")).append(label).append(ObjectIdCache.decodeString("")).toString());
            }
        }
        // Non-component targets count as not displayable, so after a click they return without the
        // reflective call.
        boolean disp = false;
        if(obj instanceof Component)
            disp = ((Component)obj).isDisplayable();
        // after a click, only close the target if it is still displayable
        if(clicked && !disp)
            return;
        // Reached when nothing was clicked, or when a click left the target still displayable.
        if(clicked)
            Log.logMessage(Internals.lookupName((Object) ""));
        else
            Log.logMessage(ObjectIdCache.decodeString(""));
        try
        {
            Method method;
            // A missing method throws NoSuchMethodException into the catch. There, a Window target
            // is disposed as a fallback.
            if((method = obj.getClass().getMethod(Internals.lookupName((Object) ""), new Class[0])) == null)
                return;
            method.invoke(obj, new Object[0]);
        }
        catch(Exception e)
        {
            Log.logInfo((new StringBuilder()).append(ObjectIdCache.decodeString("")).append(e).toString());
            if(obj instanceof Window)
                try
                {
                    ((Window)obj).dispose();
                }
                catch(Exception ex)
                {
                    Log.logInfo((new StringBuilder()).append(Internals.lookupName((Object) "")).append(ex).toString());
                }
        }
    }

    /**
     * Depth-first search in child order that returns the first button whose text contains label as
     * a case-sensitive substring. For example, label "Save" matches "Save As". Swing buttons are
     * themselves Containers, so a non-matching button's children are searched too.
     */
    private Component findByLabel(Container container, String label)
    {
        Component comp[] = container.getComponents();
        for(int i = 0; i < comp.length; i++)
        {
            Component child;
            if((child = comp[i]) instanceof AbstractButton)
            {
                String text;
                if((text = ((AbstractButton)child).getText()) != null && text.indexOf(label) != -1)
                    return child;
            } else
            if(child instanceof Button)
            {
                String text;
                if((text = ((Button)child).getLabel()) != null && text.indexOf(label) != -1)
                    return child;
            }
            if(child instanceof Container)
            {
                Component result;
                if((result = findByLabel((Container)child, label)) != null)
                    return result;
            }
        }

        return null;
    }

    /**
     * True only when the runtime class name equals the decoded string exactly; subclasses do not
     * match.
     */
    private boolean isPlaceholderComponent(Component component)
    {
        return component != null && ObjectIdCache.decodeString("").equals(component.getClass().getName());
    }

    final IndeedAutomation automation;
}
