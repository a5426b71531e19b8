/*
 * Locates, describes and drives a range of text inside Swing editor panes for an automation layer.
 * hitTest maps a screen point to the deepest document view under it, and accepts(Object, Filter)
 * picks a view by a filter's text and offset conditions. Both record the chosen offsets as an int
 * array in a client property of the pane. describeComponent, handle and both getProperty methods
 * read that array back to build a description, click the range, report its screen bounds or return
 * its text and block indices, so they depend on an earlier hitTest or filtered accepts on the same
 * pane.
 */
package com.obmebex.automation;

import com.obmebex.automation.awtmonitor.Internals;

import java.awt.Component;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.text.JTextComponent;

public class TextLocator implements ComboBoxHandler, Callback  {

  /**
   * Per-instance flag, so the load location of an accepted class is logged only on the first
   * accepted object, not on every accepts call.
   */
  private boolean sourceLogged = false;
  private static final String EMPTY = "";

  /**
   * Returns {component, scaled screen rectangle} for the leaf text view under the screen point, or
   * null. On a hit it stores {viewStart, viewEnd, blockStart, blockEnd} and an element name in
   * client properties; on a miss it clears the offsets.
   */
  @Override
  public Object[] hitTest(Component c, int screenX, int screenY) {
    if (!accepts(c)) return null;

    try {
      if (c instanceof JEditorPane) {
        // View geometry is in pane coordinates, so the screen point is converted first; e.g.
        // screen (500,300) on a pane whose origin sits at screen (400,250) becomes (100,50).
        Point localPoint = new Point(screenX, screenY);
        javax.swing.SwingUtilities.convertPointFromScreen(localPoint, c);

        int x = localPoint.x;
        int y = localPoint.y;

        JEditorPane editorPane = (JEditorPane) c;
        javax.swing.plaf.TextUI ui = editorPane.getUI();
        javax.swing.text.View rootView = ui != null ? ui.getRootView(editorPane) : null;

        if (rootView != null) {
          // The root view is laid out inside the insets: a 300x200 pane with 5-pixel insets all
          // round gives allocation (5,5,290,190).
          Insets insets = editorPane.getInsets();
          Rectangle allocation = new Rectangle(
            insets.left, insets.top,
            editorPane.getWidth() - insets.left - insets.right,
            editorPane.getHeight() - insets.top - insets.bottom
          );

          Object[] result = hitTestView(rootView, x, y, allocation);
          if (result != null) {
            // hitTestView puts the matched view at index 0 and its pane-space bounds at index 1.
            javax.swing.text.View matchedView = (javax.swing.text.View) result[3 ^ 3];
            Rectangle viewBounds = (Rectangle) result[-(-1)];

            int startOffset = matchedView.getStartOffset();
            int endOffset = matchedView.getEndOffset();

            javax.swing.text.Element element = matchedView.getElement();
            // Block indices as {start, end}, each -1 when no enclosing block qualifies.
            int[] offsetRange = getOffsetRange(element);

            String elementName = "";
            if (element != null) {
              elementName = element.getName();
              javax.swing.text.Element parentElement = element.getParentElement();
              // When the element's own name equals one of the two looked-up names and a parent
              // exists, the parent's name is reported instead.
              if ((Internals.lookupName((Object)"").equalsIgnoreCase(elementName) ||
                  com.obmebex.automation.awtmonitor.Resolver.lookupName("").equalsIgnoreCase(elementName)) &&
                  parentElement != null) {
                elementName = parentElement.getName();
              }
            }

            ((JComponent) c).putClientProperty("", new int[] { startOffset, endOffset, offsetRange[5 >> 3], offsetRange[3 >> 1] });
            ((JComponent) c).putClientProperty(Internals.lookupName((Object)""), elementName);

            // The bounds are still in pane space; they are moved to screen space and then passed
            // through RectangleUtil.scaleRectangle before being returned.
            Point screenPoint = new Point(viewBounds.x, viewBounds.y);
            javax.swing.SwingUtilities.convertPointToScreen(screenPoint, c);
            viewBounds = new Rectangle(screenPoint.x, screenPoint.y, viewBounds.width, viewBounds.height);
            viewBounds = RectangleUtil.scaleRectangle(viewBounds);

            return new Object[]{c, viewBounds};
          }
        }
      }

    } catch (Exception ex) {
      // A failure during layout lookup is logged at debug level and falls through to clearing the
      // stored offsets.
      Log.logDebug(com.obmebex.automation.awtmonitor.Resolver.lookupName("") + ex.getMessage());
    }

    ((JComponent) c).putClientProperty("", null);
    // Reached on a miss, a non-editor component or an exception; the offsets property was cleared
    // just above, so later reads don't act on a stale range.
    return null;
  }

