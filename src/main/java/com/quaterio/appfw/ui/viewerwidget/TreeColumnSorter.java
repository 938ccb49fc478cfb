package com.quaterio.appfw.ui.viewerwidget;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * 
 * This is a {@link ViewerComparator} subclass in order to sort a tree by clicking its column header
 * 
 * 
 */
public abstract class TreeColumnSorter extends ViewerComparator {
	/**
	 * Directions multiply doCompare: ASC keeps the order, DESC reverses it, and NONE makes every
	 * pair equal.
	 */
	public static final int ASC = 1;
	public static final int NONE = 0;
	public static final int DESC = -1;

	int direction = NONE;

	private final TreeColumn column;
	final TreeViewer viewer;

	/**
	 * This creates a new sorter
	 * 
	 * @param viewer
	 *            to be sorted
	 * @param column
	 *            the column headers for sorting
	 */
	public TreeColumnSorter(TreeViewer viewer, TreeColumn column) {
		this.column = column;
		this.viewer = viewer;
		// Clicking the header of the active sorter cycles ASC, DESC, then no sorting. Any other
		// state starts at ASC.
		this.column.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// determine new sort column and direction
				if (viewer.getComparator() != null) {
					if (viewer.getComparator() == TreeColumnSorter.this) {
						if (direction == ASC) {
							setSorter(TreeColumnSorter.this, DESC);
						} else if (direction == DESC) {
							setSorter(TreeColumnSorter.this, NONE);
						}
					} else {
						setSorter(TreeColumnSorter.this, ASC);
					}

				} else {
					setSorter(TreeColumnSorter.this, ASC);
				}
			}
		});
	}

	/**
	 * This method performs the actual sorting, by updating the sort column and direction, then attaching the sorter
	 * to the viewer (or removing it) or refreshing it
	 *
	 * @param sorter
	 *            the sorter to be set to the viewer
	 * @param direction
	 *            the direction to be set
	 */
	public void setSorter(TreeColumnSorter sorter, int direction) {
		if (direction == NONE) {
			// NONE clears the header arrow and removes the comparator, so the viewer falls back to
			// content order.
			column.getParent().setSortColumn(null);
			column.getParent().setSortDirection(SWT.NONE);
			viewer.setComparator(null);
		} else {
			column.getParent().setSortColumn(column);
			sorter.direction = direction;

			if (direction == ASC) {
				column.getParent().setSortDirection(SWT.UP);
			} else {
				column.getParent().setSortDirection(SWT.DOWN);
			}

			// If this instance is already installed, only its direction changed, so a refresh
			// re-sorts. Otherwise setComparator installs it.
			if (viewer.getComparator() == sorter) {
				viewer.refresh();
			} else {
				viewer.setComparator(sorter);
			}

		}
	}

	@Override
	public int compare(Viewer v, Object e1, Object e2) {
		// Example: doCompare returns -3; under DESC this gives 3, so e1 is placed after e2.
		return direction * doCompare(v, e1, e2);
	}

	/**
	 * This method compares two elements in ascending order; the result is multiplied by the sort direction
	 *
	 * @param v
	 *            the viewer
	 * @param e1
	 *            the left element to compare
	 * @param e2
	 *            the right element to compare
	 * @return a negative value if left < right, 0 if left = right, a positive value if left > right
	 */
	protected abstract int doCompare(Viewer v, Object e1, Object e2);
}
