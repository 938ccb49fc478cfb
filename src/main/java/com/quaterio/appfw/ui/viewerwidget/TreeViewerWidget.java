package com.quaterio.appfw.ui.viewerwidget;

import java.util.logging.Logger;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.edit.command.AddCommand;
import org.eclipse.emf.edit.command.RemoveCommand;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.jface.layout.AbstractColumnLayout;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.views.properties.IPropertySourceProvider;

/**
 * 
 * This class can be used to create tree viewer widget.
 */
public class TreeViewerWidget extends AbstractViewerWidget {

	private static final Logger LOGGER = Logger.getLogger(TreeViewerWidget.class.getName());
	/**
	 * Kept so getContentProvider returns the provider exactly as set, typed as
	 * ITreeContentProvider.
	 */
	private ITreeContentProvider originalContentProvider;

	private TreeColumnLayout treeLayout;

	/**
	 * @param parent
	 *            of composite
	 * @param style
	 *            of composite
	 * @param id
	 *            of tree viewer
	 */
	public TreeViewerWidget(Composite parent, int style, String id) {
		// The default tree style adds SWT.VIRTUAL to multi-select and full-row selection.
		super(parent, style, SWT.VIRTUAL | SWT.MULTI | SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION, id);
	}

	/**
	 * @param parent
	 *            of composite
	 * @param style
	 *            of composite
	 * @param id
	 *            of tree viewer
	 * @param withoutSearchBox
	 *            : if true, no search box is created and maintained.
	 */
	public TreeViewerWidget(Composite parent, int style, String id, Boolean withoutSearchBox) {
		super(parent, style, SWT.VIRTUAL | SWT.MULTI | SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION, id,
		        withoutSearchBox);
	}

	/**
	 * @param parent
	 *            of composite
	 * @param style
	 *            of composite
	 * @param treeStyle
	 *            of tree viewer
	 * @param id
	 *            of tree viewer
	 */
	public TreeViewerWidget(Composite parent, int style, int treeStyle, String id) {
		super(parent, style, treeStyle, id);
	}

	@Override
	protected StructuredViewer createViewer(Composite parent, int viewerStyle) {
		Tree searchTree = new Tree(parent, viewerStyle);
		searchTree.setHeaderVisible(true);
		searchTree.setLinesVisible(true);

		final TreeViewer treeViewer = new TreeViewer(searchTree);
		// Any non-empty search text expands the whole tree so matches under collapsed nodes can
		// show. Clearing the text leaves the expansion as it is.
		treeViewer.addFilter(getFilter());

		addSearchboxFilterListener(new FilterListener() {

			@Override
			public void filterChanged(String filterContent) {
				if (!(filterContent.length() == 0)) {
					treeViewer.expandAll();
				}
			}
		});

		return treeViewer;
	}

	@Override
	public AbstractColumnLayout getViewerLayout() {
		// The layout is created on first use and then reused, so all callers share one
		// TreeColumnLayout.
		if (treeLayout == null) {
			treeLayout = new TreeColumnLayout();
		}
		return treeLayout;
	}

	@Override
	public TableLayout getTableLayout() {
		return (TableLayout) ((TreeViewer) getViewer()).getTree().getLayout();
	}

	/**
	 * @return tree viewer
	 */
	public TreeViewer getTreeViewer() {
		return (TreeViewer) getViewer();
	}

	/**
	 * @param provider
	 *            for tree viewer
	 */
	public void setContentProvider(ITreeContentProvider provider) {
		// A provider that also supplies property sources is registered with the base widget as
		// well.
		if (provider instanceof IPropertySourceProvider) {
			super.setPropertySourceProvider((IPropertySourceProvider) provider);
		}
		this.originalContentProvider = provider;
		getViewer().setContentProvider(provider);
	}

	@Override
	public ITreeContentProvider getContentProvider() {
		return this.originalContentProvider;
	}

