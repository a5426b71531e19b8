/*
 * Wraps another SecurityManager and forwards each check to it, except while a shared depth counter
 * is above zero; then each void check returns at once and checkTopLevelWindow returns true. The
 * counter starts at 1, so checks are skipped until Enable is called. Each Disable raises it by one
 * and each Enable lowers it by one, never below zero, so nested Disable/Enable pairs must balance
 * before checks resume. The delegate and the counter are static, so every instance shares them.
 * Methods that are not checks always forward, whatever the counter.
 */
package com.obmebex.automation;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.security.Permission;

public class SecManager extends SecurityManager
{
    /**
     * The delegate is stored in a static field, so building a second instance replaces the
     * delegate that every existing instance uses.
     */
    public SecManager(SecurityManager delegate)
    {
        this.delegate = delegate;
    }

    /**
     * Each forwarded call dereferences this field, so it must be set by the constructor before any
     * such call.
     */
    static SecurityManager delegate;
    /**
     * Holds the initial 1 plus outstanding Disable calls minus Enable calls. Being volatile lets
     * isActive, which reads it without the class lock, see updates made under that lock by Enable
     * and Disable.
     */
    static volatile int enableDepth = 1;

    /**
     * Lowers the counter by one, so a single call from the initial state lets checks reach the
     * delegate. At zero it does nothing, so an extra Enable cannot push the counter negative and
     * cancel a later Disable. Example: 1, Enable -> 0, Enable -> 0, Disable -> 1, skipped again.
     */
    synchronized static public void Enable()
    {
        if (enableDepth > 0)
        {
            enableDepth--;
        }
    }

    /**
     * Raises the counter with no upper limit, so each call needs its own matching Enable. Example:
     * at 0, two Disable calls give 2, and after one Enable the value is 1 and checks are still
     * skipped.
     */
    synchronized static public void Disable()
    {
        enableDepth++;
    }

    // While true, all checks are skipped instead of passed to the delegate.
    boolean isActive()
    {
        return enableDepth > 0;
    }

    @Override
    public Object getSecurityContext()
    {
        // Forwarded whatever the counter, so a delegate is needed even while checks are skipped.
        return delegate.getSecurityContext();
    }

    @Override
    public void checkPermission(Permission perm)
    {
        // Each check below follows this pattern: return early while skipped, otherwise let the
        // delegate decide, so any SecurityException comes unchanged from the delegate.
        if (isActive())
            return;
        delegate.checkPermission(perm);
    }

    @Override
    public void checkPermission(Permission perm, Object context)
    {
        if (isActive())
            return;
        delegate.checkPermission(perm, context);
    }

    @Override
    public void checkCreateClassLoader()
    {
        if (isActive())
            return;
        delegate.checkCreateClassLoader();
    }

    @Override
    public void checkAccess(Thread t)
    {
        if (isActive())
            return;
        delegate.checkAccess(t);
    }

    @Override
    public void checkAccess(ThreadGroup g)
    {
        if (isActive())
            return;
        delegate.checkAccess(g);
    }
    @Override
    public void checkExit(int status)
    {
        if (isActive())
            return;
        delegate.checkExit(status);
    }

    @Override
    public void checkExec(String cmd)
    {
        if (isActive())
            return;
        delegate.checkExec(cmd);
    }

    @Override
    public void checkLink(String lib)
    {
        if (isActive())
            return;
        delegate.checkLink(lib);
    }
    @Override
    public void checkRead(FileDescriptor fd)
    {
        if (isActive())
            return;
        delegate.checkRead(fd);
    }

    @Override
    public void checkRead(String file)
    {
        if (isActive())
            return;
        delegate.checkRead(file);
    }

    @Override
    public void checkRead(String file, Object context)
    {
        if (isActive())
            return;
        delegate.checkRead(file, context);
    }

    @Override
    public void checkWrite(FileDescriptor fd)
    {
        if (isActive())
            return;
        delegate.checkWrite(fd);
    }

    @Override
    public void checkWrite(String file)
    {
        if (isActive())
            return;
        delegate.checkWrite(file);
    }

    @Override
    public void checkDelete(String file)
    {
        if (isActive())
            return;
        delegate.checkDelete(file);
    }

    @Override
    public void checkConnect(String host, int port)
    {
        if (isActive())
            return;
        delegate.checkConnect(host, port);
    }

    @Override
    public void checkConnect(String host, int port, Object context)
    {
        if (isActive())
            return;
        delegate.checkConnect(host, port, context);
    }

    @Override
    public void checkListen(int port)
    {
        if (isActive())
            return;
        delegate.checkListen(port);
    }

    @Override
    public void checkAccept(String host, int port)
    {
        if (isActive())
            return;
        delegate.checkAccept(host, port);
    }

    @Override
    public void checkMulticast(InetAddress maddr)
    {
        if (isActive())
            return;
        delegate.checkMulticast(maddr);
    }
    @Override
    public void checkMulticast(InetAddress maddr, byte ttl)
    {
        if (isActive())
            return;
        delegate.checkMulticast(maddr, ttl);
    }

    @Override
    public void checkPropertiesAccess()
    {
        if (isActive())
            return;
        delegate.checkPropertiesAccess();
    }

    @Override
    public void checkPropertyAccess(String key)
    {
        if (isActive())
            return;
        delegate.checkPropertyAccess(key);
    }

    @Override
    public boolean checkTopLevelWindow(Object window)
    {
        // As the only boolean check, it reports permission granted while skipped instead of
        // returning silently.
        if (isActive())
            return true;
        return delegate.checkTopLevelWindow(window);
    }

    @Override
    public void checkPrintJobAccess()
    {
        if (isActive())
            return;
        delegate.checkPrintJobAccess();
    }

    @Override
    public void checkSystemClipboardAccess()
    {
        if (isActive())
            return;
        delegate.checkSystemClipboardAccess();
    }

    @Override
    public void checkAwtEventQueueAccess()
    {
        if (isActive())
            return;
        delegate.checkAwtEventQueueAccess();
    }

    @Override
    public void checkPackageAccess(String pkg)
    {
        if (isActive())
            return;
        delegate.checkPackageAccess(pkg);
    }

    @Override
    public void checkPackageDefinition(String pkg)
    {
        if (isActive())
            return;
        delegate.checkPackageDefinition(pkg);
    }

    @Override
    public void checkSetFactory()
    {
        if (isActive())
            return;
        delegate.checkSetFactory();
    }

    @Override
    public void checkMemberAccess(Class<?> clazz, int which)
    {
        if (isActive())
            return;
        delegate.checkMemberAccess(clazz, which);
    }

    @Override
    public void checkSecurityAccess(String target)
    {
        if (isActive())
            return;
        delegate.checkSecurityAccess(target);
    }

    @Override
    public ThreadGroup getThreadGroup()
    {
        return delegate.getThreadGroup();
    }

    @Override
    public boolean getInCheck()
    {
        return delegate.getInCheck();
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality and hash code come from the delegate, not from this wrapper's identity.
        return delegate.equals(o);
    }

    @Override
    public int hashCode()
    {
        return delegate.hashCode();
    }

}
