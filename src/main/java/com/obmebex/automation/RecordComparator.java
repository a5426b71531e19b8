/*
 * Sorts Records with higher layer first, then higher priority, then smaller area, then higher
 * score; as a raw Comparator it fails with ClassCastException on any other element type.
 */
package com.obmebex.automation;

import java.util.Comparator;

final class RecordComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        Record r1 = (Record) o1;
        Record r2 = (Record) o2;
        if (r1.layer != r2.layer) {
            return r2.layer - r1.layer;
        } else if (r1.priority != r2.priority) {
            return r2.priority - r1.priority;
        } else if (r1.area != r2.area) {
            // -4 >> 2 is -1, which puts the smaller window first.
            return r1.area < r2.area ? -4 >> 2 : 1;
        } else {
            return r2.score - r1.score;
        }
    }
}