	/**
	 * @param labelProvider
	 *            for tree viewer
	 */
	public void setLabelProvider(IBaseLabelProvider labelProvider) {
		if (labelProvider instanceof ILabelProvider) {
			super.setLabelProvider((ILabelProvider) labelProvider);
		}
		getViewer().setLabelProvider(labelProvider);
	}

	/**
	 * @param editingDomain
	 *            is the EditingDomain of this widget
	 * @param subLevelReference
	 *            to define which reference holds the sub elements
	 */
	public void enableDragAndDrop(final EditingDomain editingDomain, final EReference subLevelReference) {
		enableDragAndDrop(editingDomain, subLevelReference, false);
	}

	/**
	 * @param editingDomain
	 *            is the EditingDomain of this widget
	 * @param subLevelReference
	 *            to define which reference holds the sub elements
	 * @param allowDropOnlyOnKnownElements
	 *            , defines whether an element can be dropped on any item in the
	 *            tree or only on known elements (don't allow adding to invisible
	 *            elements)
	 */
	public void enableDragAndDrop(final EditingDomain editingDomain, final EReference subLevelReference,
	        final boolean allowDropOnlyOnKnownElements) {

		if (!(getViewer() instanceof TreeViewer)) {
			return;
		}

		Transfer[] types = new Transfer[] { TextTransfer.getInstance() };
		int operations = DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_LINK;
		DragSource source = new DragSource(getViewer().getControl(), operations);
		source.setTransfer(types);

		// A one-element array lets the anonymous listener methods share and reassign the dragged
		// item.
		final TreeItem[] dragSourceItem = new TreeItem[1];
		source.addDragListener(new DragSourceListener() {
			@Override
			public void dragStart(DragSourceEvent event) {
				// Only the first selected item is dragged, even with multi-selection; an empty
				// selection cancels the drag.
				TreeItem[] selection = ((TreeViewer) getViewer()).getTree().getSelection();
				if (selection.length > 0) {
					event.doit = true;
					dragSourceItem[0] = selection[0];
				} else {
					event.doit = false;
				}
			};

			@Override
			public void dragSetData(DragSourceEvent event) {
				// The transfer carries only the item's text. The drop works from the current
				// selection, not from this data.
				event.data = dragSourceItem[0].getText();
			}

			@Override
			public void dragFinished(DragSourceEvent event) {
				// On a move the source item is disposed in the widget; the model change comes from
				// the command run in drop.
				if (event.detail == DND.DROP_MOVE) {
					dragSourceItem[0].dispose();
				}
				dragSourceItem[0] = null;
			}
		});
		DropTarget target = new DropTarget(getViewer().getControl(), operations);
		target.setTransfer(types);
		target.addDropListener(new DropTargetAdapter() {

			@Override
			public void dragOver(DropTargetEvent event) {
				// The row is split in thirds. Example: bounds y=40, height=18 gives insert-before
				// below 46, insert-after above 52, and select in between.
				event.feedback = DND.FEEDBACK_EXPAND | DND.FEEDBACK_SCROLL;
				if (event.item != null) {
					TreeItem item = (TreeItem) event.item;
					// Event coordinates are display-relative and are mapped to the tree to compare
					// with the item bounds.
					Point pt = Display.getCurrent().map(null, ((TreeViewer) getViewer()).getTree(), event.x, event.y);
					Rectangle bounds = item.getBounds();
					if (pt.y < bounds.y + bounds.height / 3) {
						event.feedback |= DND.FEEDBACK_INSERT_BEFORE;
					} else if (pt.y > bounds.y + 2 * bounds.height / 3) {
						event.feedback |= DND.FEEDBACK_INSERT_AFTER;
					} else {
						event.feedback |= DND.FEEDBACK_SELECT;
					}
				}
			}

			@Override
			public void drop(DropTargetEvent event) {
				if (event.data == null) {
					event.detail = DND.DROP_NONE;
					return;
				}

				TreeItem[] selection = ((TreeViewer) getViewer()).getTree().getSelection();
				Command cmd = null;
				// Dropping an item onto itself, or with no item selected, is refused.
				if (selection.length == 0 || selection[0] == event.item) {
					event.detail = DND.DROP_NONE;
					return;
				}

				// A drop on empty space adds the element beside the first top-level item, in that
				// item's container under the same containment feature. This needs at least one
				// top-level item holding an EObject.
				if (event.item == null) {
					if (allowDropOnlyOnKnownElements) {
						LOGGER.finest("Prevented adding an element to a non visible parent");
					} else {
						Tree tree = ((TreeViewer) getViewer()).getTree();
						TreeItem[] items = tree.getItems();
						EObject parentElement = (EObject) items[0].getData();

						Object dragElement = selection[0].getData();
						EReference reference = parentElement.eContainmentFeature();
						cmd = AddCommand.create(editingDomain, parentElement.eContainer(), reference, dragElement);
						LOGGER.finest("Adding element on top level");
					}
				} else {

					LOGGER.finest("Drop element on item, try to find new parent");
					TreeItem item = (TreeItem) event.item;
					Point pt = Display.getCurrent().map(null, getViewer().getControl(), event.x, event.y);
					Rectangle bounds = item.getBounds();
					Object dragElement = selection[0].getData();
					Object dropTarget = item.getData();

					// The middle third adds the element as a child through subLevelReference. The
					// outer thirds add it as a sibling in the drop target's container.
					if (pt.y >= bounds.y + bounds.height / 3 && pt.y <= bounds.y + 2 * bounds.height / 3) {
						// drop on item
						cmd = AddCommand.create(editingDomain, dropTarget, subLevelReference, dragElement);
						LOGGER.finest("Adding selected element to the element it was dropped on");
					} else if (allowDropOnlyOnKnownElements &&
					        !containsTreeItem(getTreeViewer().getTree().getItems(), ((EObject) dropTarget).eContainer())) {
						LOGGER.finest("Prevented adding an element to a non visible parent");
					} else {
						EReference reference = ((EObject) dropTarget).eContainmentFeature();
						cmd = AddCommand.create(editingDomain, ((EObject) dropTarget).eContainer(), reference,
						        dragElement);
						LOGGER.finest("Adding element on the same level as the dropTarget");
					}
				}

				// Each move first removes the element from its container, so undo puts it back there.
				// Commands go through the editing domain's command stack so they can be undone.
				// DROP_NONE stops dragFinished from disposing the source item.
				if (cmd != null) {
					EObject dragElement = (EObject) selection[0].getData();
					cmd = RemoveCommand.create(editingDomain, dragElement.eContainer(), dragElement.eContainmentFeature(),
					        dragElement).chain(cmd);
				}
				if (cmd != null && cmd.canExecute()) {
					editingDomain.getCommandStack().execute(cmd);
				} else {
					event.detail = DND.DROP_NONE;
					LOGGER.finest("Command execution failed");
				}
			}

		});
	}

	/**
	 * Checks if an element is the data of one of the given items
	 * 
	 * @param items
	 *            with the treeItems
	 * @param element
	 *            to look for in the items
	 * @return boolean true if a TreeItem contains the given element, otherwise
	 *         false
	 */
	protected boolean containsTreeItem(TreeItem[] items, Object element) {
		for (int i = 0; i < items.length; i++) {
			// Compares by identity, not equals, and searches only the given items, not their
			// children.
			if (items[i].getData() == element) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Tree columns are never packed, whatever the style bits.
	 */
	@Override
	public void sizeColumn(ViewerColumn viewerColumn) {
		// Tree columns are intentionally left at their current size
	}

	@Override
	public void setSortColumn(ViewerColumn tvc) {
		if (tvc instanceof TreeViewerColumn) {
			TreeColumn column = ((TreeViewerColumn) tvc).getColumn();
			getTreeViewer().getTree().setSortColumn(column);
			// A Selection event runs the header's listeners, such as a TreeColumnSorter, as if the
			// header had been clicked.
			column.notifyListeners(SWT.Selection, null);
		}
	}
}
