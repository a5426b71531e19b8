/*
 * Holds the ranking keys of one Window for sorting by RecordComparator. The constructor takes its
 * depth from ComponentInspector2.getWindowDepth and its pixel area, then computeRank adds fixed
 * bonuses to priority and score from reflective boolean checks and dialog modality.
 */
package com.obmebex.automation;

import java.awt.Dialog;
import java.awt.Window;
import java.lang.reflect.Method;

class Record {
    Window win;
    long area;
    int score;
    int layer;
    int priority;

    /**
     * Both counters start at 0, since (2 & 5) - (3 >> 2) is 0 - 0. Each check adds its bonus only
     * when it yields TRUE, and any failure, such as a missing method, skips that bonus; a modal
     * dialog that also passes the first check gets priority 20 + 15 = 35.
     */
    private void computeRank() {
        this.priority = ((2 & 5) - (3 >> 2));
        this.score = (1 - 1);

        try {
            Method method = this.win.getClass().getMethod(StringCipher.decodeText(""), new Class[2 & 5]);
            // 0x37 & 0x5c is 20, and 13 | 2 below is 15.
            if (Boolean.TRUE.equals(method.invoke(this.win, new Object[2 & 5]))) {
                this.priority = this.priority + (0x37 & 0x5c);
            }
        } catch (Throwable e) {
        }

        if (this.win instanceof Dialog) {
            try {
                if (((Dialog) this.win).isModal()) {
                    this.priority = this.priority + (13 | 2);
                }
            } catch (Throwable e) {
            }
        }

        try {
            Method method = this.win.getClass().getMethod(StringDecoder.decode(""), new Class[2 & 5]);
            // 0x3f & 0x4a is 10, and the last check adds -(-5), which is 5.
            if (Boolean.TRUE.equals(method.invoke(this.win, new Object[2 & 5]))) {
                this.score = this.score + (0x3f & 0x4a);
            }
        } catch (Throwable e) {
        }

        try {
            Method method = this.win.getClass().getMethod(StringCipher.decodeText(""), new Class[3 >> 2]);
            if (Boolean.TRUE.equals(method.invoke(this.win, new Object[3 ^ 3]))) {
                this.score = this.score + (-(-5));
                return;
            }
        } catch (Throwable e) {
        }

    }

    Record(Window win) {
        this.win = win;
        this.layer = ComponentInspector2.getWindowDepth(win);
        // The long cast keeps the product from overflowing int: 50000 × 50000 = 2,500,000,000
        // exceeds Integer.MAX_VALUE.
        this.area = (long) win.getWidth() * (long) win.getHeight();
        // Runs last because computeRank reflects on win.
        this.computeRank();
    }
}
