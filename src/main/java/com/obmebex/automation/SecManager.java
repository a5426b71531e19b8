package com.obmebex.automation;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.security.Permission;

public class SecManager extends SecurityManager {

    static SecurityManager secMan;
    static volatile int disabledCnt = 1;

    public SecManager(SecurityManager current) {
        secMan = current;
    }

    public synchronized static void Disable() {
        disabledCnt++;
    }

    public synchronized static void Enable() {
        if (disabledCnt > 0)
            disabledCnt--;
    }

    boolean IsBypassed() {
        return disabledCnt > 0;
    }

    @Override
    public void checkAccept(String string, int i) {
        if (IsBypassed())
            return;
        secMan.checkAccept(string, i);
    }

    @Override
    public void checkAccess(Thread thread) {
        if (IsBypassed())
            return;
        secMan.checkAccess(thread);
    }

    @Override
    public void checkAccess(ThreadGroup tg) {
        if (IsBypassed())
            return;
        secMan.checkAccess(tg);
    }

    @Override
    public void checkAwtEventQueueAccess() {
        if (IsBypassed())
            return;
        secMan.checkAwtEventQueueAccess();
    }

    @Override
    public void checkConnect(String string, int i) {
        if (IsBypassed())
            return;
        secMan.checkConnect(string, i);
    }

    @Override
    public void checkConnect(String string, int i, Object o) {
        if (IsBypassed())
            return;
        secMan.checkConnect(string, i, o);
    }

    @Override
    public void checkCreateClassLoader() {
        if (IsBypassed())
            return;
        secMan.checkCreateClassLoader();
    }

    @Override
    public void checkDelete(String string) {
        if (IsBypassed())
            return;
        secMan.checkDelete(string);
    }

    @Override
    public void checkExec(String string) {
        if (IsBypassed())
            return;
        secMan.checkExec(string);
    }

    @Override
    public void checkExit(int i) {
        if (IsBypassed())
            return;
        secMan.checkExit(i);
    }

    @Override
    public void checkLink(String string) {
        if (IsBypassed())
            return;
        secMan.checkLink(string);
    }

    @Override
    public void checkListen(int i) {
        if (IsBypassed())
            return;
        secMan.checkListen(i);
    }

    @Override
    public void checkMemberAccess(Class<?> type, int i) {
        if (IsBypassed())
            return;
        secMan.checkMemberAccess(type, i);
    }

    @Override
    public void checkMulticast(InetAddress ia) {
        if (IsBypassed())
            return;
        secMan.checkMulticast(ia);
    }

    @Override
    public void checkPackageAccess(String string) {
        if (IsBypassed())
            return;
        secMan.checkPackageAccess(string);
    }

    @Override
    public void checkPackageDefinition(String string) {
        if (IsBypassed())
            return;
        secMan.checkPackageDefinition(string);
    }

    @Override
    public void checkPermission(Permission prmsn) {
        if (IsBypassed())
            return;
        secMan.checkPermission(prmsn);
    }

    @Override
    public void checkPermission(Permission prmsn, Object o) {
        if (IsBypassed())
            return;
        secMan.checkPermission(prmsn, o);
    }

    @Override
    public void checkPrintJobAccess() {
        if (IsBypassed())
            return;
        secMan.checkPrintJobAccess();
    }

    @Override
    public void checkPropertiesAccess() {
        if (IsBypassed())
            return;
        secMan.checkPropertiesAccess();
    }

    @Override
    public void checkPropertyAccess(String string) {
        if (IsBypassed())
            return;
        secMan.checkPropertyAccess(string);
    }

    @Override
    public void checkRead(FileDescriptor fd) {
        if (IsBypassed())
            return;
        secMan.checkRead(fd);
    }

    @Override
    public void checkRead(String string) {
        if (IsBypassed())
            return;
        secMan.checkRead(string);
    }

    @Override
    public void checkRead(String string, Object o) {
        if (IsBypassed())
            return;
        secMan.checkRead(string, o);
    }

    @Override
    public void checkSecurityAccess(String string) {
        if (IsBypassed())
            return;
        secMan.checkSecurityAccess(string);
    }

    @Override
    public void checkSetFactory() {
        if (IsBypassed())
            return;
        secMan.checkSetFactory();
    }

    @Override
    public void checkSystemClipboardAccess() {
        if (IsBypassed())
            return;
        secMan.checkSystemClipboardAccess();
    }

    @Override
    public boolean checkTopLevelWindow(Object o) {
        if (IsBypassed())
            return true;
        return secMan.checkTopLevelWindow(o);
    }

    @Override
    public void checkWrite(FileDescriptor fd) {
        if (IsBypassed())
            return;
        secMan.checkWrite(fd);
    }

    @Override
    public void checkWrite(String string) {
        if (IsBypassed())
            return;

        secMan.checkWrite(string);
    }

    @Override
    public void checkMulticast(InetAddress ia, byte b) {
        if (IsBypassed())
            return;
        secMan.checkMulticast(ia, b);
    }

    @Override
    public boolean equals(Object o) {
        return secMan.equals(o);
    }

    @Override
    public boolean getInCheck() {
        return secMan.getInCheck();
    }

    @Override
    public Object getSecurityContext() {
        return secMan.getSecurityContext();
    }

    @Override
    public ThreadGroup getThreadGroup() {
        return secMan.getThreadGroup();
    }

    @Override
    public int hashCode() {
        return secMan.hashCode();
    }

    @Override
    public String toString() {
        return secMan.toString();
    }
}
