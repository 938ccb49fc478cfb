/*
 * Drives the table viewer widget on a real shell: its columns, search, filters, header sorting,
 * cell editing, check boxes, column hiding, column filter combos, auto-sizing, label providers and
 * realm handling. Most tests call build, which adds the four shared columns from the base fixture,
 * feeds an observable list of three persons and opens the shell. The tests then fire SWT events or
 * type into the widget's search box. They read the visible rows back through the base helpers.
 * JUnit creates a new instance per test, so each test starts from fresh persons and a fresh widget
 * field.
 */
package com.quaterio.appfw.ui.viewerwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quaterio.appfw.ui.DefaultRealm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;
import org.junit.Test;

public class TableViewerWidgetTest extends WidgetTestBase {
	/**
	 * Three persons with distinct names, ages and cities; the tests' row expectations are traced
	 * from these values.
	 */
	private final EObject ann = person("Ann", 33, "Berlin"), bob = person("Bob", 4, "Bonn"), cid = person("Cid", 100, "Agra");
	private WritableList<Object> list;
	private TableViewerWidget widget;

	/** A widget with a column of each createViewerColumn form, over an observable list. */
	private Table build(TableViewerWidget tableWidget) {
		// The field is set so tests can reach the widget after build returns. The label column's
		// provider puts "#" before the name, and the search and sort tests rely on that prefix.
		widget = tableWidget;
		createColumns(widget, new LabelProvider() {
			@Override
			public String getText(Object element) {
				return "#" + ((EObject) element).eGet(NAME);
			}
		});
		// The list is bound to the display realm and starts as a copy of the three persons, so
		// adding to it later shows a new row through the observable content provider; the third
		// argument is the element type, left null.
		list = new WritableList<Object>(DisplayRealm.getRealm(display), new ArrayList<Object>(Arrays.asList(ann, bob, cid)), null);
		widget.setContentProvider(new ObservableListContentProvider());
		widget.setInput(list);
		// Opening the shell and draining events creates the table items before the tests read
		// them.
		show();
		return widget.getTableViewer().getTable();
	}

	private Table build() {
		return build(new TableViewerWidget(shell, SWT.NONE, "table"));
	}

	@Test
	public void showsEveryColumnFormOverBothContentProviders() {
		Table table = build();
		// Row 0 shows the name, the age as text, the city reached through the address path, and
		// the label text "#Ann".
		assertEquals(Arrays.asList("Ann", "33", "Berlin", "#Ann"), Arrays.asList(table.getItem(0).getText(0),
				table.getItem(0).getText(1), table.getItem(0).getText(2), table.getItem(0).getText(3)));
		// Dan has no city and so no address object; adding him to the observable list is enough to
		// add his row.
		list.add(person("Dan", 5, null));
		assertEquals(Arrays.asList("Ann", "Bob", "Cid", "Dan"), column(table, 0));

		// Switching to an array content provider with a plain list replaces the rows, in the
		// list's order: Cid before Ann.
		widget.setContentProvider(ArrayContentProvider.getInstance());
		widget.setInput(Arrays.asList(cid, ann));
		assertEquals(Arrays.asList("Agra", "Berlin"), column(table, 2));
	}

	@Test
	public void searchMatchesAnyColumnIgnoringCaseWithStarAsWildcard() {
		Table table = build();
		// "BER" finds Ann only through her city, Berlin, so case is ignored and columns other than
		// the name are searched; type returns true because it found a text field.
		assertTrue(type(widget, "BER"));
		assertEquals(Arrays.asList("Ann"), column(table, 0));
		// "b*n" matches Berlin for Ann and Bob or Bonn for Bob, while nothing of Cid's contains a
		// b.
		type(widget, "b*n");
		assertEquals(Arrays.asList("Ann", "Bob"), column(table, 0));
		// Ann's age 33 would match if the dot stood for any character, so getting no rows shows
		// that the dot is taken literally.
		type(widget, "3.");
		assertEquals(0, table.getItemCount());
		type(widget, "");
		assertEquals(3, table.getItemCount());
	}

