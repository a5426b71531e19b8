package com.obmebex.automation;

import java.awt.Window;
import java.util.Comparator;

final class WindowComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        Window a = (Window) o1;
        Window b = (Window) o2;
        int pa = ComponentProbe.access$200(a);
        int pb = ComponentProbe.access$200(b);
        if ( pa != pb) {
            return pb - pa;
        }
        int da = ComponentProbe.access$300(a);
        int db = ComponentProbe.access$300(b);
        if (da != db) {
            return db - da;
        }
        long sa = ((long)a.getWidth()) * a.getHeight();
        long sb = ((long)b.getWidth()) * b.getHeight();
        if (sa != sb) {
            return sa < sb ? -1 : 1;
        }
        return 0;
    }
}
