/*
 * Activator of the test bundle that drives the example from inside the running workbench. start
 * only spawns a thread, which polls every 200 ms until the workbench runs and its active page has
 * an editor, then runs report on the UI thread, where all SWT calls must happen. report reads
 * widget state, shows menus and fires tool items by sending SWT events directly, and prints each
 * result as a probe key=value line for WorkbenchIT. Closing the workbench is attempted whatever
 * happens.
 */
package com.quaterio.appfw.ui.probe;

import com.quaterio.appfw.ui.Activator;
import com.quaterio.appfw.ui.viewerwidget.CustomLabelProvider;
import com.quaterio.appfw.ui.viewerwidget.TableViewerWidget;
import com.quaterio.appfw.ui.viewerwidget.TreeViewerWidget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activator of the test bundle: once the example's editor is open, it prints what the widgets show
 * and do as "probe key=value" lines, then closes the workbench.
 */
public class Probe implements BundleActivator {
	/**
	 * Command id of the tool item that the probe's own widget contributes.
	 */
	private static final String COMMAND = "com.quaterio.appfw.ui.example.remove";
	/**
	 * Written inside syncExec on the UI thread and read by the polling thread.
	 */
	private IEditorPart editor;

	@Override
	public void start(BundleContext context) {
		// start runs while the framework is still starting, before the workbench exists, so
		// waiting here would hold up startup.
		new Thread(this::run).start();
	}

	@Override
	public void stop(BundleContext context) {
	}

	private void run() {
		try {
			while (!PlatformUI.isWorkbenchRunning() || editor == null) {
				Thread.sleep(200);
				if (PlatformUI.isWorkbenchRunning()) {
					PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
						IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
						// Window or page may still be missing during start-up; then editor stays
						// null and the loop goes on.
						editor = window == null || window.getActivePage() == null ? null : window.getActivePage().getActiveEditor();
					});
				}
			}
			PlatformUI.getWorkbench().getDisplay().syncExec(this::report);
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			// Closing in finally ends the workbench run even after a failure, so the child JVM
			// does not sit until WorkbenchIT's timeout.
			PlatformUI.getWorkbench().getDisplay().syncExec(() -> PlatformUI.getWorkbench().close());
		}
	}

	private static void print(String key, Object value) {
		System.out.println("probe " + key + "=" + value);
	}

	/**
	 * Depth-first search: the control itself if it matches, else the first match in child order,
	 * or null.
	 */
	private static <T> T find(Control control, Class<T> type) {
		if (type.isInstance(control)) {
			return type.cast(control);
		}
		T found = null;
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				// Once something is found, later children are not searched.
				found = found == null ? find(child, type) : found;
			}
		}
		return found;
	}

	private static List<String> texts(Item[] items) {
		List<String> texts = new ArrayList<String>();
		for (Item item : items) {
			texts.add(item.getText());
		}
		return texts;
	}

	/**
	 * Selects the element, then fires every tool item labelled Remove; nothing happens if there is
	 * none.
	 */
	private static void click(TableViewerWidget widget, Object element) {
		widget.getViewer().setSelection(new StructuredSelection(element));
		for (ToolItem item : widget.getToolBar().getItems()) {
			if (item.getText().equals("Remove")) {
				item.notifyListeners(SWT.Selection, new Event());
			}
		}
	}

	private void report() {
		Bundle bundle = Platform.getBundle("com.quaterio.appfw.ui");
		// True only if the plug-in bundle is ACTIVE and its Activator's shared instance belongs to
		// it.
		print("started", bundle.getState() == Bundle.ACTIVE && Activator.getDefault().getBundle() == bundle);

		TableViewerWidget widget = find(editor.getSite().getShell(), TableViewerWidget.class);
		Table table = widget.getTableViewer().getTable();
		ImageRegistry registry = Activator.getDefault().getImageRegistry();
		// Column 3 is Done: row 0 (Plan the release, not done) must show the disabled image, row 2
		// (Update the docs, done) the enabled one, and the two images must differ.
		print("images", Arrays.asList(table.getItem(0).getImage(3) == registry.get("checkbox-disabled"),
				table.getItem(2).getImage(3) == registry.get("checkbox-enabled"), registry.get("checkbox-enabled") != registry.get("checkbox-disabled")));
		// A label provider built with null arguments serves only to check that an image registered
		// from a bundle path can be read back.
		CustomLabelProvider labels = new CustomLabelProvider(null, null, null);
		labels.registerImage("probe", bundle, "icons/full/lupe.png");
		print("registered", labels.getImage("probe") != null);

		print("toolbar", texts(widget.getToolBar().getItems()));
		Menu menu = table.getMenu();
		// SWT.Show is sent by hand so the menu's show listeners fill in its items, as when it
		// opens.
		menu.notifyListeners(SWT.Show, new Event());
		print("popup", texts(menu.getItems()));

		Tree tree = find(editor.getSite().getShell(), TreeViewerWidget.class).getTreeViewer().getTree();
		tree.getMenu().notifyListeners(SWT.Show, new Event());
		// Item 0 of the tree menu carries the Columns submenu, shown the same way.
		Menu columns = tree.getMenu().getItem(0).getMenu();
		columns.notifyListeners(SWT.Show, new Event());
		List<Boolean> checks = new ArrayList<Boolean>();
		for (MenuItem item : columns.getItems()) {
			// Check marks are recorded before Done is unchecked; setSelection sends no event, so
			// the Selection listener is notified explicitly.
			checks.add(item.getSelection());
			if (item.getText().equals("Done")) {
				item.setSelection(false);
				item.notifyListeners(SWT.Selection, new Event());
			}
		}
		// The layout applies the width change before column 3 (Done) is read.
		tree.getShell().layout(true, true);
		print("columnsMenu", checks + " done width " + tree.getColumn(3).getWidth());

		Object first = table.getItem(0).getData();
		click(widget, first);
		// The handler must have removed the selected row from the input list itself.
		print("removed", !((List<?>) widget.getViewer().getInput()).contains(first));

		Shell shell = new Shell(table.getDisplay());
		try {
			TableViewerWidget own = new TableViewerWidget(shell, SWT.NONE, "probe") {
				@Override
				public void fillToolbar(ToolBarManager manager) {
					manager.add(new CommandContributionItem(new CommandContributionItemParameter(PlatformUI.getWorkbench(), null, COMMAND, SWT.PUSH)));
				}
			};
			// An ArrayList copy, because Arrays.asList alone is fixed-size and removing from it
			// would throw.
			List<String> rows = new ArrayList<String>(Arrays.asList("x", "y"));
			own.setContentProvider(ArrayContentProvider.getInstance());
			own.setInput(rows);
			click(own, "x");
			print("ownItemRemoved", rows);
		} catch (RuntimeException e) {
			// A failure is printed as the value, so the test shows the exception instead of [y].
			print("ownItemRemoved", e);
		}
		shell.dispose();

		table.setFocus();
		// After the table gets focus, the editor site's selection provider must be that table's
		// viewer.
		print("selectionProvider", editor.getEditorSite().getSelectionProvider() == widget.getViewer());
	}
}
