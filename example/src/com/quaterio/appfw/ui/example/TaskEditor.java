/*
 * Builds a Task model at run time with EMF's Ecore API and shows it twice: the table lists the
 * root task's direct subtasks through an observable list, and the tree shows the whole subtask
 * hierarchy. Both widgets get the same four attribute columns and the same property sources, which
 * read and write each attribute as text. The attributes join the EClass while the fields
 * initialise, but the subtasks reference is only named, typed and added in createModel, which
 * createPartControl calls before anything observes it.
 */
package com.quaterio.appfw.ui.example;

import com.quaterio.appfw.ui.viewerwidget.AbstractViewerWidget;
import com.quaterio.appfw.ui.viewerwidget.TableViewerWidget;
import com.quaterio.appfw.ui.viewerwidget.TreeViewerWidget;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.databinding.EMFProperties;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.databinding.viewers.ObservableListTreeContentProvider;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

/**
 * Shows a few tasks of a dynamic Ecore model in a table widget and a tree widget.
 */
public class TaskEditor extends EditorPart {

	public static final String ID = "com.quaterio.appfw.ui.example.editor";
	public static final String TABLE_ID = "com.quaterio.appfw.ui.example.table";
	public static final String TREE_ID = "com.quaterio.appfw.ui.example.tree";

	private final EcoreFactory factory = EcoreFactory.eINSTANCE;
	/**
	 * Fields initialise in declaration order, so task must come before the attribute fields, whose
	 * attribute calls add themselves to it.
	 */
	private final EClass task = factory.createEClass();
	/**
	 * The adding order fixes getEAllAttributes, and so the property descriptors, as title, effort,
	 * due, done.
	 */
	private final EAttribute title = attribute("title", EcorePackage.Literals.ESTRING);
	private final EAttribute effort = attribute("effort", EcorePackage.Literals.EINT);
	private final EAttribute due = attribute("due", EcorePackage.Literals.EDATE);
	private final EAttribute done = attribute("done", EcorePackage.Literals.EBOOLEAN);
	private final EReference subtasks = factory.createEReference();
	/**
	 * Set in createPartControl; setFocus needs it to have run.
	 */
	private TableViewerWidget table;

	/** The editor makes its own tasks, so its input only names it. */
	public static class Input implements IEditorInput {
		/**
		 * No file or saved state backs this input; the editor builds its model anew each time.
		 */
		public boolean exists() {
			return false;
		}

		public ImageDescriptor getImageDescriptor() {
			return null;
		}

		public String getName() {
			return "Tasks";
		}

		public IPersistableElement getPersistable() {
			return null;
		}

		public String getToolTipText() {
			return getName();
		}

		public <T> T getAdapter(Class<T> adapter) {
			return null;
		}
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) {
		// EditorPart's contract: init must set the site and input, or getSite and getEditorInput
		// stay null.
		setSite(site);
		setInput(input);
		setPartName(input.getName());
	}

	@Override
	public void createPartControl(Composite parent) {
		// createModel must run before the EMFProperties calls below, because it names and types
		// subtasks.
		EObject root = createModel();
		// Two equal-width columns: the table goes left and the tree right.
		parent.setLayout(new GridLayout(2, true));

		table = new TableViewerWidget(parent, AbstractViewerWidget.AUTO_SIZE_COLUMN, TABLE_ID) {
			@Override
			public void fillToolbar(ToolBarManager manager) {
				manager.add(new Action("Refresh") {
					@Override
					public void run() {
						getViewer().refresh();
					}
				});
			}
		};
		createColumns(table);
		table.setContentProvider(new ObservableListContentProvider());
		// The table sees only the root's direct subtasks: Plan the release, Fix bugs and Update
		// the docs. The observable list is also a java.util.List, so removing from the input shows
		// in the table.
		table.setInput(EMFProperties.list(subtasks).observe(root));

		TreeViewerWidget tree = new TreeViewerWidget(parent, SWT.NONE, TREE_ID);
		createColumns(tree);
		// The list factory gives every element its subtasks list as children, so the tree shows
		// all levels; the root is the input and is not a row.
		tree.setContentProvider(new ObservableListTreeContentProvider(EMFProperties.list(subtasks).listFactory(), null));
		tree.setInput(root);
		// The Columns menu takes each item's check mark from the column's width, so it is made once
		// the column layout has given the columns their widths.
		parent.getDisplay().asyncExec(tree::addVisibilityMenu);
		// The reflective item provider adapter factory lets EMF edit commands work on this dynamic
		// model without generated item providers.
		tree.enableDragAndDrop(new AdapterFactoryEditingDomain(new ReflectiveItemProviderAdapterFactory(), new BasicCommandStack()), subtasks);

		table.createColumnFilterControls(parent);
	}