	@Test
	public void searchSkipsExcludedAndRemovedColumnsAndFiltersCanBeSetOrAdded() {
		// With city excluded from search and the label column removed, "ber" (found only in
		// Berlin) and "#" (found only in label texts) each match no row.
		Table table = build();
		((Filter) widget.getFilter()).excludeFromSearch(city);
		widget.removeColumn(label);
		type(widget, "ber");
		assertEquals(0, table.getItemCount());
		type(widget, "#");
		assertEquals(0, table.getItemCount());

		// Keeps persons older than 18, that is Ann at 33 and Cid at 100.
		AbstractViewerFilter adults = new AbstractViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parent, Object element) {
				return (Integer) ((EObject) element).eGet(AGE) > 18;
			}
		};
		// Two rows show even though "#" was the last search, so setFilter replaces the search
		// filter instead of adding to it.
		widget.setFilter(adults);
		assertEquals(Arrays.asList("Ann", "Cid"), column(table, 0));
		// addFilter appends, so the new search filter sits at index 1 behind the age filter; a row
		// must pass both, which leaves only Cid for "c".
		widget.addFilter(new Filter(widget.columnMap));
		((AbstractViewerFilter) widget.getViewer().getFilters()[1]).setSearchText("c");
		// The search text is set on the filter directly, so the viewer is refreshed to run its
		// filters again.
		widget.getViewer().refresh();
		assertEquals(Arrays.asList("Cid"), column(table, 0));
	}

	@Test
	public void headerClicksSortAscendingDescendingThenNot() {
		// Three clicks on one header cycle through ascending, descending and unsorted; ages
		// compare as numbers, putting 4 before 33 before 100.
		Table table = build();
		Event click = new Event();
		((TableViewerColumn) age).getColumn().notifyListeners(SWT.Selection, click);
		assertEquals(Arrays.asList("4", "33", "100"), column(table, 1));
		((TableViewerColumn) age).getColumn().notifyListeners(SWT.Selection, click);
		assertEquals(Arrays.asList("100", "33", "4"), column(table, 1));
		assertEquals(SWT.DOWN, table.getSortDirection());
		((TableViewerColumn) age).getColumn().notifyListeners(SWT.Selection, click);
		// With no sort column, the rows go back to list order: Ann 33, Bob 4, Cid 100.
		assertEquals(Arrays.asList("33", "4", "100"), column(table, 1));
		assertEquals(null, table.getSortColumn());

		((TableViewerColumn) city).getColumn().notifyListeners(SWT.Selection, click);
		// The city column sorts through its address path: Agra, Berlin, Bonn.
		assertEquals(Arrays.asList("Agra", "Berlin", "Bonn"), column(table, 2));
		// setSortColumn takes the attribute and marks the matching header as the table's sort
		// column.
		widget.setSortColumn(NAME);
		assertEquals(Arrays.asList("Ann", "Bob", "Cid"), column(table, 0));
		assertSame(((TableViewerColumn) name).getColumn(), table.getSortColumn());
		// After Ann is renamed "zed", sorting by the label column uses the current label texts, so
		// "#zed" comes last.
		ann.eSet(NAME, "zed");
		widget.setSortColumn(label);
		assertEquals(Arrays.asList("#Bob", "#Cid", "#zed"), column(table, 3));
	}

	@Test
	public void doubleClickEditsThroughThePropertySourceAndTheValidatorRefuses() {
		// Built without build, so the only column is the editable one created below, over two
		// rows.
		widget = new TableViewerWidget(shell, SWT.NONE, "table");
		// The property source reads and writes the name of the element being edited; its single
		// text descriptor supplies the text cell editor.
		widget.setPropertySourceProvider(element -> new IPropertySource() {
			public Object getEditableValue() {
				return element;
			}

			public IPropertyDescriptor[] getPropertyDescriptors() {
				return new IPropertyDescriptor[] { new TextPropertyDescriptor("name", "Name") };
			}

			public Object getPropertyValue(Object id) {
				return ((EObject) element).eGet(NAME);
			}

			public boolean isPropertySet(Object id) {
				return true;
			}

			public void resetPropertyValue(Object id) {
			}

			public void setPropertyValue(Object id, Object value) {
				((EObject) element).eSet(NAME, value);
			}
		});
		// The validator refuses the empty string and accepts any other value.
		widget.createViewerColumn("Name", NAME, true, (model, attribute, value) -> !"".equals(value));
		widget.setContentProvider(ArrayContentProvider.getInstance());
		widget.setInput(Arrays.asList(ann, bob));
		show();
		Table table = widget.getTableViewer().getTable();

		// Renaming Bob writes through the property source, and the refreshed row shows the new
		// text.
		edit(table, 1, "Rob");
		assertEquals("Rob", bob.eGet(NAME));
		assertEquals("Rob", table.getItem(1).getText(0));
		// An empty name is refused: Ann keeps her name and no cell editor stays active.
		edit(table, 0, "");
		assertEquals("Ann", ann.eGet(NAME));
		assertFalse(widget.getTableViewer().isCellEditorActive());
	}

	private void edit(Table table, int row, String value) {
		// Double-clicks 3 pixels inside the first cell, halfway down, with button 1 and a click
		// count of 2; the assertion below checks that a cell editor opened.
		Rectangle bounds = table.getItem(row).getBounds(0);
		Event event = new Event();
		event.x = bounds.x + 3;
		event.y = bounds.y + bounds.height / 2;
		event.button = 1;
		event.count = 2;
		table.notifyListeners(SWT.MouseDoubleClick, event);
		Text text = null;
		// The cell editor is a Text child of the table; the loop keeps the last one it finds.
		for (Control child : table.getChildren()) {
			text = child instanceof Text ? (Text) child : text;
		}
		assertNotNull("no cell editor opened", text);
		text.setText(value);
		// DefaultSelection, as sent by pressing Enter, commits the value.
		text.notifyListeners(SWT.DefaultSelection, new Event());
	}

	@Test
	public void checkboxTableChecksAndFilters() {
		// The same build runs with the checkbox variant, whose table carries the SWT.CHECK style.
		CheckboxTableViewerWidget checkWidget = new CheckboxTableViewerWidget(shell, SWT.NONE, "check");
		Table table = build(checkWidget);
		assertTrue((table.getStyle() & SWT.CHECK) != 0);
		// One check set through the viewer and one set on the SWT item both appear in
		// getCheckedElements, in row order: Bob, then Cid.
		checkWidget.getTableViewer().setChecked(bob, true);
		table.getItem(2).setChecked(true);
		assertEquals(Arrays.asList(bob, cid), Arrays.asList(checkWidget.getTableViewer().getCheckedElements()));
		// "b" keeps Ann (through Berlin) and Bob; the age click below then orders them Bob 4, Ann
		// 33.
		type(checkWidget, "b");
		((TableViewerColumn) age).getColumn().notifyListeners(SWT.Selection, new Event());
		assertEquals(Arrays.asList("Bob", "Ann"), column(table, 0));
		// The check moves with Bob to row 0, and Cid, now filtered out, is no longer reported as
		// checked.
		assertTrue(table.getItem(0).getChecked());
		assertEquals(Arrays.asList(bob), Arrays.asList(checkWidget.getTableViewer().getCheckedElements()));
		type(checkWidget, "ann");
		assertEquals(Arrays.asList("Ann"), column(table, 0));
	}

	@Test
	public void ownLabelProviderPassesTextColoursAndImages() {
		final Color red = display.getSystemColor(SWT.COLOR_RED);
		final Image image = display.getSystemImage(SWT.ICON_INFORMATION);
		widget = new TableViewerWidget(shell, SWT.NONE, "strings");
		// A ColumnLabelProvider column passes its text, image and both colours through to the
		// cell.
		widget.createViewerColumn("Text", new ColumnLabelProvider() {
			public String getText(Object element) {
				return element + "!";
			}

			public Image getImage(Object element) {
				return image;
			}

			public Color getForeground(Object element) {
				return red;
			}

			public Color getBackground(Object element) {
				return red;
			}
		});
		widget.setContentProvider(ArrayContentProvider.getInstance());
		// The input is plain strings, each shown with "!" appended, and the items are read without
		// opening the shell.
		widget.setInput(new String[] { "a" });
		Table table = widget.getTableViewer().getTable();
		assertEquals("a!", table.getItem(0).getText(0));
		assertSame(image, table.getItem(0).getImage(0));
		assertEquals(red, table.getItem(0).getForeground(0));
		assertEquals(red, table.getItem(0).getBackground(0));
	}

	@Test
	public void visibleColumnsAndTheColumnsMenuHideAndShow() {
		Table table = build();
		// Showing only the name column leaves the other columns at width 0.
		widget.setVisibleColumns((TableViewerColumn) name);
		assertTrue(table.getColumn(0).getWidth() > 0);
		assertEquals(0, table.getColumn(1).getWidth());
		assertEquals(0, table.getColumn(2).getWidth());

		// addVisibilityMenu adds a "Columns" submenu to the table menu; Show events fill each menu
		// before its items are read.
		widget.addVisibilityMenu();
		Menu menu = table.getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		Menu columns = menu.getItem(0).getMenu();
		assertEquals("Columns", menu.getItem(0).getText());
		columns.notifyListeners(SWT.Show, new Event());
		for (MenuItem item : columns.getItems()) {
			// Age starts unchecked because it is hidden; checking it and firing Selection gives it
			// width again, while City stays hidden.
			if (item.getText().equals("Age")) {
				assertFalse(item.getSelection());
				item.setSelection(true);
				item.notifyListeners(SWT.Selection, new Event());
			}
		}
		assertTrue(table.getColumn(1).getWidth() > 0);
		assertEquals(0, table.getColumn(2).getWidth());
		// Resizing the shell does not widen the hidden label column.
		shell.setSize(700, 500);
		assertEquals(0, table.getColumn(3).getWidth());
	}

	@Test
	public void columnFilterCombosOfferTheElementsAndFilterOnPickOrTyping() {
		// Runs once for each value of the constructor's boolean flag, with a freshly built widget
		// each time.
		for (boolean withoutSearchBox : new boolean[] {false, true}) {
			Table table = build(new TableViewerWidget(shell, SWT.NONE, "table", withoutSearchBox));
			Composite controls = widget.createColumnFilterControls(shell);
			CCombo combo = null;
			Control[] children = controls.getChildren();
			// Each combo comes right after the Label holding its column title, so the City combo
			// is the next child.
			for (int i = 0; i < children.length; i++) {
				if (children[i] instanceof Label && ((Label) children[i]).getText().equals("City")) {
					combo = (CCombo) children[i + 1];
				}
			}
			// The combo offers each row's city in input order.
			assertEquals(Arrays.asList("Berlin", "Bonn", "Agra"), Arrays.asList(combo.getItems()));
			// Picking index 1, Bonn, leaves only Bob.
			combo.select(1);
			combo.notifyListeners(SWT.Selection, new Event());
			assertEquals(Arrays.asList("Bob"), column(table, 0));
			// Typed text takes effect on key release, which gives Ann and Cid here.
			combo.setText("a");
			combo.notifyListeners(SWT.KeyUp, new Event());
			assertEquals(Arrays.asList("Ann", "Cid"), column(table, 0));
		}
	}

	@Test
	public void autoSizeColumnsFitTheirContentButHiddenOnesStayHidden() {
		// Uses the AUTO_SIZE_COLUMN style; the second column is hidden at once.
		widget = new TableViewerWidget(shell, AbstractViewerWidget.AUTO_SIZE_COLUMN, "sized");
		ViewerColumn first = widget.createViewerColumn("N", NAME, false, 1, 1);
		widget.createViewerColumn("A", AGE, false, 1, 1);
		widget.setVisibleColumns((TableViewerColumn) first);
		WritableList<Object> rows = new WritableList<Object>(DisplayRealm.getRealm(display));
		rows.add(ann);
		widget.setContentProvider(new ObservableListContentProvider());
		widget.setInput(rows);
		Table table = widget.getTableViewer().getTable();
		// The column is shrunk to 2 pixels by hand; adding a longer name to the observable list
		// widens it past its first width, while the hidden column stays at 0.
		int width = table.getColumn(0).getWidth();
		table.getColumn(0).setWidth(2);
		rows.add(person("A much longer name than Ann", 1, null));
		assertTrue(table.getColumn(0).getWidth() > width);
		assertEquals(0, table.getColumn(1).getWidth());

		// Without the style, the hand-set width of 2 survives setInput.
		TableViewerWidget plain = new TableViewerWidget(shell, SWT.NONE, "plain");
		plain.createViewerColumn("N", NAME, false, 1, 1);
		plain.getTableViewer().getTable().getColumn(0).setWidth(2);
		plain.setContentProvider(ArrayContentProvider.getInstance());
		plain.setInput(Arrays.asList(ann));
		assertEquals(2, plain.getTableViewer().getTable().getColumn(0).getWidth());
	}

	@Test
	public void customLabelProvidersChangeTextAndSearch() {
		Table table = build();
		// Replacement label providers, one of each kind, take over the name and city texts once
		// the viewer refreshes.
		widget.setCustomLabelProvider(name, new LabelProvider() {
			@Override
			public String getText(Object element) {
				return "plain " + ((EObject) element).eGet(AGE);
			}
		});
		widget.setCustomLabelProvider(city, new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return "cell " + ((EObject) element).eGet(NAME);
			}
		});
		widget.getViewer().refresh();
		assertEquals("plain 33", table.getItem(0).getText(0));
		assertEquals("cell Ann", table.getItem(0).getText(2));
		// The search uses the replaced texts: "plain 4" matches only Bob's age text, "cell c" only
		// Cid's, and the old city Agra matches nothing.
		type(widget, "plain 4");
		assertEquals(Arrays.asList("cell Bob"), column(table, 2));
		type(widget, "cell c");
		assertEquals(Arrays.asList("plain 100"), column(table, 0));
		type(widget, "Agra");
		assertEquals(0, table.getItemCount());
	}

	@Test
	public void bindingContextRunsInADefaultRealmOutsideARealm() {
		// There is no default realm at the start; building outside any realm installs a
		// DefaultRealm as default, and disposing it restores null.
		assertEquals(null, Realm.getDefault());
		build();
		assertTrue(Realm.getDefault() instanceof DefaultRealm);
		((DefaultRealm) Realm.getDefault()).dispose();
		assertEquals(null, Realm.getDefault());

		final List<Realm> seen = new ArrayList<Realm>();
		// Inside a running display realm, creating the widget and setting its input leave that
		// realm as the default.
		Realm.runWithDefault(DisplayRealm.getRealm(display), () -> {
			TableViewerWidget inner = new TableViewerWidget(shell, SWT.NONE, "inner");
			inner.setContentProvider(ArrayContentProvider.getInstance());
			inner.setInput(Arrays.asList(ann));
			seen.add(Realm.getDefault());
		});
		assertSame(DisplayRealm.getRealm(display), seen.get(0));
	}
}
