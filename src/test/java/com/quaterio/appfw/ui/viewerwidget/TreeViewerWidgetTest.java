/*
 * Tests the tree viewer widget over a small hierarchy: root holds Bob with child Fay, Ann with
 * child Dan and grandchild Eve, and Cid. build adds the base fixture's four columns, with the
 * label column showing each person's tags list, and sets root as input through the children
 * content provider, so root itself is never a row. Tests then click headers, type into the search
 * box or fire drops, and compare the expanded rows from rows. The drag-and-drop test routes moves
 * through an EMF editing domain so that undo can be checked.
 */
package com.quaterio.appfw.ui.viewerwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;

import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.databinding.FeaturePath;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Test;

public class TreeViewerWidgetTest extends WidgetTestBase {
	/**
	 * Children are created before their parents because person adds them to the parent's
	 * containment list as it builds the parent.
	 */
	private final EObject eve = person("Eve", 7, null), dan = person("Dan", 30, null, eve), fay = person("Fay", 2, null),
			bob = person("Bob", 4, "Bonn", fay), ann = person("Ann", 33, "Berlin", dan), cid = person("Cid", 100, "Agra"),
			root = person("root", 0, null, bob, ann, cid);
	private final ChildrenProvider provider = new ChildrenProvider();
	private TreeViewerWidget widget;

	private Tree build(TreeViewerWidget treeWidget) {
		widget = treeWidget;
		createColumns(widget, new LabelProvider() {
			@Override
			public String getText(Object element) {
				// String.valueOf of the tags list, which reads "[]" while a person has no tags.
				return String.valueOf(((EObject) element).eGet(TAGS));
			}
		});
		widget.setContentProvider(provider);
		widget.setInput(root);
		show();
		return widget.getTreeViewer().getTree();
	}

	@Test
	public void showsTheHierarchyInColumns() {
		Tree tree = build(new TreeViewerWidget(shell, SWT.NONE, "tree"));
		assertSame(provider, widget.getContentProvider());
		widget.getTreeViewer().expandAll();
		// Indentation shows depth: Fay under Bob, Dan under Ann and Eve under Dan.
		assertEquals(Arrays.asList("Bob", " Fay", "Ann", " Dan", "  Eve", "Cid"), rows(tree));
		// getItem counts only top-level items, so item 1 is Ann.
		assertEquals("Berlin", tree.getItem(1).getText(2));
		assertEquals("33", tree.getItem(1).getText(1));
	}

	@Test
	public void searchKeepsAncestorsShowsChildrenOfAMatchAndExpands() {
		Tree tree = build(new TreeViewerWidget(shell, SWT.NONE, "tree"));
		// "DA*" matches Dan; Ann stays as his ancestor and Eve shows as Dan's child, all expanded.
		type(widget, "DA*");
		assertEquals(Arrays.asList("Ann", " Dan", "  Eve"), rows(tree));
		type(widget, "");
		assertEquals(3, tree.getItemCount());
		for (int i = 0; i < 8; i++) {
			// New matches come expanded in every widget, whatever the listeners' hash order.
			tree = build(new TreeViewerWidget(shell, SWT.NONE, "tree" + i));
			// In each fresh widget, searching "fay" and then "eve" checks that the second search's
			// match still comes out expanded.
			type(widget, "fay");
			type(widget, "eve");
			assertEquals(Arrays.asList("Ann", " Dan", "  Eve"), rows(tree));
		}
	}

	@Test
	public void headerClicksSortTreeColumnsByFeatureAndPath() {
		Tree tree = build(new TreeViewerWidget(shell, SWT.NONE, "tree"));
		Event click = new Event();
		((TreeViewerColumn) age).getColumn().notifyListeners(SWT.Selection, click);
		assertEquals(Arrays.asList("Bob", "Ann", "Cid"), rows(tree));
		((TreeViewerColumn) age).getColumn().notifyListeners(SWT.Selection, click);
		assertEquals(Arrays.asList("Cid", "Ann", "Bob"), rows(tree));
		assertEquals(SWT.DOWN, tree.getSortDirection());
		((TreeViewerColumn) age).getColumn().notifyListeners(SWT.Selection, click);
		assertEquals(null, tree.getSortColumn());
		assertEquals(Arrays.asList("Bob", "Ann", "Cid"), rows(tree));

		((TreeViewerColumn) city).getColumn().notifyListeners(SWT.Selection, click);
		assertEquals(Arrays.asList("Cid", "Ann", "Bob"), rows(tree));
		widget.setSortColumn(NAME);
		assertEquals(Arrays.asList("Ann", "Bob", "Cid"), rows(tree));

		((List<Object>) cid.eGet(TAGS)).add("a");
		((List<Object>) bob.eGet(TAGS)).add("b");
		widget.addColumnSorter(FeaturePath.fromList(TAGS), (TreeViewerColumn) label, widget.getTreeViewer());
		widget.setSortColumn(label);
		assertEquals(Arrays.asList("Ann", "Cid", "Bob"), rows(tree));
	}

