/*
 * Wraps a JFace structured viewer in an SWT composite, with an optional search bar (search box
 * plus tool bar) above it, and manages the viewer's columns, filtering, sorting, editing,
 * visibility and menus. Each constructor runs createWidget, which builds the search bar, asks the
 * subclass for the viewer and its column layout, then installs the filter, cell editing, a focus
 * hook, the context menu and the tool bar command handlers, in that order. Columns made by
 * createViewerColumn are recorded in columnMap with the label provider that gives their text. The
 * search filter, column filter combos, column sizing and visibility menus all read that map, so
 * they all see the same set of columns. A data binding context is created lazily, refreshed after
 * input or visibility changes, and disposed with the widget.
 */
package com.quaterio.appfw.ui.viewerwidget;

import com.quaterio.appfw.ui.DefaultRealm;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.databinding.Binding;
import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.UpdateValueStrategy;
import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.e4.core.commands.internal.HandlerServiceImpl;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.workbench.renderers.swt.HandledContributionItem;
import org.eclipse.emf.databinding.FeaturePath;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.databinding.viewers.IViewerObservableValue;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.databinding.viewers.ViewerProperties;
import org.eclipse.jface.layout.AbstractColumnLayout;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.TreeViewerEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.handlers.E4HandlerProxy;
import org.eclipse.ui.internal.handlers.HandlerProxy;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.IMenuService;
import org.eclipse.ui.services.IServiceLocator;
import org.eclipse.ui.views.properties.IPropertySourceProvider;
import org.eclipse.ui.views.properties.PropertyEditingSupport;

/**
 * Subclasses supply the viewer, its column layout, the table layout, column sizing and sort
 * handling. Because createWidget runs inside the superclass constructor, overrides of createViewer
 * and getViewerLayout execute before the subclass's own field initializers, so they must not
 * depend on those fields.
 */
public abstract class AbstractViewerWidget extends Composite {

	private static final Logger LOGGER = Logger.getLogger(AbstractViewerWidget.class.getName());
	public static final int AUTO_SIZE_COLUMN = 1;

	/**
	 * Key under which setColumnVisible stores a Boolean visibility flag on each SWT column.
	 */
	protected static final String HIDDEN = "HIDDEN";
	/**
	 * Assigned once by createViewer inside createWidget and null before that, which is why
	 * setFilter and addFilter check it.
	 */
	private StructuredViewer viewer;
	
	/** helper field to give the columns an index */
	protected int columnIndex = 0;
	/**
	 * Names the menu contribution locations "toolbar:" + id and "popup:" + id; a null id means
	 * neither location is populated.
	 */
	private String id;
	/**
	 * Maps each column to the provider that gives its text. HashMap iteration order is
	 * unspecified, so column filter controls, visibility menu items and sizing calls follow no
	 * fixed column order.
	 */
	protected Map<ViewerColumn, ILabelProvider> columnMap = new HashMap<ViewerColumn, ILabelProvider>();
	/**
	 * Array keys use identity equality, so a lookup with a new array holding the same paths
	 * misses; setSortColumn only iterates the entries.
	 */
	protected Map<FeaturePath[], ViewerColumn> featureColumnMap = new HashMap<FeaturePath[], ViewerColumn>();
	/**
	 * Stays null when the widget is built without a search bar.
	 */
	private SearchBox searchBox;
	/**
	 * Set by setFilter, or created on demand by getFilter.
	 */
	private AbstractViewerFilter searchFilter;
	private DataBindingContext dbc;
	/**
	 * Style bits passed to createViewer.
	 */
	protected int defaultStyle = 0;
	/**
	 * The tool bar and its manager exist only when a search bar was built; otherwise getToolBar
	 * and getToolBarManager return null.
	 */
	private ToolBar toolBar;
	/**
	 * Widget-wide provider handed to each CustomLabelProvider at column creation; replacing it
	 * later does not change columns that already exist.
	 */
	protected ILabelProvider labelProvider;
	/**
	 * Captured by the editing support of each editable column when that column is created, so it
	 * must be set before createViewerColumn is called with canModify true.
	 */
	protected IPropertySourceProvider propertySourceProvider;
	private ToolBarManager toolBarManager;
	private MenuManager contextMenu;

	/**
	 * The three constructors differ only in the search box flag; this one always builds the search
	 * bar.
	 */
	public AbstractViewerWidget(Composite parent, int style, int viewerStyle, String id) {
		super(parent, style);
		this.defaultStyle = viewerStyle;
		this.id = id;
		createWidget(false);
	}

	

	/**
	 * The Boolean flag is unboxed, so passing null throws a NullPointerException.
	 */
	public AbstractViewerWidget(Composite parent, int style, int viewerStyle, String id, Boolean withoutSearchBox) {
		super(parent, style);
		this.defaultStyle = viewerStyle;
		this.id = id;
		createWidget(withoutSearchBox.booleanValue());
	}
	