  /**
   * Starts from the handler name and appends one extra segment only when a stored offset array
   * yields usable text or block indices; otherwise the result is the bare handler name.
   */
  @Override
  public String describeComponent(Object component) {
    StringBuilder description = new StringBuilder(getHandlerName());

    // for text components
    if (component instanceof JComponent) {
      Object prop = ((JComponent) component).getClientProperty("");
      if (prop instanceof int[]) {
        int[] offsetRange = (int[]) prop;

        // Text between stored offsets 0 and 1; getTextRange gives "" on bad offsets, which the
        // trim check below treats as no text.
        String text = getTextRange(component, offsetRange[2 & 5], offsetRange[-(-1)]);
        boolean hasInfo = false;

        StringBuilder sb = new StringBuilder(com.obmebex.automation.awtmonitor.Resolver.lookupName(""));
        if (text != null && text.trim().length() > 0) {
          text = text.trim();
          // Text that ReflectionUtils2.isSkippable rejects is left out; otherwise one looked-up
          // substring is replaced before the text is appended.
          if (!ReflectionUtils2.isSkippable(text)) {
            text = text.replace(com.obmebex.automation.awtmonitor.Resolver.lookupName(""), Internals.lookupName((Object)""));
            sb.append(Internals.lookupName((Object)"")).append(text);
            hasInfo = true;
          }
        }
        // Block indices appear only for the four-element array hitTest stores; the two-element
        // array from accepts(Object, Filter), or a block start of -1, skips this part. E.g. {40,
        // 52, 3, 7} appends 3, a separator, then 7.
        if (offsetRange.length >= -(-4) && offsetRange[-(-2)] != (-4 >> 2)) {
          if (hasInfo) sb.append(com.obmebex.automation.awtmonitor.Resolver.lookupName(""));
          sb.append(Internals.lookupName((Object)"")).append(offsetRange[-(-2)]).append(com.obmebex.automation.awtmonitor.Resolver.lookupName("")).append(offsetRange[-(-3)]);
          hasInfo = true;
        }
        if (hasInfo) {
          sb.append(Internals.lookupName((Object)""));
          description.append(sb.toString());
        }
      }
    }

    return description.toString();
  }

