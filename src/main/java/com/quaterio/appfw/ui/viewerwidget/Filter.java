package com.quaterio.appfw.ui.viewerwidget;

import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerColumn;

/**
 * The Class Filter.
 */
public class Filter extends AbstractViewerFilter {

    /** The Constant LOGGER. */
    protected static final Logger LOGGER = Logger.getLogger(Filter.class.getName());

    /** The column map. */
    private Map<ViewerColumn, ILabelProvider> columnMap;

    /**
     * Instantiates a new filter.
     *
     * @param columnMap the column map
     */
    public Filter(Map<ViewerColumn, ILabelProvider> columnMap) {
        this.columnMap = columnMap;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ViewerFilter#select(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
     */
    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {

        // Without search text every element is visible.
        if (searchText == null || searchText.length() == 0) {
            return true;
        }

        if (isElementMatch(element)) {
            // Marking children as matched shows the whole subtree of a match, because each child
            // shown this way does the same for its own children.
            if (showAllChildElements && viewer instanceof TreeViewer) {
                showChildren((TreeViewer) viewer, element);
            }
            return true;
        } else {
            // A non-matching element stays visible if any descendant matches. This check walks the
            // subtree through select.
            if (viewer instanceof TreeViewer && isChildrenMatch((TreeViewer) viewer, element)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Verifies if an element matches the search pattern.
     * 
     * @param element
     * @return true if element matches, otherwise false
     */
    private boolean isElementMatch(Object element) {
        // Results are cached per element until setSearchText clears the cache.
        if (cache.containsKey(element)) {
            return cache.get(element);
        }
        String elementText = "";
        // A match in any single column is enough, and columns returning null text are skipped. The
        // pattern is wrapped in ".*", so matching a substring suffices.
        for (Map.Entry<ViewerColumn, ILabelProvider> entry : columnMap.entrySet()) {
            elementText = entry.getValue().getText(element);
            if (elementText == null) {
                continue;
            }

            try {
                Matcher matcher = matchPattern.matcher(elementText);
                if (matcher.matches()) {
                    cache.put(element, true);
                    return true;
                }
            }
            catch (PatternSyntaxException pse) {
                char errorChar = searchText.charAt(pse.getIndex() - 1);
                LOGGER.finest("User entred a regex control char [" + errorChar
                        + "], regex is not valid, abort search! ");
            }
        }
        cache.put(element, false);
        return false;
    }

    /**
     * Recursively checks all children for matching element.
     * 
     * @param treeViewer
     * @param element
     * @return true if a child matches, otherwise false
     */
    private boolean isChildrenMatch(TreeViewer treeViewer, Object element) {
        // The tree's content provider must be an ITreeContentProvider.
        ITreeContentProvider contentProvider = (ITreeContentProvider) treeViewer.getContentProvider();
        if (!contentProvider.hasChildren(element)) {
            return false;
        }
        for (Object child : contentProvider.getChildren(element)) {
            if (select(treeViewer, element, child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks all children of element as visible, so that their children don't
     * have to be evaluated for visibility.
     * 
     * @param treeViewer
     * @param element
     */
    private void showChildren(TreeViewer treeViewer, Object element) {
        ITreeContentProvider contentProvider = (ITreeContentProvider) treeViewer.getContentProvider();
        if (!contentProvider.hasChildren(element)) {
            return;
        }
        for (Object child : contentProvider.getChildren(element)) {
            // Only direct children are marked here; deeper levels follow as those children are
            // selected in turn.
            cache.put(child, true);
        }
    }

    /**
     * Remove specific column from the list.
     *
     * @param viewerColumn the viewer column
     * @return the removed label provider
     */
    public ILabelProvider excludeFromSearch(ViewerColumn viewerColumn) {
        // Results cached before the removal stay in effect until the next setSearchText.
        return columnMap.remove(viewerColumn);
    }
}