	public AbstractViewerWidget(Composite parent, int style, int viewerStyle, String id, boolean withoutSearchBox) {
		super(parent, style);
		this.defaultStyle = viewerStyle;
		this.id = id;
		createWidget(withoutSearchBox);
	}

	
	public void setPropertySourceProvider(IPropertySourceProvider propertySourceProvider) {
		this.propertySourceProvider = propertySourceProvider;
	}
	
	protected void setLabelProvider(ILabelProvider labelProvider) {
		this.labelProvider = labelProvider;
	}
	
	/**
	 * Column data is set on whatever this returns, but only the instance returned during
	 * createWidget is installed on the viewer's composite, so it should return that same layout
	 * every time.
	 */
	public abstract AbstractColumnLayout getViewerLayout();

	/**
	 * Create the basic widget.
	 * 
	 * @param withoutSearchBox
	 */
	protected void createWidget(boolean withoutSearchBox) {
		// One-column grid with no margins or vertical spacing, so the search bar sits flush above
		// the viewer.
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);
		// Zero size hints let the widget grab whatever space its parent grants without large
		// content pushing the parent to grow.
		GridData layoutGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		layoutGridData.heightHint = 0;
		layoutGridData.widthHint = 0;
		setLayoutData(layoutGridData);
		// The search bar is created first so it becomes the top row of the one-column grid, above
		// the viewer composite.
		createSearchBar(withoutSearchBox);