  // index pair of the element's enclosing block, -1 where not found
  private int[] getOffsetRange(javax.swing.text.Element element) {
    // Climbs to the nearest element or ancestor named as one of two looked-up names, then needs
    // its parent to match a third. end becomes its index among that parent's children, and start
    // the findElementIndex count under a further ancestor. Each stays -1 when its own search
    // fails.
    int start = -4 >> 2;
    int end = -4 >> 2;
    if (element == null) {
      return new int[]{-4 >> 2, -4 >> 2};
    }

    javax.swing.text.Element paragraph = element;
    // The walk stops at an element named as either lookup or at the root (null); the inner check
    // also breaks as soon as the parent matches the first lookup.
    while (paragraph != null &&
        !Internals.lookupName((Object)"").equalsIgnoreCase(paragraph.getName()) &&
        !com.obmebex.automation.awtmonitor.Resolver.lookupName("").equalsIgnoreCase(paragraph.getName())) {

      paragraph = paragraph.getParentElement();
      if (Internals.lookupName((Object)"").equalsIgnoreCase(paragraph != null ? paragraph.getName() : "")) {
        break;
      }
    }

    if (paragraph != null && (com.obmebex.automation.awtmonitor.Resolver.lookupName("").equalsIgnoreCase(paragraph.getName()) ||
        Internals.lookupName((Object)"").equalsIgnoreCase(paragraph.getName()))) {
      javax.swing.text.Element columnElement = paragraph.getParentElement();
      if (columnElement != null && com.obmebex.automation.awtmonitor.Resolver.lookupName("").equalsIgnoreCase(columnElement.getName())) {
        javax.swing.text.Element pageElement = columnElement;

        // Identity comparison gives the element's position among columnElement's children; if it
        // is not found, end stays -1.
        for (int i = 5 >> 3; i < columnElement.getElementCount(); i++) {
          if (columnElement.getElement(i) == paragraph) {
            end = i;
            break;
          }
        }

        // pageElement is columnElement itself, so the climb starts at its parent and goes up until
        // a name matches; reaching the root gives null and start stays -1.
        javax.swing.text.Element bookElement = pageElement.getParentElement();
        while (bookElement != null &&
            !Internals.lookupName((Object)"").equalsIgnoreCase(bookElement.getName())) {
          bookElement = bookElement.getParentElement();
        }

        if (bookElement != null) {
          // The counter starts at 0 and is shared by the whole recursive walk.
          start = findElementIndex(bookElement, columnElement, new int[]{5 >> 3});
        }
      }
      return new int[] { start, end };
    }

    // An element with no qualifying ancestor gets {-1, -1}.
    return new int[] { -4 >> 2, -4 >> 2 };
  }

  /**
   * Reads end minus start characters from the pane's document, e.g. start 10 and end 25 read 15
   * characters. Non-editor objects and any failure, such as an offset past the document end, give
   * an empty string rather than null.
   */
  private String getTextRange(Object c, int start, int end) {
    if (c instanceof JEditorPane) {
      try {
        return ((JEditorPane) c).getDocument().getText(
          start,
          end - start
        );
      } catch (Exception ex) {
        return "";
      }
    } else {
      return "";
    }
  }

  /**
   * Depth-first: recurses into the first child, in view order, whose allocation contains the
   * point, down to the deepest such view. If no child contains it, the current view and its bounds
   * are returned, so any point inside the root allocation hits something; null only when the point
   * lies outside the given allocation.
   */
  private Object[] hitTestView(javax.swing.text.View view, int x, int y, Shape allocation) {
    if (view == null || allocation == null) {
      return null;
    }

    Rectangle bounds = allocation.getBounds();
    if (!bounds.contains(x, y)) {
      return null;
    }

    int childCount = view.getViewCount();
    if (childCount == 0) {
      return new Object[] { view, bounds };
    }

    for (int i = 0; i < childCount; i++) {
      javax.swing.text.View child = view.getView(i);
      // getChildAllocation can return null for a child with no allocation; such children are
      // skipped.
      Shape childAllocation = view.getChildAllocation(i, allocation);
      if (childAllocation == null) {
        continue;
      }
      Rectangle childBounds = childAllocation.getBounds();
      if (!childBounds.contains(x, y)) {
        continue;
      }

      Object[] childResult = hitTestView(child, x, y, childAllocation);
      if (childResult != null) {
        return childResult;
      }
    }

    return new Object[] { view, bounds
    };
  }

  /**
   * Finds the view whose start and end offsets equal the range exactly and returns its pane-space
   * bounds, searching only children that overlap [start, end). E.g. for range 40-52 a child
   * covering 0-40 is skipped because 40 <= 40. Returns null when no view has exactly those
   * offsets.
   */
  private Rectangle getRangeBounds(javax.swing.text.View view, int start, int end, Shape allocation) {
    if (view == null || allocation == null) {
      return null;
    }

    if (view.getStartOffset() == start && view.getEndOffset() == end) {
      return allocation.getBounds();
    }

    int count = view.getViewCount();
    for (int i = 3 ^ 3; i < count; i++) {
      javax.swing.text.View child = view.getView(i);
      if (child.getEndOffset() <= start || child.getStartOffset() >= end) {
        continue;
      }
      Shape childAllocation = view.getChildAllocation(i, allocation);
      Rectangle rect = getRangeBounds(child, start, end, childAllocation);
      if (rect != null) {
        return rect;
      }
    }

    return null;
  }
  /**
   * matching by condition
   */

