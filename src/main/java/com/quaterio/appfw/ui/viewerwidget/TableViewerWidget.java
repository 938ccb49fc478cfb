package com.quaterio.appfw.ui.viewerwidget;

import org.eclipse.core.databinding.observable.set.ISetChangeListener;
import org.eclipse.core.databinding.observable.set.SetChangeEvent;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.layout.AbstractColumnLayout;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.views.properties.IPropertySourceProvider;

/**
 * 
 * This class can be used to create table viewer widget.
 */
public class TableViewerWidget extends AbstractViewerWidget {

	private TableColumnLayout tableLayout;

	/**
	 * @param parent
	 *            of composite
	 * @param style
	 *            of composite
	 * @param id
	 *            of widget
	 */
	public TableViewerWidget(Composite parent, int style, String id) {
		// The default table style allows multi-selection and full-row selection, and has no
		// SWT.VIRTUAL.
		super(parent, style, SWT.MULTI | SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION, id);
	}

	/**
	 * @param parent
	 *            of composite
	 * @param style
	 *            of composite
	 * @param id
	 *            of widget
	 * @param withoutSearchBox
	 *            : if true, no search box is created and maintained.
	 */
	public TableViewerWidget(Composite parent, int style, String id, Boolean withoutSearchBox) {
		super(parent, style, SWT.MULTI | SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION, id, withoutSearchBox);
	}

	/**
	 * @param parent
	 *            of composite
	 * @param style
	 *            of composite
	 * @param tableStyle
	 *            of table viewer
	 * @param id
	 *            of widget
	 */
	public TableViewerWidget(Composite parent, int style, int tableStyle, String id) {
		super(parent, style, tableStyle, id);
	}

	/**
	 * @param parent
	 *            of composite
	 * @param style
	 *            of composite
	 * @param tableStyle
	 *            of table viewer
	 * @param id
	 *            of widget
	 * @param withoutSearchBox
	 *            : if true, no search box is created and maintained.
	 */
	public TableViewerWidget(Composite parent, int style, int tableStyle, String id, Boolean withoutSearchBox) {
		super(parent, style, tableStyle, id, withoutSearchBox);
	}

	@Override
	protected StructuredViewer createViewer(Composite parent, int viewerStyle) {
		Table searchTable = new Table(parent, viewerStyle);
		searchTable.setHeaderVisible(true);
		searchTable.setLinesVisible(true);

		TableViewer tableViewer = new TableViewer(searchTable);

		// The widget's filter is attached at creation, as in the other viewers, so the column
		// filter controls filter a table that has no search box.
		tableViewer.addFilter(getFilter());
		return tableViewer;
	}

	@Override
	public AbstractColumnLayout getViewerLayout() {
		// The layout is created on first use and then reused, so all callers share one
		// TableColumnLayout.
		if (tableLayout == null) {
			tableLayout = new TableColumnLayout();
		}
		return tableLayout;
	}

	@Override
	public TableLayout getTableLayout() {
		// Precondition: the table's layout must be a TableLayout, or the cast throws
		// ClassCastException.
		return (TableLayout) ((TableViewer) getViewer()).getTable().getLayout();
	}

	/**
	 * @return table viewer
	 */
	public TableViewer getTableViewer() {
		return (TableViewer) getViewer();
	}

	/**
	 * @param provider
	 *            for table viewer
	 */
	public void setContentProvider(ObservableListContentProvider provider) {
		// A provider that also supplies property sources is registered with the base widget as
		// well.
		if (provider instanceof IPropertySourceProvider) {
			super.setPropertySourceProvider((IPropertySourceProvider) provider);
		}
		// Columns are re-packed whenever the set of realized elements changes, so widths follow
		// the rows actually shown.
		provider.getRealizedElements().addSetChangeListener(new ISetChangeListener() {
			@Override
			public void handleSetChange(SetChangeEvent event) {
				sizeColumns();
			}
		});
		getViewer().setContentProvider(provider);
	}

	/**
	 * @param provider
	 *            for table viewer
	 */
	public void setContentProvider(IStructuredContentProvider provider) {
		// A provider that also supplies property sources is registered with the base widget as
		// well.
		if (provider instanceof IPropertySourceProvider) {
			super.setPropertySourceProvider((IPropertySourceProvider) provider);
		}
		getViewer().setContentProvider(provider);
	}

	/**
	 * @param labelProvider
	 *            for column
	 */
	public void setLabelProvider(IBaseLabelProvider labelProvider) {
		// Only an ILabelProvider is also handed to the base widget; any IBaseLabelProvider still
		// goes to the viewer.
		if (labelProvider instanceof ILabelProvider) {
			super.setLabelProvider((ILabelProvider) labelProvider);
		}
		getViewer().setLabelProvider(labelProvider);

	}

	@Override
	public void sizeColumn(ViewerColumn viewerColumn) {
		if (viewerColumn instanceof TableViewerColumn) {
			TableViewerColumn tvc = (TableViewerColumn) viewerColumn;
			// Columns are packed only when AUTO_SIZE_COLUMN is set in the widget's style or in the
			// column's style; otherwise their width is left alone.
			if (!((AUTO_SIZE_COLUMN == (this.getStyle() & AUTO_SIZE_COLUMN)) || (AUTO_SIZE_COLUMN == (tvc.getColumn().getStyle() & AUTO_SIZE_COLUMN)))) {
				return;
			}
			// if the viewer or the column has AUTO_SIZE_COLUMN set, ensure that the
			// column is only resized if it's not hidden
			if (!Boolean.TRUE.equals(tvc.getColumn().getData(HIDDEN))) {
				// pack() sizes the column to its widest cell or header.
				tvc.getColumn().pack();
			}
		}
	}

	@Override
	public void setSortColumn(ViewerColumn tvc) {
		if (tvc instanceof TableViewerColumn) {
			TableColumn column = ((TableViewerColumn) tvc).getColumn();
			getTableViewer().getTable().setSortColumn(column);
			// A Selection event runs the header's listeners, such as a column sorter, as if the
			// header had been clicked.
			column.notifyListeners(SWT.Selection, null);
		}
	}

}