	private void createColumns(AbstractViewerWidget widget) {
		widget.setPropertySourceProvider(this::propertySource);
		widget.createViewerColumn("Title", title, true);
		widget.createViewerColumn("Effort", effort, true);
		widget.createViewerColumn("Due", due, true);
		widget.createViewerColumn("Done", done, true);
	}

	private EAttribute attribute(String name, EClassifier type) {
		EAttribute attribute = factory.createEAttribute();
		attribute.setName(name);
		attribute.setEType(type);
		task.getEStructuralFeatures().add(attribute);
		return attribute;
	}

	private EObject createModel() {
		task.setName("Task");
		subtasks.setName("subtasks");
		subtasks.setEType(task);
		subtasks.setUpperBound(-1);
		subtasks.setContainment(true);
		task.getEStructuralFeatures().add(subtasks);
		EPackage tasks = factory.createEPackage();
		tasks.setName("tasks");
		tasks.setNsURI("http://quaterio.com/appfw/ui/example/tasks");
		tasks.getEClassifiers().add(task);

		// The root has no parent and serves only as the container of the top-level tasks.
		EObject root = task(null, "All tasks", 0, 0, false);
		EObject release = task(root, "Plan the release", 3, 5, false);
		task(release, "Write the notes", 1, 2, true);
		task(release, "Tag the build", 1, 5, false);
		EObject bugs = task(root, "Fix bugs", 8, 12, false);
		task(bugs, "Crash on save", 2, 1, true);
		task(root, "Update the docs", 2, 20, true);
		return root;
	}

	@SuppressWarnings("unchecked")
	private EObject task(EObject parent, String name, int days, int dueInDays, boolean finished) {
		EObject object = EcoreUtil.create(task);
		object.eSet(title, name);
		object.eSet(effort, days);
		// Due dates are relative to now: 5 days is 5 × 86400000L = 432,000,000 ms later. The L
		// makes the product long, so large day counts do not overflow int.
		object.eSet(due, new Date(System.currentTimeMillis() + dueInDays * 86400000L));
		object.eSet(done, finished);
		// Adding to the containment list also makes parent the child's container.
		if (parent != null) {
			((List<EObject>) parent.eGet(subtasks)).add(object);
		}
		return object;
	}

	/** Edits every attribute of a task as text, converted by its data type; other values have none. */
	private IPropertySource propertySource(Object element) {
		// Only EObjects get a property source; the widgets receive null for anything else.
		if (!(element instanceof EObject)) {
			return null;
		}
		final EObject object = (EObject) element;
		return new IPropertySource() {
			public Object getEditableValue() {
				return object;
			}

			public IPropertyDescriptor[] getPropertyDescriptors() {
				List<IPropertyDescriptor> descriptors = new ArrayList<IPropertyDescriptor>();
				for (EAttribute attribute : object.eClass().getEAllAttributes()) {
					// The attribute name is both the id and the label, and the value methods look
					// the feature up by that id.
					descriptors.add(new TextPropertyDescriptor(attribute.getName(), attribute.getName()));
				}
				return descriptors.toArray(new IPropertyDescriptor[descriptors.size()]);
			}

			public Object getPropertyValue(Object id) {
				EAttribute attribute = (EAttribute) object.eClass().getEStructuralFeature((String) id);
				// Values go out as text through the attribute's data type, e.g. effort 3 becomes
				// "3".
				return EcoreUtil.convertToString(attribute.getEAttributeType(), object.eGet(attribute));
			}

			// Every property counts as set, and resetting has no effect.
			public boolean isPropertySet(Object id) {
				return true;
			}

			public void resetPropertyValue(Object id) {
			}

			public void setPropertyValue(Object id, Object value) {
				EAttribute attribute = (EAttribute) object.eClass().getEStructuralFeature((String) id);
				// Text comes back through the same data type, e.g. "5" typed into effort becomes
				// Integer 5.
				object.eSet(attribute, EcoreUtil.createFromString(attribute.getEAttributeType(), (String) value));
			}
		};
	}

	@Override
	public void setFocus() {
		table.getViewer().getControl().setFocus();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isDirty() {
		// Never dirty, so the workbench never asks to save and the save methods stay empty.
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}
}
