package com.quaterio.appfw.ui.viewerwidget;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.ViewerFilter;

/**
 * The Class AbstractViewerFilter.
 */
public abstract class AbstractViewerFilter extends ViewerFilter {

    /** The search text. */
    protected String searchText;

    /** The show all child elements. */
    protected boolean showAllChildElements = true;

    /** The cache. */
    protected Map<Object, Boolean> cache = new HashMap<Object, Boolean>();

    /** The match pattern. */
    protected Pattern matchPattern;
    
    public AbstractViewerFilter() {
    }
    /**
     * Sets the search text.
     *
     * @param searchTextInput the new search text
     */
    public void setSearchText(String searchTextInput) {
        this.searchText = searchTextInput;
        // Only '*' acts as a wildcard; every other character is quoted and matched literally. The
        // input must not be null. Example: "ab*c" becomes ".*\Qab\E.*\Qc\E.*" and matches
        // "xAByyc".
        String[] split = searchText.split("\\*");
        searchText = "";
        boolean first = true;
        for (int i = 0; i < split.length; i++) {
            if (!first) {
                searchText = searchText + ".*"; 
            } else {
                first = false;
            }
            searchText = searchText + Pattern.quote(split[i]);
        }
        // From here on searchText holds the built regex, not the raw input.
        searchText = ".*" + searchText + ".*";
        matchPattern = Pattern.compile(searchText, Pattern.CASE_INSENSITIVE);
        // Cached results belong to the old pattern, so they are dropped.
        cache.clear();
    }

    /**
     * Sets whether all child elements of a matching element are shown.
     *
     * @param showAllChildElements the show all child elements
     */
    public void showAllChildElements(boolean showAllChildElements) {
        this.showAllChildElements = showAllChildElements;
    }
}
