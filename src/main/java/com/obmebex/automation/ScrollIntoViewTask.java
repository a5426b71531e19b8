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
    final int offsetX;
    final int offsetY;
    final Object target;
    final boolean[] done;

    ScrollIntoViewTask(ComponentLocator3 locator, int screenX, int screenY, Object target, boolean[] done) {
        this.locator = locator;
        this.offsetX = screenX;
        this.offsetY = screenY;
        this.target = target;
        this.done = done;
    }

    @Override
    public void run() {
        try {
            Rectangle bounds = null;
            if (offsetX >= 0 && offsetY >= 0) {
                bounds = locator.getBoundsAt(target, offsetX, offsetY);
            } else if (offsetX >= 0 && offsetY < 0) {
                bounds = locator.getBoundsAt(target, offsetX, -1);
            }

            if (bounds != null && target instanceof JComponent) {
                JComponent jc = (JComponent) target;
                Rectangle visible = jc.getVisibleRect();
                if (visible == null || !visible.contains(bounds)) {
                    Log.logDebug(IdentityWeakRef.decodeString("") + bounds);
                    jc.scrollRectToVisible(bounds);

                    // best-effort reflective offset adjustment; failures are ignored
                    try {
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
                            int clampedOffsetY = Math.max(0, offsetY);
                            reflectiveMethod.invoke(target, offsetX, clampedOffsetY, constant);
                        }
                    } catch (Exception e) {
                        // ignored
                    }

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
            Log.logDebug(IdentityWeakRef.decodeString("") + e.getMessage());
        }
    }
}
