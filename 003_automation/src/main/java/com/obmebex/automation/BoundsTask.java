/*
 * Runnable that asks a ComponentProperties for a component's bounds, using the text held by a
 * TextMatcher, and writes the result into a caller-supplied array.
 */
package com.obmebex.automation;

import java.awt.Rectangle;

class BoundsTask
  implements Runnable
{
  final Rectangle[] bounds;
  final Object component;
  final TextMatcher info;
  final ComponentProperties layout;
  
  BoundsTask(ComponentProperties layout, Rectangle[] bounds, Object component, TextMatcher info)
  {
    this.layout = layout;
    this.bounds = bounds;
    this.component = component;
    this.info = info;
  }
  
  @Override
  public void run()
  {
    // 2 & 5 is 0, so the bounds go into the first slot. The array must have at least one element.
    this.bounds[(2 & 5)] = this.layout.findBounds(this.component, this.info.text);
  }
}
