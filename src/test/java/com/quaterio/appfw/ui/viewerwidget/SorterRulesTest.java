/*
 * Checks the ordering rules of the column sorters on two objects built by the base class's person
 * helper, calling doCompare directly so no sort direction applies. The table case covers numbers,
 * decimals, dates, lists and text, then unset values and setNullFeaturesFirst; the tree case
 * covers a sorter over a chain of features, one over a single feature, and sorters over a
 * FeaturePath.
 */
package com.quaterio.appfw.ui.viewerwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;

import org.eclipse.emf.databinding.FeaturePath;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.junit.Test;

public class SorterRulesTest extends WidgetTestBase {
	/**
	 * JUnit builds a new instance for each test, so eSet calls in one test do not reach the other.
	 */
	private final EObject small = person("apple", 9, "x"), big = person("Banana", 10, null);

	/**
	 * Each call makes a fresh Table on the base class's shell, so no two sorters share a column.
	 */
	private EStructuralFeatureTableColumnSorter tableSorter(EStructuralFeature feature) {
		Table table = new Table(shell, SWT.NONE);
		return new EStructuralFeatureTableColumnSorter(new TableViewer(table), new TableColumn(table, SWT.NONE), feature);
	}

	@Test
	public void featureSorterComparesNumbersDatesListsAndTextWithNullsFirst() {
		// Age 9 sorts before 10.
		assertTrue(tableSorter(AGE).doCompare(null, small, big) < 0);
		small.eSet(SCORE, 1.2);
		big.eSet(SCORE, 1.9);
		assertTrue(tableSorter(SCORE).doCompare(null, small, big) < 0);
		big.eSet(BORN, new Date(1000));
		small.eSet(BORN, new Date(9 * 86400000L));
		// Date(1000) is one second after the epoch, well before nine days, so big comes first
		// here.
		assertTrue(tableSorter(BORN).doCompare(null, big, small) < 0);
		((List<Object>) small.eGet(TAGS)).add("A");
		((List<Object>) small.eGet(TAGS)).add("c");
		((List<Object>) big.eGet(TAGS)).add("a");
		((List<Object>) big.eGet(TAGS)).add("B");
		// The list [a, B] is expected before [A, c].
		assertTrue(tableSorter(TAGS).doCompare(null, big, small) < 0);
		// apple before Banana, though case-sensitive String.compareTo would put Banana first,
		// since B sorts before a.
		assertTrue(tableSorter(NAME).doCompare(null, small, big) < 0);

		big.eUnset(NAME);
		EStructuralFeatureTableColumnSorter sorter = tableSorter(NAME);
		// With big's name unset and nulls first by default, small compares as greater, 1.
		assertEquals(1, sorter.doCompare(null, small, big));
		sorter.setNullFeaturesFirst(false);
		// With nulls last the signs flip to -1 and 1; two unset names compare equal, 0.
		assertEquals(-1, sorter.doCompare(null, small, big));
		assertEquals(1, sorter.doCompare(null, big, small));
		small.eUnset(NAME);
		assertEquals(0, sorter.doCompare(null, small, big));
	}

	@Test
	public void treeSortersFollowThePathAndOrderNullsByTheirOwnRules() {
		Tree tree = new Tree(shell, SWT.NONE);
		TreeViewer viewer = new TreeViewer(tree);
		EStructuralFeatureTreeColumnSorter byFeature = new EStructuralFeatureTreeColumnSorter(viewer, new TreeColumn(tree, SWT.NONE), ADDRESS_REF, CITY);
		// Over ADDRESS_REF then CITY, big compares -1 against small by default and 1 once nulls go
		// last; against a person made with a null last argument it gives 0.
		assertEquals(-1, byFeature.doCompare(null, big, small));
		byFeature.setNullFeaturesFirst(false);
		assertEquals(1, byFeature.doCompare(null, big, small));
		assertEquals(0, byFeature.doCompare(null, big, person("none", 1, null)));
		small.eSet(SCORE, 1.2);
		big.eSet(SCORE, 1.9);
		// A single-feature tree sorter orders score 1.2 before 1.9.
		assertTrue(new EStructuralFeatureTreeColumnSorter(viewer, new TreeColumn(tree, SWT.NONE), SCORE).doCompare(null, small, big) < 0);

		FeaturePathTreeColumnSorter byPath = new FeaturePathTreeColumnSorter(viewer, new TreeColumn(tree, SWT.NONE), FeaturePath.fromList(ADDRESS_REF, CITY));
		assertTrue(byPath.doCompare(null, big, small) < 0);
		byPath = new FeaturePathTreeColumnSorter(viewer, new TreeColumn(tree, SWT.NONE), FeaturePath.fromList(AGE));
		// Through a FeaturePath over AGE, big (10) is expected before small (9).
		assertTrue(byPath.doCompare(null, big, small) < 0);
	}
}
