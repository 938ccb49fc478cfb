package com.quaterio.appfw.ui.viewerwidget;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

/**
 * TreeViewerWidget with checkboxes.
 */
public class CheckboxTreeViewerWidget extends TreeViewerWidget {

    /**
     * Initializes a CheckboxTreeViewerWidget with default style.
     * 
     * @param parent composite parent
     * @param style viewer style
     * @param id the widget id
     */
    public CheckboxTreeViewerWidget(Composite parent, int style, String id) {
        // Uses a fixed default tree style instead of one from the caller.
        super(parent, style, SWT.VIRTUAL | SWT.MULTI | SWT.CHECK | SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION, id);
    }

    /**
     * Initializes a CheckboxTreeViewerWidget with explicit style.
     * 
     * @param parent composite parent
     * @param style viewer style
     * @param treeStyle tree style
     * @param id the widget id
     */
    public CheckboxTreeViewerWidget(Composite parent, int style, int treeStyle, String id) {
        super(parent, style, treeStyle, id);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.quaterio.appfw.ui.viewerwidget.TreeViewerWidget#createViewer(org.eclipse
     * .swt.widgets.Composite, int)
     */
    @Override
    protected StructuredViewer createViewer(Composite parent, int viewerStyle) {
        Tree searchTree = new Tree(parent, viewerStyle);
        searchTree.setHeaderVisible(true);
        searchTree.setLinesVisible(true);
        final CheckboxTreeViewer treeViewer = new CheckboxTreeViewer(searchTree);
        // The widget's filter is attached at creation, so filtering applies from the first input.
        treeViewer.addFilter(this.getFilter());

        // expand the whole tree while a filter is active
        addSearchboxFilterListener(new FilterListener() {
            @Override
            public void filterChanged(String filterContent) {
                // Non-empty filter text expands the whole tree so that deeply nested matches are
                // visible. Empty text leaves the expansion state unchanged.
                if (filterContent.length() != 0) {
                    treeViewer.expandAll();
                }
            }
        });

        return treeViewer;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quaterio.appfw.ui.viewerwidget.TreeViewerWidget#getTreeViewer()
     */
    @Override
    public CheckboxTreeViewer getTreeViewer() {
        // The cast holds because createViewer here builds a CheckboxTreeViewer.
        return (CheckboxTreeViewer) this.getViewer();
    }

}
