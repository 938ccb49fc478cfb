package com.quaterio.appfw.ui.viewerwidget;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

/**
 * TableViewerWidget with checkboxes.
 */
public class CheckboxTableViewerWidget extends TableViewerWidget {

    /**
     * Initializes a new widget based on a new table with default style.
     *
     * @param parent composite parent
     * @param style viewer style
     * @param id the widget id
     */
    public CheckboxTableViewerWidget(Composite parent, int style, String id) {
        // Uses a fixed default table style instead of one from the caller, without SWT.VIRTUAL,
        // which loses the checked state on refresh.
        super(parent, style, SWT.MULTI | SWT.CHECK | SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION, id);
    }

    /**
     * Initializes a new widget based on a new table with explicit style.
     *
     * @param parent composite parent
     * @param style viewer style
     * @param tableStyle table style
     * @param id the widget id
     */
    public CheckboxTableViewerWidget(Composite parent, int style, int tableStyle, String id) {
        super(parent, style, tableStyle, id);
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.quaterio.appfw.ui.viewerwidget.TableViewerWidget#createViewer(org.eclipse.swt.widgets.Composite, int)
     */
    @Override
    protected StructuredViewer createViewer(Composite parent, int viewerStyle) {
        Table table = new Table(parent, viewerStyle);
        // Header and grid lines are always shown on this table.
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        CheckboxTableViewer tableViewer = new CheckboxTableViewer(table);
        // The widget's filter is attached at creation, so filtering applies from the first input.
        tableViewer.addFilter(getFilter());
        return tableViewer;
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.quaterio.appfw.ui.viewerwidget.TableViewerWidget#getTableViewer()
     */
    @Override
    public CheckboxTableViewer getTableViewer() {
        // The cast holds because createViewer here builds a CheckboxTableViewer.
        return (CheckboxTableViewer) getViewer();
    }

}