		Composite composite = new Composite(this, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(composite);
		viewer = createViewer(composite, defaultStyle);
		composite.setLayout(getViewerLayout());
		
		// Without a search box the viewer gets no filter here. getFilter builds a Filter over
		// columnMap, which is still empty at this point; because the map object is shared, columns
		// added later are still seen by the filter.
		if (!withoutSearchBox) {
			setFilter(getFilter());
		}

		// applyEditingStyle casts to ColumnViewer, so createViewer must return a ColumnViewer.
		applyEditingStyle(viewer);

		// While the viewer has focus, it becomes the active editor site's selection provider, so
		// selection-driven workbench UI follows this viewer. Nothing happens outside a running
		// workbench or when no editor is active.
		viewer.getControl().addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent event) {
				if (!PlatformUI.isWorkbenchRunning())
					return;
				
				IEditorPart activeEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
				if (activeEditor != null) {
					IEditorSite editorSite = activeEditor.getEditorSite();
					if (editorSite != null)
						editorSite.setSelectionProvider(getViewer());
				}
			}
		});
		// Created after the viewer because the menu is attached to the viewer's control.
		contextMenu = createContextMenu();
		
		// Runs last so the tool bar's items exist; when there is no search bar the tool bar is
		// null and nothing is wired.
		updateCommandHandler();
	}

	public ToolBar getToolBar() {
		return toolBar;
	}
	
	public ToolBarManager getToolBarManager() {
		return toolBarManager;
	}

	/**
	 * Creates a new tool bar for this viewer and fills it with the contributions registered for
	 * 'toolbar:[viewerId]'.
	 * @param parent 
	 *            The parent of the toolbar
	 * @return 
	 *           The newly created tool bar
	 */
	protected ToolBar createToolBar(final Composite parent, ToolBarManager toolBarManager) {
		
		// Subclass items are added before menu service contributions, so they appear first.
		fillToolbar(toolBarManager);
		
		if (PlatformUI.isWorkbenchRunning()) {
			IServiceLocator workbench = PlatformUI.getWorkbench();
			IMenuService menuService = workbench.getService(IMenuService.class);
			if (id != null)
				menuService.populateContributionManager(toolBarManager, "toolbar:" + id);
		}

		// The control is created only after all contributions are in the manager. The custom
		// variant key is RAP's styling hook, applied to the bar and to each item present at this
		// point.
		final ToolBar toolBar = toolBarManager.createControl(parent);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		toolBar.setLayout(gridLayout);
		toolBar.setData("org.eclipse.rap.rwt.customVariant", "ViewerToolBar");
		for (ToolItem toolItem : toolBar.getItems()) {
			toolItem.setData("org.eclipse.rap.rwt.customVariant", "ViewerToolBar");
		}
		return toolBar;
	}

	/**
	 * For each tool bar item, finds the command id from its contribution item, looks up the active
	 * handler in the workbench context, unwraps the two proxy layers, and if the inner handler is
	 * an ExtendedAbstractHandler hands it this widget and its viewer.
	 */
	protected void updateCommandHandler() {
		if (toolBar != null) {
			for (ToolItem ti : toolBar.getItems()) {
				// JFace stores the contribution item that created a tool item as that item's data.
				Object data = ti.getData();
				String commandId = null;
				if (data instanceof CommandContributionItem) {
					commandId = ((CommandContributionItem) data).getCommand().getId();
				} else if (data instanceof HandledContributionItem) {
					// Items contributed to 'toolbar:' plus the id come as handled items.
					commandId = ((HandledContributionItem) data).getModel().getCommand().getElementId();
				}
				if (commandId != null) {
					// Assumes the workbench holds an E4HandlerProxy around the HandlerProxy of a
					// contributed handler; any other handler type throws a ClassCastException here.
					IEclipseContext context = PlatformUI.getWorkbench().getService(IEclipseContext.class);
					E4HandlerProxy e4Handler = (E4HandlerProxy) HandlerServiceImpl.lookUpHandler(context, commandId);
					HandlerProxy handler = ((HandlerProxy) e4Handler.getHandler());
					if (handler.getHandler() instanceof ExtendedAbstractHandler) {
						((ExtendedAbstractHandler) handler.getHandler()).setViewer(getViewer());
						((ExtendedAbstractHandler) handler.getHandler()).setWidget(this);
					}
				}
			}
		}
	}

	/**
	 * The "additions" separator is the standard group into which "popup:" + id contributions are
	 * inserted.
	 */
	protected MenuManager createContextMenu() {
		MenuManager contextMenu = new MenuManager();
		contextMenu.add(new Separator("additions"));
		Menu menu = contextMenu.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		if (PlatformUI.isWorkbenchRunning()) {
			IServiceLocator workbench = PlatformUI.getWorkbench();
			IMenuService menuService = workbench.getService(IMenuService.class);
			if (id != null)
				menuService.populateContributionManager(contextMenu, "popup:" + id);
		}	
		return contextMenu;
	}
	
	/**
	 * Creates a searchbar or returns this widget if it was configured to not have a search bar.
	 * @param withoutSearchBox
	 * @return
	 */
	protected Composite createSearchBar(boolean withoutSearchBox) {
		// Two-column grid with the search box on the left and the tool bar on the right; the
		// height hint fixes the bar at 34 pixels. Returns this widget when no bar is built.
		if (!withoutSearchBox) {
			Composite searchComposite = new Composite(this, SWT.NONE);
			GridLayout searchCompositeLayout = new GridLayout(2, false);
			searchCompositeLayout.marginHeight = 5;
			searchCompositeLayout.verticalSpacing = 5;
			searchComposite.setLayout(searchCompositeLayout);
			GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
			data.heightHint = 34;
			searchComposite.setLayoutData(data);
			searchComposite.setData("org.eclipse.rap.rwt.customVariant", "controlbar");
			searchBox = new SearchBox(searchComposite, null, (String) null);
			// Typing updates the shared filter's text, and the refresh makes the viewer run the
			// filter again.
			searchBox.addFilterListener(new FilterListener() {
				@Override
				public void filterChanged(String filterContent) {
					getFilter().setSearchText(filterContent);
					viewer.refresh();
				}
			});
			// The manager comes from an overridable factory so subclasses can change its style.
			toolBarManager = createToolBarManager();
			toolBar = createToolBar(searchComposite, toolBarManager);
			return searchComposite;
		}
		return this;
	}

	protected ToolBarManager createToolBarManager() {
		return new ToolBarManager(SWT.FLAT);
	}
	

	/**
	 * Builds one label and combo pair per entry in columnMap; the two-column grid places each
	 * label beside its combo.
	 */
	public Composite createColumnFilterControls(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		for (Map.Entry<ViewerColumn, ILabelProvider> entry : columnMap.entrySet()) {
			final ViewerColumn viewerColumn = entry.getKey();
			final ILabelProvider labelProvider = entry.getValue();
			createColumnFilterControl(composite, viewerColumn, labelProvider);
		}
		return composite;
	}

	public void createColumnFilterControl(Composite parent, final ViewerColumn viewerColumn,
	        final ILabelProvider labelProvider) {
		final Label label = new Label(parent, SWT.NONE);
		// The column must be a TableViewerColumn, since its header text becomes the label.
		label.setText(((TableViewerColumn) viewerColumn).getColumn().getText());
		GridDataFactory.fillDefaults().applyTo(label);
		final CCombo cCombo = new CCombo(parent, SWT.BORDER);
		final ComboViewer comboViewer = new ComboViewer(cCombo);

		GridDataFactory.fillDefaults().grab(true, false).applyTo(comboViewer.getControl());
		// The combo shows elements using the same text as the column they filter.
		comboViewer.setLabelProvider(new NonDisposableLabelProvider(labelProvider));
		comboViewer.setContentProvider(new ObservableListContentProvider());
		// Choosing an element sets that element's column text as the single shared search text,
		// replacing any earlier text rather than combining filters per column.
		comboViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				if (selection != null) {
					getFilter().setSearchText((labelProvider.getText(selection.getFirstElement())));
					viewer.refresh();
				}
			}
		});
		// Every key release filters by the combo's current text.
		cCombo.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				getFilter().setSearchText(comboViewer.getCCombo().getText());
				viewer.refresh();
			}
		});

		// The combo's input is bound to the viewer's input in both directions, so the combo lists
		// the same elements. ObservableListContentProvider needs an IObservableList input, so the
		// viewer's input must be one.
		IViewerObservableValue inputTarget = ViewerProperties.input().observe(comboViewer);
		IViewerObservableValue inputSource = ViewerProperties.input().observe(viewer);
		getDatabindingContext().bindValue(inputTarget, inputSource, new UpdateValueStrategy(), new UpdateValueStrategy());

	}

	/**
	 * Each column in columnMap is shown if it is among the arguments (compared by identity) and
	 * hidden otherwise; columns missing from columnMap are left untouched.
	 */
	public void setVisibleColumns(TableViewerColumn... tvcs) {
		for (ViewerColumn tvc : columnMap.keySet()) {
			if (tvc instanceof TableViewerColumn) {
				TableColumn column = ((TableViewerColumn) tvc).getColumn();
				boolean found = false;
				for (TableViewerColumn tvcToShow : tvcs) {
					if (tvcToShow == tvc) {
						found = true;
					}
				}
				setColumnVisible(column, found);
			} else if (tvc instanceof TreeViewerColumn) {
				TreeColumn column = ((TreeViewerColumn) tvc).getColumn();
				boolean found = false;
				for (TableViewerColumn tvcToShow : tvcs) {
					if (tvcToShow == tvc) {
						found = true;
					}
				}
				setColumnVisible(column, found);
			}
		}
	}

	/**
	 * Visibility is kept in the column width: hidden means width 0 and not resizable, with the
	 * HIDDEN data flag set to match. pack replaces the 150 width with the content width. The column
	 * layout gets the same width, so a later layout keeps it.
	 */
	protected void setColumnVisible(TableColumn column, boolean visible) {
		if (visible) {
			column.setData(AbstractViewerWidget.HIDDEN, Boolean.FALSE);
			column.setWidth(150);
			column.pack();
			column.setResizable(true);
		} else {
			column.setData(AbstractViewerWidget.HIDDEN, Boolean.TRUE);
			column.setWidth(0);
			column.setResizable(false);
		}
		// The second argument marks the column resizable, matching the setResizable call above.
		getViewerLayout().setColumnData(column, new ColumnPixelData(column.getWidth(), visible));
	}

	/**
	 * Tree counterpart of the TableColumn overload, with the same width-based visibility and
	 * layout update.
	 */
	protected void setColumnVisible(TreeColumn column, boolean visible) {
		if (visible) {
			column.setData(AbstractViewerWidget.HIDDEN, Boolean.FALSE);
			column.setWidth(150);
			column.pack();
			column.setResizable(true);
		} else {
			column.setData(AbstractViewerWidget.HIDDEN, Boolean.TRUE);
			column.setWidth(0);
			column.setResizable(false);
		}
		getViewerLayout().setColumnData(column, new ColumnPixelData(column.getWidth(), visible));
	}

	/**
	 * Replaces the viewer control's menu, set earlier by createContextMenu, with a new one whose
	 * only entry is a "Columns" submenu. The contextMenu field still refers to the earlier
	 * manager, which dispose releases.
	 */
	public void addVisibilityMenu() {
		MenuManager contextMenu = new MenuManager("Columns");
		MenuManager columnSubMenu = new MenuManager("Columns");
		contextMenu.add(columnSubMenu);
		Menu menu = contextMenu.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		createVisiblityMenuItems(columnSubMenu);
	}

	/**
	 * Adds one check-box action per column in columnMap.
	 */
	public void createVisiblityMenuItems(IMenuManager menuManager) {
		for (ViewerColumn column : columnMap.keySet()) {
			menuManager.add(createVisibilityAction(column));
		}
	}

	/**
	 * The action toggles visibility based on the column's current width, not on the check state.
	 * For example, a column at width 0 is shown, set to 150 and then packed; any other width hides
	 * it. Afterwards every binding is pushed model to target so bound controls refresh. Columns of
	 * other types get null.
	 */
	protected Action createVisibilityAction(ViewerColumn viewerColumn) {
		if (viewerColumn instanceof TableViewerColumn) {
			final TableColumn column = ((TableViewerColumn) viewerColumn).getColumn();
			Action action = new Action(column.getText(), IAction.AS_CHECK_BOX) {
				@Override
				public void run() {
					setColumnVisible(column, column.getWidth() <= 0);
					Collection<?> bindings = getDatabindingContext().getBindings();
					for (Iterator<?> it = bindings.iterator(); it.hasNext();) {
						((Binding) it.next()).updateModelToTarget();
					}
				}
			};
			// The initial check state reflects the width at the moment the menu is built.
			action.setChecked(column.getWidth() > 0);
			return action;
		} else if (viewerColumn instanceof TreeViewerColumn) {
			final TreeColumn column = ((TreeViewerColumn) viewerColumn).getColumn();
			Action action = new Action(column.getText(), IAction.AS_CHECK_BOX) {
				@Override
				public void run() {
					setColumnVisible(column, column.getWidth() <= 0);
					Collection<?> bindings = getDatabindingContext().getBindings();
					for (Iterator<?> it = bindings.iterator(); it.hasNext();) {
						((Binding) it.next()).updateModelToTarget();
					}
				}
			};
			action.setChecked(column.getWidth() > 0);
			return action;
		} else {
			return null;
		}

	}

	/**
	 * Returns the live map of feature paths to columns, not columnMap.
	 */
	public Map<FeaturePath[], ViewerColumn> getColumnMap() {
		return featureColumnMap;
	}

	/**
	 * Does nothing when the widget has no search box.
	 */
	public void addSearchboxFilterListener(FilterListener filterListener) {
		if (searchBox != null) {
			searchBox.addFilterListener(filterListener);
		}
	}
	
	public AbstractViewerFilter getFilter() {
		// With no filter set, a new Filter over columnMap is made on the first call and kept, so
		// the viewer and the column filter controls share it.
		if (searchFilter == null) { 
			LOGGER.log(Level.FINER, "Initialize a new filter");
			searchFilter = new Filter(columnMap);
			return searchFilter;
		} else {
			return searchFilter;
		}
	}
	
	/**
	 * Replaces all viewer filters with this one and makes it the filter that the search box and
	 * column combos update. A null filter, or a call before the viewer exists, is ignored with a
	 * log entry.
	 */
	public void setFilter(AbstractViewerFilter filter) {
		if (filter == null || viewer == null) {
			LOGGER.log(Level.FINER, "Searchfilter must not be null");
			return;
		}
		searchFilter = filter;
		viewer.setFilters(new ViewerFilter[] {filter});
		LOGGER.log(Level.FINER, "New searchfilter successfully set");
	}
	
	/**
	 * Adds the filter next to the existing ones without changing which filter the search box
	 * updates.
	 */
	public void addFilter(AbstractViewerFilter filter) {
		if (filter == null || viewer == null) {
			LOGGER.log(Level.FINER, "Searchfilter must not be null");
			return;
		}
		viewer.addFilter(filter);
		LOGGER.log(Level.FINER, "New searchfilter successfully set");
	}

	/**
	 * Called once from createWidget with defaultStyle. Columns can only be created for a
	 * TableViewer or TreeViewer.
	 */
	protected abstract StructuredViewer createViewer(Composite composite, int defaultStyle);

	public StructuredViewer getViewer() {
		return viewer;
	}

	public abstract TableLayout getTableLayout();

	/**
	 * The input is set first so that refreshed bindings and column sizing see the new content.
	 */
	public void setInput(Object input) {
		viewer.setInput(input);
		Collection<?> bindings = getDatabindingContext().getBindings();
		for (Iterator<?> it = bindings.iterator(); it.hasNext();) {
			((Binding) it.next()).updateModelToTarget();
		}
		sizeColumns();
	}

	/**
	 * Editors open on double click or by keyboard. Tab moves between cells of a row, cycles within
	 * it, and moves on to neighbouring rows. A refresh listener is attached in either case, so the
	 * viewer must be a ColumnViewer.
	 */
	protected void applyEditingStyle(final StructuredViewer viewer) {
		ColumnViewerEditorActivationStrategy actSupport = new DoubleClickActivationStrategy((ColumnViewer) viewer);
		if (viewer instanceof TableViewer) {
			TableViewerEditor.create((TableViewer) viewer, actSupport, ColumnViewerEditor.TABBING_MOVE_TO_ROW_NEIGHBOR | ColumnViewerEditor.TABBING_CYCLE_IN_ROW | ColumnViewerEditor.KEYBOARD_ACTIVATION | ColumnViewerEditor.KEEP_EDITOR_ON_DOUBLE_CLICK);
		} else if (viewer instanceof TreeViewer) {
			TreeViewerEditor.create((TreeViewer) viewer, actSupport, ColumnViewerEditor.TABBING_MOVE_TO_ROW_NEIGHBOR | ColumnViewerEditor.TABBING_CYCLE_IN_ROW | ColumnViewerEditor.KEYBOARD_ACTIVATION | ColumnViewerEditor.KEEP_EDITOR_ON_DOUBLE_CLICK);
		}
		((ColumnViewer) viewer).getColumnViewerEditor().addEditorActivationListener(new RefreshActivationListener(viewer));
	}
	
	/**
	 * Builds one single-step path per attribute; the column is sortable whenever the array is
	 * non-null. Default weight 50 and minimum width 100.
	 */
	public ViewerColumn createViewerColumn(String title, boolean canModify, EAttribute... attributes) {
		List<FeaturePath> paths = new LinkedList<FeaturePath>();
		for (EAttribute attr : attributes) {
			paths.add(FeaturePath.fromList(attr));
		}
		
		return createViewerColumn(title, paths.toArray(new FeaturePath[paths.size()]), canModify, attributes != null, null, null, 50, 100);
	}

	
	public ViewerColumn createViewerColumn(String title, boolean canModify, FeaturePath... paths) {
		return createViewerColumn(title, paths, canModify, paths != null, null, null, 50, 100);
	}
	
	/**
	 * A column with no feature paths, not editable, sorted by the provider's text when it is a
	 * table column.
	 */
	public ViewerColumn createViewerColumn(String title, ILabelProvider labelProvider) {
		return createViewerColumn(title, labelProvider, 50, 100);
	}
	
	/**
	 * The column is sortable whenever the feature is non-null.
	 */
	public ViewerColumn createViewerColumn(String title, EAttribute feature, boolean canModify) {
		return createViewerColumn(title, new FeaturePath[] {FeaturePath.fromList(feature)}, canModify, feature != null, null, null, 50, 100);
	}
	
	public ViewerColumn createViewerColumn(String title, EAttribute feature, boolean canModify, Validator validator) {
		return createViewerColumn(title, new FeaturePath[] {FeaturePath.fromList(feature)}, canModify, feature != null, validator, null, 50, 100);
	}
	
	public ViewerColumn createViewerColumn(String title, EAttribute feature, boolean canModify, int weight, int minWidth) {
		return createViewerColumn(title, new FeaturePath[] {FeaturePath.fromList(feature)}, canModify, feature != null, null, null, weight, minWidth);
	}
	
	public ViewerColumn createViewerColumn(String title, EAttribute feature, boolean canModify, Validator validator, ColumnLabelProvider cellLabelProvider, int weight, int minWidth) {
		return createViewerColumn(title, new FeaturePath[] {FeaturePath.fromList(feature)}, canModify, feature != null, validator, cellLabelProvider, weight, minWidth);
	}
	
	public ViewerColumn createViewerColumn(String title, ILabelProvider cellLabelProvider, int weight, int minWidth) {
		return createViewerColumn(title, new FeaturePath[0], false, false, null, cellLabelProvider, weight, minWidth);
	}
	
	/**
	 * Creates a table or tree column to match the viewer and returns null for any other viewer
	 * without registering anything. When paths are given, the first path's last feature drives
	 * sorting and editing. The column is then recorded in the maps and given weight layout data.
	 */
	public ViewerColumn createViewerColumn(String title, final FeaturePath[] paths, boolean canModify, boolean sortable, final Validator validator, ILabelProvider cellLabelProvider, int weight, int minWidth) {
		
		ViewerColumn column = null;
		Widget widget = null;
		if (viewer instanceof TableViewer) {
			
			// A table column gets check style if any path ends in an EBoolean attribute; the loop
			// stops at the first such path.
			boolean containsEBoolean = false;
			for (FeaturePath path : paths) {
				int length = path.getFeaturePath().length;
				if (path.getFeaturePath() != null && path.getFeaturePath()[length - 1].getEType() == EcorePackage.Literals.EBOOLEAN) {
					containsEBoolean = true;
					break;
				}
			}
			
			if (containsEBoolean) {
				column = new TableViewerColumn((TableViewer) viewer, SWT.CHECK);
			} else {
				column = new TableViewerColumn((TableViewer) viewer, SWT.NONE);
			}
			
			widget = ((TableViewerColumn) column).getColumn();
			((TableViewerColumn)column).getColumn().setText(title);

		} else if (viewer instanceof TreeViewer) {
			// Tree columns are always created without check style.
			column = new TreeViewerColumn((TreeViewer) viewer, SWT.NONE);
			widget = ((TreeViewerColumn) column).getColumn();
			((TreeViewerColumn)column).getColumn().setText(title);
		} else {
			return null;
		}

		ColumnLabelProvider labelProvider = new CustomLabelProvider(paths, this.labelProvider, cellLabelProvider);
		
		column.setLabelProvider(labelProvider);
		
		if (paths != null && paths.length > 0) {
			// Only the first path counts: for paths [a.b, c], sorting and editing use feature b.
			int length = paths[0].getFeaturePath().length - 1;
			final EStructuralFeature feature = paths[0].getFeaturePath()[length];
			
			if (sortable) {
				if (column instanceof TableViewerColumn) {
					if (viewer instanceof TableViewer) {
						addColumnSorter(paths[0], (TableViewerColumn) column, (TableViewer) viewer);
					}
				} else if (column instanceof TreeViewerColumn) {
					if (viewer instanceof TreeViewer) {
						// The tree sorter receives the whole feature chain of the first path.
						addColumnSorter( (TreeViewerColumn) column, (TreeViewer) viewer, paths[0].getFeaturePath());
					}
				}
			}
				
			
			// Editing goes through the property source provider, with the feature name as the
			// property id. A value the validator rejects is not written, and no message is shown
			// here.
			if (canModify && feature != null) {
				column.setEditingSupport(new PropertyEditingSupport((ColumnViewer) viewer, propertySourceProvider, feature.getName()) {
					@Override
					protected void setValue(Object element, Object value) {
	
						if (validator == null || validator.isValid(element, (EAttribute)feature, value)) {
							super.setValue(element, value);
						}
					}
				});
			}
		} else {
			
			// With no paths, table columns are sorted by the cell provider's text; tree columns
			// get no sorter.
			if (column instanceof TableViewerColumn && viewer instanceof TableViewer) {
				addColumnSorter((TableViewerColumn) column, (TableViewer) viewer, cellLabelProvider);
			}
		}
		if (paths != null && paths.length > 0) {
			// Only columns with paths are recorded, so only they can be found by
			// setSortColumn(EStructuralFeature).
			featureColumnMap.put(paths, column);
		}
		columnMap.put(column, labelProvider);
		// Weight is a relative share of free width: two columns of weight 50 split the extra space
		// equally, each at least minWidth pixels.
		getViewerLayout().setColumnData(widget, new ColumnWeightData(weight, minWidth));
		
		return column;
	}	
	
	/**
	 * A CellLabelProvider is installed directly; any other provider is wrapped so that only cell
	 * text is set. Either way columnMap's entry is replaced, so filtering and sizing use the new
	 * text. A ColumnLabelProvider argument selects the more specific overload below.
	 */
	public void setCustomLabelProvider(ViewerColumn column, final ILabelProvider labelProvider) {

		if (labelProvider instanceof CellLabelProvider) {
			column.setLabelProvider((CellLabelProvider)labelProvider);
		} else {
			LOGGER.fine("LabelProvider of type '"+labelProvider.getClass()+"' received. This may result in incorrect update behavior.");
			column.setLabelProvider(new CellLabelProvider() {
				@Override
				public void update(ViewerCell cell) {
					Object element = cell.getElement();
					if (labelProvider != null) {
						cell.setText(labelProvider.getText(element));
					}
					
				}
			});
		}
		
		columnMap.put(column, labelProvider);
	}
	
	
	/**
	 * Delegates each column in columnMap to the subclass's sizeColumn.
	 */
	public void sizeColumns() {
		
		
		LOGGER.fine("Sizing columns");
		
		for (ViewerColumn column : columnMap.keySet()) {
			sizeColumn(column);
		}
	}
	
	public abstract void sizeColumn(ViewerColumn column);

	/**
	 * The column uses the provider directly, while columnMap gets an adapter forwarding getText,
	 * so filters and combos match the cell text.
	 */
	public void setCustomLabelProvider(ViewerColumn column, final ColumnLabelProvider labelProvider) {
		column.setLabelProvider(labelProvider);
		columnMap.put(column, new LabelProvider() {
			
			@Override
			public String getText(Object element) {
				return labelProvider.getText(element);
			}
			
		});
	}
	
	/**
	 * Removes the column only from columnMap. The SWT column, its featureColumnMap entry and its
	 * layout data remain; the column just stops taking part in filtering, sizing and visibility
	 * menus.
	 */
	public void removeColumn(ViewerColumn column) {
		if (column != null) {
			columnMap.remove(column);
		}
	}
	
	/**
	 * Comparison uses String.compareTo, so it is case-sensitive: "B" sorts before "a".
	 */
	public void addColumnSorter(final TableViewerColumn viewerColumn, TableViewer viewer, final ILabelProvider labelProvider) {
		TableColumnSorter cSorter = new TableColumnSorter(viewer, viewerColumn.getColumn()) {
			@Override
			protected int doCompare(Viewer compareViewer, Object e1,
			        Object e2) {
				String labelString1 = labelProvider.getText(e1);
				String labelString2 = labelProvider.getText(e2);
				// A null label compares as equal to anything.
				if(labelString1!=null && labelString2!=null) {
					return labelString1.compareTo(labelString2);
				} else {
					return 0;
				}
			}
		};
		cSorter.setSorter(cSorter, TableColumnSorter.NONE);
	}
	
	@Deprecated
	public void addColumnSorter(EStructuralFeature feature, TableViewerColumn viewerColumn, TableViewer viewer) {
		TableColumnSorter cSorter = new EStructuralFeatureTableColumnSorter(viewer, viewerColumn.getColumn(), feature);
		cSorter.setSorter(cSorter, TableColumnSorter.NONE);
	}

	/**
	 * Uses this widget's own viewer, which must be a TableViewer.
	 */
	public void addColumnSorter(EStructuralFeature feature, TableViewerColumn viewerColumn ) {
		TableColumnSorter cSorter = new EStructuralFeatureTableColumnSorter((TableViewer)getViewer(), viewerColumn.getColumn(), feature);
		cSorter.setSorter(cSorter, TableColumnSorter.NONE);
	}
	
	public void addColumnSorter(FeaturePath featurePath, TableViewerColumn viewerColumn, TableViewer viewer) {
		TableColumnSorter cSorter = new EStructuralFeatureTableColumnSorter(viewer, viewerColumn.getColumn(), featurePath);
		cSorter.setSorter(cSorter, TableColumnSorter.NONE);
	}
	
	/**
	 * Sorts tree rows by following the given feature chain.
	 */
	public void addColumnSorter(TreeViewerColumn viewerColumn, TreeViewer viewer, EStructuralFeature... feature) {
		TreeColumnSorter cSorter = new EStructuralFeatureTreeColumnSorter(viewer, viewerColumn.getColumn(), feature);
		cSorter.setSorter(cSorter, TreeColumnSorter.NONE);
	}
	
	protected void addColumnSorter(FeaturePath featurePath, TreeViewerColumn viewerColumn, TreeViewer viewer) {
		if (viewer instanceof TreeViewer){
			TreeColumnSorter cSorter = new FeaturePathTreeColumnSorter(viewer, viewerColumn.getColumn(), featurePath);
			cSorter.setSorter(cSorter, TreeColumnSorter.NONE);
		}
	}
	
	
	/**
	 * Fill the tool bar with any contributions desired. The default implementation adds nothing.
	 */
	public void fillToolbar (ToolBarManager manager){
	}
	
	/**
	 * Returns null before the viewer is created.
	 */
	public IContentProvider getContentProvider() {
		StructuredViewer viewer = getViewer();
		if (viewer != null) {
			return viewer.getContentProvider();
		}
		return null;
	}
	
	/**
	 * getDatabindingContext never returns null, so a context is always disposed here, even one
	 * created by this call. Bindings are disposed before the controls they observe, and
	 * super.dispose runs last so that child widgets still exist during cleanup.
	 */
	@Override
	public void dispose() {
		if (getDatabindingContext() != null) {
			getDatabindingContext().dispose();
		}
		// The menu service's contributions are released before the managers that hold them are
		// disposed.
		if (PlatformUI.isWorkbenchRunning()) {
			IMenuService menuService = PlatformUI.getWorkbench().getService(IMenuService.class);
			if (toolBarManager != null)
				menuService.releaseContributions(toolBarManager);
			menuService.releaseContributions(contextMenu);
		}
		if (toolBarManager != null)
			toolBarManager.dispose();
		contextMenu.dispose();
		super.dispose();
	}
	
	/**
	 * The realm is resolved on every call but used only on the first call, since the context is
	 * cached afterwards.
	 */
	protected DataBindingContext getDatabindingContext() {
		Realm realm = Realm.getDefault();
		if (realm == null) {
			realm = new DefaultRealm();
		}
		if (dbc == null) {
			dbc = new DataBindingContext(realm);
		}
		return dbc;
	}
	
	/**
	 * If several columns match, the last one found in HashMap order wins; if none match, null is
	 * passed to the abstract overload.
	 */
	public void setSortColumn(EStructuralFeature feature) {
		// The column whose first path ends in the feature is sorted.
		ViewerColumn tvc = null;
		for (Map.Entry<FeaturePath[], ViewerColumn> entry : featureColumnMap.entrySet()) {
			EStructuralFeature[] path = entry.getKey()[0].getFeaturePath();
			if (path[path.length - 1] == feature) {
				tvc = entry.getValue();
			}
		}
		setSortColumn(tvc);
	}
	
	/**
	 * Subclasses apply sorting for the given column and may receive null.
	 */
	public abstract void setSortColumn(ViewerColumn viewerColumn);
	
}
