/*
 * Holds lowercase string constants that name queried properties: counts of columns, rows and
 * items, bounds, text, items, and selection by row, column or index.
 */
package com.obmebex.automation;

public interface PropertyNames {
	public static final String COLUMN_COUNT = "columncount";
	public static final String SELECTION = "selection";
	public static final String SELECTION_COLUMN = "selectioncolumn";
	public static final String COUNT = "count";
	public static final String BOUNDS = "bounds";
	public static final String TEXT = "text";
	public static final String SELECTION_ROW = "selectionrow";
	public static final String ITEMS = "items";
	public static final String SELECTION_INDEX = "selectionindex";
	public static final String ROW_COUNT = "rowcount";
}
