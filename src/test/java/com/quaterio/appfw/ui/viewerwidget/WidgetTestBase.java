/*
 * Shared fixture for the viewer widget tests. A static block builds a dynamic Ecore model of
 * persons, each with an optional contained address and contained children, and JUnit opens a fresh
 * shell before each test. Helpers create persons, add the four standard columns, type into the
 * first text field, and read table columns or expanded tree rows. closeShell runs after each test
 * and also disposes any DefaultRealm the widgets left as the default.
 */
package com.quaterio.appfw.ui.viewerwidget;

import com.quaterio.appfw.ui.DefaultRealm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.emf.databinding.FeaturePath;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Before;

/**
 * Shared fixture: a shell on the display and a dynamic Ecore model of persons with an address and
 * contained children.
 */
public abstract class WidgetTestBase {
	static final EcoreFactory F = EcoreFactory.eINSTANCE;
	static final EClass PERSON = F.createEClass(), ADDRESS = F.createEClass();
	static final EAttribute NAME = attr(PERSON, "name", EcorePackage.Literals.ESTRING),
			AGE = attr(PERSON, "age", EcorePackage.Literals.EINT), BORN = attr(PERSON, "born", EcorePackage.Literals.EDATE),
			ACTIVE = attr(PERSON, "active", EcorePackage.Literals.EBOOLEAN), TAGS = attr(PERSON, "tags", EcorePackage.Literals.ESTRING),
			SCORE = attr(PERSON, "score", EcorePackage.Literals.EDOUBLE), CITY = attr(ADDRESS, "city", EcorePackage.Literals.ESTRING);
	static final EReference CHILDREN = F.createEReference(), ADDRESS_REF = F.createEReference();

	static {
		// An upper bound of -1 makes tags and children many-valued, so eGet returns lists.
		// Children is a containment, so each person has at most one parent, and eContainer finds
		// it.
		TAGS.setUpperBound(-1);
		PERSON.setName("Person");
		ADDRESS.setName("Address");
		CHILDREN.setName("children");
		CHILDREN.setEType(PERSON);
		CHILDREN.setUpperBound(-1);
		CHILDREN.setContainment(true);
		ADDRESS_REF.setName("address");
		ADDRESS_REF.setEType(ADDRESS);
		ADDRESS_REF.setContainment(true);
		PERSON.getEStructuralFeatures().add(CHILDREN);
		PERSON.getEStructuralFeatures().add(ADDRESS_REF);
		EPackage pack = F.createEPackage();
		pack.setName("people");
		pack.setNsURI("http://test/people");
		pack.getEClassifiers().add(PERSON);
		pack.getEClassifiers().add(ADDRESS);
	}

	protected Display display;
	protected Shell shell;
	/**
	 * Set by createColumns on each build; tests use them to fire header clicks or name a sort or
	 * label column.
	 */
	protected ViewerColumn name, age, city, label;

	private static EAttribute attr(EClass owner, String name, EClassifier type) {
		EAttribute attribute = F.createEAttribute();
		attribute.setName(name);
		attribute.setEType(type);
		owner.getEStructuralFeatures().add(attribute);
		return attribute;
	}

	static EObject person(String name, int age, String city, EObject... children) {
		EObject person = EcoreUtil.create(PERSON);
		person.eSet(NAME, name);
		person.eSet(AGE, age);
		// Born is derived from age; age 33 gives 33000 ms after the epoch. Active is true for even
		// ages, so Ann at 33 is inactive and Bob at 4 is active.
		person.eSet(BORN, new Date(age * 1000L));
		person.eSet(ACTIVE, age % 2 == 0);
		// A null city leaves the address unset rather than creating an empty address.
		if (city != null) {
			EObject address = EcoreUtil.create(ADDRESS);
			address.eSet(CITY, city);
			person.eSet(ADDRESS_REF, address);
		}
		// Adding to the containment list moves a child out of any earlier parent.
		for (EObject child : children) {
			((List<Object>) person.eGet(CHILDREN)).add(child);
		}
		return person;
	}

	/** Shows the children of a person; the input's children are the top level. */
	static class ChildrenProvider implements ITreeContentProvider {
		/**
		 * Top-level elements are the input's children, so the input object itself is never a row.
		 */
		public Object[] getElements(Object input) {
			return getChildren(input);
		}

		public Object[] getChildren(Object parent) {
			return ((List<?>) ((EObject) parent).eGet(CHILDREN)).toArray();
		}

		public Object getParent(Object element) {
			return ((EObject) element).eContainer();
		}

		public boolean hasChildren(Object element) {
			return getChildren(element).length > 0;
		}
	}

	@Before
	public void openShell() {
		display = Display.getDefault();
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		shell.setSize(800, 600);
	}

	@After
	public void closeShell() {
		shell.dispose();
		// Disposing repeats until the default realm is no longer a DefaultRealm, which clears any
		// that are nested.
		while (Realm.getDefault() instanceof DefaultRealm) {
			((DefaultRealm) Realm.getDefault()).dispose();
		}
	}

	void show() {
		shell.layout(true, true);
		shell.open();
		// Drains pending events so layout and item creation finish before the tests read the
		// widgets.
		while (display.readAndDispatch()) {
		}
	}

	/** Adds a column of each createViewerColumn form: EAttribute..., EAttribute, FeaturePath..., label provider. */
	void createColumns(AbstractViewerWidget widget, ILabelProvider labelProvider) {
		name = widget.createViewerColumn("Name", false, NAME);
		age = widget.createViewerColumn("Age", AGE, false);
		city = widget.createViewerColumn("City", false, FeaturePath.fromList(ADDRESS_REF, CITY));
		label = widget.createViewerColumn("Label", labelProvider);
	}

	/** Types into the first text field under the composite, as a user types into the search box. */
	static boolean type(Composite composite, String text) {
		// Searches depth first and stops at the first Text; returns false when the composite holds
		// none.
		for (Control child : composite.getChildren()) {
			if (child instanceof Text) {
				((Text) child).setText(text);
				return true;
			}
			if (child instanceof Composite && type((Composite) child, text)) {
				return true;
			}
		}
		return false;
	}

	/** The texts of one column, row by row. */
	static List<String> column(Table table, int column) {
		List<String> texts = new ArrayList<String>();
		// Only rows that pass the filters exist as items, so the list reflects the current search
		// and sort.
		for (int i = 0; i < table.getItemCount(); i++) {
			texts.add(table.getItem(i).getText(column));
		}
		return texts;
	}

	/** The first column's texts of the shown items, depth first, indented by level. */
	static List<String> rows(Tree tree) {
		List<String> texts = new ArrayList<String>();
		collect(tree.getItems(), "", texts);
		return texts;
	}

	private static void collect(TreeItem[] items, String indent, List<String> texts) {
		for (TreeItem item : items) {
			texts.add(indent + item.getText());
			// Children of collapsed items are left out, and each level adds one space of indent.
			if (item.getExpanded()) {
				collect(item.getItems(), indent + " ", texts);
			}
		}
	}
}