	@Test
	public void checkboxTreeChecksAndFilters() {
		CheckboxTreeViewerWidget checkWidget = new CheckboxTreeViewerWidget(shell, SWT.NONE, "check");
		Tree tree = build(checkWidget);
		checkWidget.getTreeViewer().expandAll();
		checkWidget.getTreeViewer().setChecked(dan, true);
		tree.getItem(2).setChecked(true);
		assertEquals(Arrays.asList(dan, cid), Arrays.asList(checkWidget.getTreeViewer().getCheckedElements()));
		type(checkWidget, "fay");
		assertEquals(Arrays.asList("Bob", " Fay"), rows(tree));
	}

	@Test
	public void dragAndDropMovesOntoBesideOrToTheTopThroughTheCommandStack() throws Exception {
		// An editing domain with a basic command stack, so each drop becomes a command that can be
		// undone.
		AdapterFactoryEditingDomain domain = new AdapterFactoryEditingDomain(new ReflectiveItemProviderAdapterFactory(), new BasicCommandStack());
		Tree tree = build(new TreeViewerWidget(shell, SWT.NONE, "free"));
		widget.enableDragAndDrop(domain, CHILDREN);
		widget.getTreeViewer().expandAll();
		rows(tree);
		TreeItem bobItem = tree.getItem(0), annItem = tree.getItem(1), danItem = annItem.getItem(0), cidItem = tree.getItem(2);

		// Dropping Cid on the middle of Ann makes Cid Ann's last child; undo restores both lists.
		drop(cidItem, annItem, 0.5);
		assertEquals(Arrays.asList(dan, cid), ann.eGet(CHILDREN));
		domain.getCommandStack().undo();
		assertEquals(Arrays.asList(dan), ann.eGet(CHILDREN));
		assertEquals(Arrays.asList(bob, ann, cid), root.eGet(CHILDREN));
		// Dropping Dan near the top of Bob places him beside Bob, on root's level.
		drop(danItem, bobItem, 0.1);
		assertSame(root, dan.eContainer());
		// Dropping Fay on empty space moves her to the top level.
		drop(bobItem.getItem(0), null, 0);
		assertSame(root, fay.eContainer());

		// A new shell and widget for the three-argument enableDragAndDrop; the model keeps the
		// moves made above.
		shell.dispose();
		openShell();
		tree = build(new TreeViewerWidget(shell, SWT.NONE, "known"));
		widget.enableDragAndDrop(domain, CHILDREN, true);
		widget.getTreeViewer().expandAll();
		rows(tree);
		TreeItem eveItem = tree.getItem(3).getItem(0);
		// After these two drops Eve is still under Dan; next, dropping item 4 low on Eve puts Fay
		// under Dan, and a text-only drop onto Eve leaves Eve under Dan.
		drop(eveItem, null, 0);
		drop(eveItem, tree.getItem(0), 0.9);
		assertSame(dan, eve.eContainer());
		drop(tree.getItem(4), eveItem, 0.9);
		assertSame(dan, fay.eContainer());
		drop(null, eveItem, 0.5);
		assertSame(dan, eve.eContainer());
	}

	/** Drops the dragged item, or text with nothing selected, at a fraction of the target's height, or on empty space. */
	private void drop(TreeItem dragged, TreeItem target, double fraction) throws Exception {
		Tree tree = widget.getTreeViewer().getTree();
		// With nothing dragged the selection is cleared, so the drop carries only its text data.
		if (dragged == null) {
			tree.deselectAll();
		} else {
			tree.setSelection(dragged);
		}
		// SWT's DNDEvent is not public, so it is built by reflection and then wrapped in a
		// DropTargetEvent through its constructor.
		Class<?> type = Class.forName("org.eclipse.swt.dnd.DNDEvent");
		Constructor<?> constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		Event event = (Event) constructor.newInstance();
		// The drop target the widget registered is stored on the tree under DND.DROP_TARGET_KEY.
		DropTarget dropTarget = (DropTarget) tree.getData(DND.DROP_TARGET_KEY);
		event.widget = dropTarget;
		event.display = display;
		event.data = "text";
		event.detail = DND.DROP_MOVE;
		event.item = target;
		if (target != null) {
			Rectangle bounds = target.getBounds();
			// Drop coordinates are relative to the display, so the point 2 pixels in, at the given
			// fraction of the item's height, is mapped from tree coordinates; 0.5 on a 20-pixel
			// row lands 10 pixels down.
			Point point = display.map(tree, null, bounds.x + 2, bounds.y + (int) (bounds.height * fraction));
			event.x = point.x;
			event.y = point.y;
		}
		DropTargetEvent dropEvent = DropTargetEvent.class.getConstructor(type).newInstance(event);
		// Calls drop on every registered listener directly, without the drag-enter or drag-over
		// steps.
		for (DropTargetListener listener : dropTarget.getDropListeners()) {
			listener.drop(dropEvent);
		}
	}
}
