/*
 * Scrolls one cell of a target component into view and reports success through a shared
 * one-element flag array. The cell bounds come from the locator; if they are not already fully
 * visible, the component scrolls to them, a reflective cell-selection call is tried, and the
 * parent is validated. done[0] becomes true only when a scroll was performed.
 */
package com.obmebex.automation;

import java.awt.Container;
import java.awt.Rectangle;
import java.lang.reflect.Method;

import javax.swing.JComponent;

/**
 * Scrolls a cell of a target component into view.
 */
class ScrollIntoViewTask implements Runnable {
    final ComponentLocator3 locator;
    final int column;
    final int row;
    final Object target;
    /**
     * Owned by the caller, which reads done[0] after the task runs; it is never reset here.
     */
    final boolean[] done;

    ScrollIntoViewTask(ComponentLocator3 locator, int column, int row, Object target, boolean[] done) {
        this.locator = locator;
        this.column = column;
        this.row = row;
        this.target = target;
        this.done = done;
    }

    @Override
    public void run() {
        try {
            Rectangle bounds = null;
            // A negative column gives no bounds and no action; any negative row is passed to the
            // locator as -1.
            if (column >= 0 && row >= 0) {
                bounds = locator.getBoundsAt(target, column, row);
            } else if (column >= 0 && row < 0) {
                bounds = locator.getBoundsAt(target, column, -1);
            }

            if (bounds != null && target instanceof JComponent) {
                JComponent jc = (JComponent) target;
                Rectangle visible = jc.getVisibleRect();
                if (visible == null || !visible.contains(bounds)) {
                    Log.logDebug(IdentityWeakRef.decodeString("") + bounds);
                    jc.scrollRectToVisible(bounds);

                    // best-effort reflective offset adjustment; failures are ignored
                    try {
                        // The enum type is loaded through the target's class loader; the constant
                        // whose name matches is used, else the first, and an empty enum throws and
                        // is ignored.
                        Class enumType = Class.forName(StringDecoder.decode(""),
                                true, target.getClass().getClassLoader());
                        if (enumType != null && enumType.isEnum()) {
                            Object constant = enumType.getEnumConstants()[0];
                            for (Object candidate : enumType.getEnumConstants()) {
                                if (IdentityWeakRef.decodeString("").equals(candidate.toString())) {
                                    constant = candidate;
                                    break;
                                }
                            }
                            Method reflectiveMethod = target.getClass().getMethod(StringDecoder.decode(""),
                                int.class, int.class, enumType);
                            // The column-only case carries a negative row, so it is clamped to 0
                            // for this call.
                            int clampedRow = Math.max(0, row);
                            reflectiveMethod.invoke(target, column, clampedRow, constant);
                        }
                    } catch (Exception e) {
                        // ignored
                    }

                    // Validating the parent lays out the scrolled hierarchy before success is
                    // reported.
                    Container parent = jc.getParent();
                    if (parent != null) {
                        parent.validate();
                    }
                    done[0] = true;
                } else {
                    Log.logDebug(StringDecoder.decode(""));
                }
            }
        } catch (Exception e) {
            // Any failure is only logged, leaving done[0] as it was.
            Log.logDebug(IdentityWeakRef.decodeString("") + e.getMessage());
        }
    }
}