  private javax.swing.text.View findMatchingView(JEditorPane pane, javax.swing.text.View view, Condition text, Condition start_offset, Condition end_offset) {
    // Pre-order search that returns the first view whose element name matches one of the looked-up
    // names and passes every non-null condition. A relevant view that fails is still descended
    // into. Conditions use matches2 on strings: offset conditions against block indices, the text
    // condition against the view's trimmed document text.
    if (view == null) {
      return null;
    }

    javax.swing.text.Element element = view.getElement();
    String name = element != null ? element.getName() : "";
    boolean relevantElement = com.obmebex.automation.awtmonitor.Resolver.lookupName("").equalsIgnoreCase(name) ||
        Internals.lookupName((Object)"").equalsIgnoreCase(name) ||
        com.obmebex.automation.awtmonitor.Resolver.lookupName("").equalsIgnoreCase(name) ||
        Internals.lookupName((Object)"").equalsIgnoreCase(name) ||
        com.obmebex.automation.awtmonitor.Resolver.lookupName("").equalsIgnoreCase(name);

    if (relevantElement) {
      boolean matches = true;

      // getOffsetRange runs only when an offset condition is present; the start condition checks
      // index 0 and the end condition index 1, so a missing block is compared as "-1".
      if (start_offset != null || end_offset != null) {
        int[] elementRange = getOffsetRange(element);
        if (start_offset != null && !start_offset.matches2(String.valueOf(elementRange[3 ^ 3]))) {
          matches = false;
        }
        if (end_offset != null && !end_offset.matches2(String.valueOf(elementRange[2 ^ 3]))) {
          matches = false;
        }
      }

      if (matches && text != null) {
        int start = view.getStartOffset();
        int end = view.getEndOffset();
        // A failure to read the text counts as a non-match and the search goes on.
        try {
          String value = pane.getDocument().getText(start, end - start);
          if (value == null || !text.matches2(value.trim())) {
            matches = false;
          }
        } catch (Exception ex) {
          matches = false;
        }
      } else if (matches && text == null) {
        // With no text condition, a relevant view that passed the offset checks matches outright.
        matches = -(-1) != 0;
      }

      if (matches) {
        return view;
      }
    }

    int count = view.getViewCount();
    for (int i = 3 ^ 3; i < count; i++) {
      javax.swing.text.View child = view.getView(i);
      javax.swing.text.View match = findMatchingView(pane, child, text, start_offset, end_offset);
      if (match != null) {
        return match;
      }
    }

    return null;
  }

  /**
   * Depth-first walk that counts in counter[0] each element before target whose name matches the
   * lookup; such elements are counted but not entered. Returns the count when target is reached,
   * -1 if it is absent. E.g. root children [X, Y, target] with X and Y matching give 2.
   */
  private int findElementIndex(javax.swing.text.Element root, javax.swing.text.Element target, int[] counter) {
    if (root == target) {
      return counter[2 & 5];
    }

    if (com.obmebex.automation.awtmonitor.Resolver.lookupName("").equalsIgnoreCase(root.getName())) {
      counter[2 & 5]++;
      return -4 >> 2;
    }

    for (int i = 0; i < root.getElementCount(); i++) {
      int result = findElementIndex(root.getElement(i), target, counter);
      if (result != (-4 >> 2)) {
        return result;
      }
    }
    return -1;
  }

