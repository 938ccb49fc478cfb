package com.quaterio.appfw.ui.viewerwidget;

import java.util.Arrays;

import org.eclipse.core.runtime.Assert;
import org.eclipse.emf.databinding.FeaturePath;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * The Class FeaturePathTreeColumnSorter.
 */
public class FeaturePathTreeColumnSorter extends TreeColumnSorter {

	/** The feature path. */
	private FeaturePath featurePath;

	/**
	 * Instantiates a new feature path tree column sorter.
	 *
	 * @param treeViewer the tree viewer
	 * @param column the column
	 * @param featurePath the feature path
	 */
	public FeaturePathTreeColumnSorter(TreeViewer treeViewer, TreeColumn column, FeaturePath featurePath) {
		super(treeViewer, column);
		this.featurePath = featurePath;
	}

	/* (non-Javadoc)
	 * @see com.quaterio.appfw.ui.viewerwidget.TreeColumnSorter#doCompare(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	@Override
	protected int doCompare(Viewer v, Object e1, Object e2) {
		Assert.isTrue(e1 instanceof EObject && e2 instanceof EObject);
		if (featurePath != null && e1 != null && e2 != null) {
			Object featureObject1 = getFeature(featurePath.getFeaturePath(), (EObject) e1);
			Object featureObject2 = getFeature(featurePath.getFeaturePath(), (EObject) e2);
			// An unresolved value sorts as empty text, so it comes before any non-empty text.
			if (featureObject1 == null) {
				featureObject1 = "";
			} 
			if (featureObject2 == null){
				featureObject2 = "";
			}
			if (featureObject1 != null && featureObject2 != null) {
				// Every value compares by toString, ignoring case, so numbers sort as text and
				// "10" comes before "9".
				return featureObject1.toString().compareToIgnoreCase(featureObject2.toString());
			}
		}
		return 0;
	}

	/**
	 * Gets the feature.
	 *
	 * @param featurePath the feature path
	 * @param eObject the e object
	 * @return the feature
	 */
	public Object getFeature(EStructuralFeature[] featurePath, EObject eObject) {
		// Returns null for a null or empty path, a null object, or a feature the object lacks.
		// Every value except the last must be an EObject to continue the walk. Example: [a, b] on
		// x returns x.a.b.
		if (featurePath != null && featurePath.length > 0 && eObject != null) {
			EStructuralFeature firstElement = featurePath[0];
			if (eObject.eClass().getEAllStructuralFeatures().contains(firstElement)) {
				Object value = eObject.eGet(firstElement);
				if (featurePath.length > 1) {
					return getFeature(Arrays.copyOfRange(featurePath, 1, featurePath.length), (EObject) value);
				} else {
					return value;
				}
			}
		}
		return null;
	}

}
