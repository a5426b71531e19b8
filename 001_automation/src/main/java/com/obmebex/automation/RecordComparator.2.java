package com.obmebex.automation;

import java.util.Comparator;

/**
 * Sorts records by layer, priority and score (highest first),
 * with ties broken by area (smallest first) before score.
 *
 */
final class RecordComparator implements Comparator
{
    @Override
    public int compare(Object arg0, Object arg1)
    {
        Record one = (Record)arg0;
        Record two = (Record)arg1;
        if (one.layer != two.layer) { return two.layer - one.layer; }
        if (one.priority != two.priority) { return two.priority - one.priority; }
        if (one.area != two.area)
        {
            if (one.area < two.area) {
				return -1;
            } else {
				return 1;
            }
        }
        return two.score - one.score;
    }
}
