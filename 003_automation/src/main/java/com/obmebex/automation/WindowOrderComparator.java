package com.obmebex.automation;

import java.awt.Window;
import java.util.Comparator;

class WindowOrderComparator implements Comparator {
    final ComponentProbe outer;

    WindowOrderComparator(ComponentProbe outer) {
        this.outer = outer;
    }

    public int compareByPriority(Window a, Window b) {
        int da = ComponentProbe.access$300(a);
        int db = ComponentProbe.access$300(b);
        return db - da;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareByPriority((Window) o1, (Window) o2);
    }
}
