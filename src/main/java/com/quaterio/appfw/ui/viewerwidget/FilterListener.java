package com.quaterio.appfw.ui.viewerwidget;

/**
 * The listener interface for receiving {@link FilterListener} events.
 * Called if the content of the filter changes
 */
public interface FilterListener {
    /** Called if the string of the filter view changes. */
    public void filterChanged(String filterContent);
}
