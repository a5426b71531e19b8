/*
 * Defines lowercase string keys for component properties such as bounds, counts, items, selections
 * and text. As interface constants they are implicitly public, static and final, so implementers
 * share them.
 */
package com.obmebex.automation;

public abstract interface AccessibleKeys
{
  public static final String bounds = "bounds";
  public static final String columnCount = "columncount";
  public static final String count = "count";
  public static final String items = "items";
  public static final String rowCount = "rowcount";
  public static final String selection = "selection";
  public static final String selectionColumn = "selectioncolumn";
  public static final String selectionIndex = "selectionindex";
  public static final String selectionRow = "selectionrow";
  public static final String text = "text";
}
