/*
 * Lower-case property-name constants used by the accessors; ComboBoxAdapter compares them with
 * equalsIgnoreCase, so a name in any letter case matches.
 */
package com.obmebex.automation;

/**
 * Constants for well-known property names used by the automation api.
 */
public interface PropertyNames {
    static final String rowCountKey = "rowcount";
    static final String columnCountKey = "columncount";
    static final String selectionRowKey = "selectionrow";
    static final String selectionColumnKey = "selectioncolumn";
    static final String selectionKey = "selection";
    static final String textKey = "text";
    static final String boundsKey = "bounds";
    static final String countKey = "count";
    static final String itemsKey = "items";
    static final String selectionIndexKey = "selectionindex";
}