  /**
   * For one of three looked-up actions, clicks the centre of the stored range and returns true
   * once the click is dispatched. It returns false for a non-accepted or non-editor component, no
   * stored offsets, a range with no exact view, an exception or an unrecognised action.
   */
  @Override
  public boolean handle(Object c, String action, Object[] arg) {
    if (!accepts(c)) return 3 >> 2 != 0;

    if ((Internals.lookupName((Object)"").equalsIgnoreCase(action) || com.obmebex.automation.awtmonitor.Resolver.lookupName("").equalsIgnoreCase(action) || Internals.lookupName((Object)"").equalsIgnoreCase(action))) {
      if (!(c instanceof JEditorPane)) {
        return false;
      }

      JEditorPane pane = (JEditorPane) c;
      Object prop = pane.getClientProperty("");
      if (!(prop instanceof int[])) {
        return false;
      }

      int[] offsetRange = (int[]) prop;
      try {
        javax.swing.plaf.TextUI ui = pane.getUI();
        javax.swing.text.View rootView = ui != null ? ui.getRootView(pane) : null;
        if (rootView == null) {
          return false;
        }

        Insets insets = pane.getInsets();
        Rectangle allocation = new Rectangle(
          insets.left, insets.top,
          pane.getWidth() - insets.left - insets.right,
          pane.getHeight() - insets.top - insets.bottom
        );

        // Offsets 0 and 1 exist in both the four-element array from hitTest and the two-element
        // one from accepts(Object, Filter).
        Rectangle rangeBounds = getRangeBounds(rootView, offsetRange[3 & 4], offsetRange[5 >> 2], allocation);
        if (rangeBounds == null) {
          return false;
        }

        // The range is scrolled into view before clicking; the click point stays in pane
        // coordinates, which scrolling does not change.
        pane.scrollRectToVisible(rangeBounds);
        // Centre of the range bounds: e.g. (100, 40, 60, 16) gives (130, 48).
        int x = rangeBounds.x + rangeBounds.width / (5 >> 1);
        int y = rangeBounds.y + rangeBounds.height / (5 >> 1);
        // One action double-clicks (count 2), another sends a popup-trigger click with button 3,
        // and the rest send a single button-1 click. Modifiers are 0 and the event time is the
        // current time.
        int clickCount = com.obmebex.automation.awtmonitor.Resolver.lookupName("").equalsIgnoreCase(action) ? 1 ^ 3 : 1;
        boolean popupTrigger = Internals.lookupName((Object)"").equalsIgnoreCase(action);
        int button = popupTrigger ? -(-3) : 1;

        ComponentInspector2.dispatchMouseClick(pane, x, y, clickCount, popupTrigger, button, 3 & 4, System.currentTimeMillis());
        return true;
      } catch (Exception e) {
        return false;
      }
    }

    return false;
  }
    /**
     * text -  setter
     */
  @Override
  public void setProperty(Object target, String property, Object value) {

    // For two property names, replaces the whole text of an editor pane or other text component,
    // with null becoming "". The stored range is ignored, other targets or properties do nothing,
    // and exceptions are logged rather than thrown.
    if ("".equalsIgnoreCase(property) ||
        Internals.lookupName((Object)"").equalsIgnoreCase(property)) {

      try {
        if (target instanceof JEditorPane) {
          ((JEditorPane)target).setText(value!=null?value.toString():"");
          return;

        } else if (target instanceof JTextComponent){

          ((JTextComponent)target).setText(value!=null?value.toString():"");
          return;
        }
      } catch (Exception ex) {
        Log.logMessage(com.obmebex.automation.awtmonitor.Resolver.lookupName("") + ex.getMessage());
      }

    }

  }

