package com.obmebex.automation;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.security.Permission;

public class SecManager extends SecurityManager {
    // Checks are skipped while this is greater than zero.
    static volatile int disableDepth = 1;
    static SecurityManager delegate;

    public SecManager(SecurityManager dg) {
        delegate = dg;
    }

    public boolean isDelegateInCheck() {
        return delegate.getInCheck();
    }

    public void verifySystemClipboardAccess() {
        if (isDisabled()) return;
        delegate.checkSystemClipboardAccess();
    }

    public void verifyAwtEventQueueAccess() {
        if (isDisabled()) return;
        delegate.checkAwtEventQueueAccess();
    }

    public void checkMemberAccessDelegated(Class clazz, int which) {
        if (isDisabled()) return;
        delegate.checkMemberAccess(clazz, which);
    }

    public boolean checkTopLevelWindowAllowed(Object window) {
        if (isDisabled()) return true;
        return delegate.checkTopLevelWindow(window);
    }

    public static synchronized void Disable() {
        disableDepth++;
    }

    boolean isDisabled() {
        return (disableDepth > 0);
    }

    public static synchronized void Enable() {
        if (disableDepth > 0) disableDepth--;
    }

    @Override
    public void checkRead(final FileDescriptor fd) {
        if (isDisabled()) return;
        delegate.checkRead(fd);
    }

    @Override
    public void checkWrite(final String file) {
        if (isDisabled()) return;
        delegate.checkWrite(file);
    }

    @Override
    public void checkPermission(final Permission perm) {
        if (isDisabled()) return;
        delegate.checkPermission(perm);
    }

    @Override
    public void checkPropertiesAccess() {
        if (isDisabled()) return;
        delegate.checkPropertiesAccess();
    }

    @Override
    public ThreadGroup getThreadGroup() {
        return delegate.getThreadGroup();
    }

    @Override
    public void checkAccept(final String host, final int port) {
        if (isDisabled()) return;
        delegate.checkAccept(host, port);
    }

    @Override
    public void checkAccess(final Thread thread) {
        if (isDisabled()) return;
        delegate.checkAccess(thread);
    }

    @Override
    public boolean equals(Object obj) {
        return delegate.equals(obj);
    }

    @Override
    public void checkAccess(final ThreadGroup group) {
        if (isDisabled()) return;
        delegate.checkAccess(group);
    }

    @Override
    public void checkExit(final int status) {
        if (isDisabled()) return;
        delegate.checkExit(status);
    }

    @Override
    public void checkConnect(final String host, final int port, final Object context) {
        if (isDisabled()) return;
        delegate.checkConnect(host, port, context);
    }

    @Override
    public void checkRead(final String file, final Object context) {
        if (isDisabled()) return;
        delegate.checkRead(file, context);
    }

    @Override
    public void checkRead(final String file) {
        if (isDisabled()) return;
        delegate.checkRead(file);
    }

    @Override
    public void checkDelete(final String file) {
        if (isDisabled()) return;
        delegate.checkDelete(file);
    }

    @Override
    public void checkSecurityAccess(final String target) {
        if (isDisabled()) return;
        delegate.checkSecurityAccess(target);
    }

    @Override
    public void checkLink(final String lib) {
        if (isDisabled()) return;
        delegate.checkLink(lib);
    }

    @Override
    public void checkMulticast(final InetAddress maddr, final byte ttl) {
        if (isDisabled()) return;
        delegate.checkMulticast(maddr, ttl);
    }

    @Override
    public void checkMulticast(final InetAddress maddr) {
        if (isDisabled()) return;
        delegate.checkMulticast(maddr);
    }

    @Override
    public void checkExec(final String cmd) {
        if (isDisabled()) return;
        delegate.checkExec(cmd);
    }

    @Override
    public void checkConnect(final String host, final int port) {
        if (isDisabled()) return;
        delegate.checkConnect(host, port);
    }

    @Override
    public void checkPrintJobAccess() { 
        if (isDisabled()) return;
        delegate.checkPrintJobAccess();
    }

    @Override
    public int hashCode() {
        return delegate.hashCode();
    }

    @Override
    public void checkWrite(final FileDescriptor fd) {
        if (isDisabled()) return;
        delegate.checkWrite(fd);
    }

    @Override
    public void checkPackageDefinition(final String pkg) {
        if (isDisabled()) return;
        delegate.checkPackageDefinition(pkg);
    }

    @Override
    public void checkPermission(final Permission perm, final Object context) {
        if (isDisabled()) return;
        delegate.checkPermission(perm, context);
    }

    @Override
    public void checkPropertyAccess(final String key) {
        if (isDisabled()) return;
        delegate.checkPropertyAccess(key);
    }

    @Override
    public void checkCreateClassLoader() {
        if (isDisabled()) return;
        delegate.checkCreateClassLoader();
    }

    @Override
    public void checkListen(final int port) {
        if (isDisabled()) return;
        delegate.checkListen(port);
    }


    @Override
    public void checkSetFactory() {
        if (isDisabled()) return;
        delegate.checkSetFactory();
    }

    @Override
    public Object getSecurityContext() {
        return delegate.getSecurityContext();
    }

    @Override
    public void checkPackageAccess(final String pkg) {
        if (isDisabled()) return;
        delegate.checkPackageAccess(pkg);
    }

}