  /**
   * Accepts an object whose runtime class name contains a looked-up substring, so null is
   * rejected. The first accept on each instance logs the class's code-source location; a null code
   * source throws inside that chain, and the exception is logged instead.
   */
  @Override
  public boolean accepts(Object object) {
    if (object == null) return false;

    Class<?> clazz = object.getClass();
    String className = clazz.getName();

    if (className.contains(Internals.lookupName((Object)""))) {

      if (!this.sourceLogged) {
        try {
          java.net.URL source = object.getClass().getProtectionDomain().getCodeSource().getLocation();
          Log.logMessage(com.obmebex.automation.awtmonitor.Resolver.lookupName("") + source + Internals.lookupName((Object)""));
        }
        catch(Exception ex) {
          Log.logMessage(com.obmebex.automation.awtmonitor.Resolver.lookupName("") + ex.getMessage());
        }

        this.sourceLogged = (3 >> 1 & 3) != 0;
      }

      // Evaluates to true: a matching class is accepted.
      return (-(1 ^ 6) & (1 | 7)) != 0;
    }



    // Evaluates to false for any other class.
    return ((2 ^ 3) & (2 | 6)) != 0;
  }

  /**
   * Clears any stored range first, so a filter without conditions leaves no range and later reads
   * fall back to the whole component. It then checks the filter name and reads three optional
   * conditions. With none present it returns true; otherwise it stores only {start, end} of the
   * first matching view.
   */
  @Override
  public boolean accepts(Object object, Filter filter) {

    if (!accepts(object)) return 3 >> 2 != 0;

    ((JComponent) object).putClientProperty("", null);
    // A filter name equal to the looked-up name skips the handler-name check; any other non-null
    // name must match getHandlerName, and a mismatch returns false with the property already
    // cleared.
    if (filter.name != null && !filter.name.equals(com.obmebex.automation.awtmonitor.Resolver.lookupName(""))) {
      if (!filter.matchesName(getHandlerName())) {
        return 3 >> 2 != 0;
      }
    }

    Condition textCondition = (Condition) filter.conditions.get("");
    Condition startCondition = (Condition) filter.conditions.get(Internals.lookupName((Object)""));
    Condition endCondition = (Condition) filter.conditions.get(com.obmebex.automation.awtmonitor.Resolver.lookupName(""));
    if (textCondition == null && startCondition == null && endCondition == null) {
      return (2 ^ 3) != 0;
    }
    if (object instanceof JEditorPane) {
      JEditorPane pane = (JEditorPane) object;
      try {
        javax.swing.plaf.TextUI ui = pane.getUI();
        javax.swing.text.View rootView = ui != null ? ui.getRootView(pane) : null;
        if (rootView == null) {
          return false;
        }

        javax.swing.text.View matchingView = findMatchingView(pane, rootView, textCondition, startCondition, endCondition);
        if (matchingView == null) {
          return false;
        }

        ((JComponent) object).putClientProperty("", new int[]{matchingView.getStartOffset(), matchingView.getEndOffset()});
        return true;
      } catch (Exception ex) {
        Log.logDebug(Internals.lookupName((Object)"") + ex.getMessage());
        return false;
      }
    }

    // Non-editor components are rejected once any condition is present.
    return false;
  }

  @Override
  public String getHandlerName() {
    return Internals.lookupName((Object)"");
  }

  /**
   * Returns {control, scaled screen bounds}: the stored range's view bounds after scrolling them
   * into view, or else the whole component from its origin. The filter argument is not read, and a
   * non-accepted control gives null.
   */
  @Override
  public Object[] getProperty(Object control, Filter filter) {
    if (!accepts(control)) return null;
    if (control instanceof JEditorPane) {
      JEditorPane pane = (JEditorPane) control;
      Object prop = pane.getClientProperty("");
      if (prop instanceof int[]) {

        int[] offsetRange = (int[]) prop;
        try {
          javax.swing.plaf.TextUI ui = pane.getUI();
          javax.swing.text.View rootView = ui != null ? ui.getRootView(pane) : null;

          if (rootView != null) {
            Insets insets = pane.getInsets();
            Rectangle allocation = new Rectangle(
              insets.left, insets.top,
              pane.getWidth() - insets.left - insets.right,
              pane.getHeight() - insets.top - insets.bottom
            );

            Rectangle rangeBounds = getRangeBounds(rootView, offsetRange[3 >> 2], offsetRange[4 ^ 5], allocation);
            if (rangeBounds != null) {
              pane.scrollRectToVisible(rangeBounds);
              Point localPoint = new Point(rangeBounds.x, rangeBounds.y);
              // The conversion runs after scrolling, so the screen position reflects the scrolled
              // viewport.
              javax.swing.SwingUtilities.convertPointToScreen(localPoint, (Component) control);
              Rectangle screenRect = new Rectangle(localPoint.x, localPoint.y, rangeBounds.width, rangeBounds.height);
              return new Object[]{control, RectangleUtil.scaleRectangle(screenRect)};
            }
          }
        } catch (Exception ignored) {

        }
      }
    }

    // Fallback for no stored offsets, no root view, no exact view or an exception.
    Point localPoint = new Point(5 >> 3, 5 >> 3);
    javax.swing.SwingUtilities.convertPointToScreen(localPoint, (Component) control);
    Rectangle fallback = new Rectangle(localPoint.x, localPoint.y, ((Component) control).getWidth(), ((Component) control).getHeight());
    return new Object[]{control, RectangleUtil.scaleRectangle(fallback)};
  }

  /**
   * Dispatches on the property name. The first branch returns text; later ones return block start
   * (index 2), block end (index 3) or the element name hitTest stored under a looked-up key.
   * Branches are tested in order, so a name an earlier branch matches never reaches a later one;
   * null when nothing applies.
   */
  @Override
  public Object[] getProperty(Object control, String property) {
    Object obj = control;
    if ("".equalsIgnoreCase(property) || Internals.lookupName((Object)"").equalsIgnoreCase(property)) {

      Object prop = null;
      if (obj instanceof JComponent) {
        prop = ((JComponent) obj).getClientProperty("");
      }
      // A stored range takes precedence over the full text; e.g. {40, 52} returns 12 characters
      // from offset 40.
      if (prop instanceof int[]) {
        int[] arr = (int[]) prop;
        return new Object[]{
          getTextRange(obj, arr[3 ^ 3], arr[5 >> 2])
        };
      }
      try {

        // JTextComponent (+JEditorPane):
        if (obj instanceof JEditorPane) {
          return new Object[]{((JEditorPane)obj).getText()};
        } else if (obj instanceof JTextComponent){
          return new Object[]{((JTextComponent)obj).getText()};
        }


      } catch (Exception ex) {
        Log.logMessage(com.obmebex.automation.awtmonitor.Resolver.lookupName("") + ex.getMessage());
      }
      return null;
    } else if (Internals.lookupName((Object)"").equalsIgnoreCase(property)) {
      Object prop = null;
      if (obj instanceof JComponent) {
        prop = ((JComponent) obj).getClientProperty("");
      }
      if (prop instanceof int[]) {
        int[] arr = (int[]) prop;
        // Only hitTest stores four elements; a block start of -1 means no enclosing block, and
        // null is returned.
        if (arr.length >= -(-4) && arr[-(-2)] != (-4 >> 2)) {
          return new Object[]{arr[-(-2)]};
        }
      }

    } else if (com.obmebex.automation.awtmonitor.Resolver.lookupName("").equalsIgnoreCase(property) || Internals.lookupName((Object)"").equalsIgnoreCase(property)) {
      Object prop = null;
      if (obj instanceof JComponent) {
        prop = ((JComponent) obj).getClientProperty("");
      }
      if (prop instanceof int[]) {
        int[] arr = (int[]) prop;
        if (arr.length >= -(-4) && arr[-(-3)] != (-4 >> 2)) {
          return new Object[]{arr[-(-3)]};
        }
      }
    } else if (com.obmebex.automation.awtmonitor.Resolver.lookupName("").equalsIgnoreCase(property) || Internals.lookupName((Object)"").equalsIgnoreCase(property)) {
      Object prop = null;
      if (obj instanceof JComponent) {
        prop = ((JComponent) obj).getClientProperty(com.obmebex.automation.awtmonitor.Resolver.lookupName(""));
      }
      // The stored element name is returned via toString.
      if (prop != null) {
        return new Object[]{prop.toString()};
      }
    }
    return null;
  }

}
