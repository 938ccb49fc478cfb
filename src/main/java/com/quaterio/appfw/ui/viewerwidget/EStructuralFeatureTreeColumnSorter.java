package com.quaterio.appfw.ui.viewerwidget;

import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Assert;
import org.eclipse.emf.databinding.FeaturePath;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * A comparator for an {@link Tree}, that sorts the {@link TreeItem TreeItems} by an
 * EStructuralFeature. If the value is an {@link Number} the tree items are sorted numerically, if
 * the value is a {@link List} the tree items are compared element-wise by the string values of the
 * list items, otherwise the toString() comparison is done.
 */
public class EStructuralFeatureTreeColumnSorter extends TreeColumnSorter {

    /** Logger. */
    private static final Logger LOGGER = Logger.getLogger(EStructuralFeatureTreeColumnSorter.class.getName());

    /** Feature path used for sorting. */
    private FeaturePath featurePath;

    /** Should null features be compared less then not-null features? */
    private boolean nullFeaturesFirst = true;

    /**
     * Initializes a EStructuralFeatureTreeColumnSorter for the fiven TreeViewer, using the given TreeColumn and
     * EStructuralFeature.
     * 
     * @param viewer the viewer to sort
     * @param column sorted column
     * @param feature EStructuralFeature to use for sorting
     */
    public EStructuralFeatureTreeColumnSorter(TreeViewer viewer, TreeColumn column, EStructuralFeature... feature) {
        super(viewer, column);
        // The given features are followed in order as one path. Example: (a, b) sorts by e.a.b.
        featurePath = FeaturePath.fromList(feature);
    }

    /**
     * Initializes a EStructuralFeatureTreeColumnSorter for the fiven TreeViewer, using the given TreeColumn and
     * EStructuralFeature.
     * 
     * @param viewer the viewer to sort
     * @param column sorted column
     * @param featurePath FeaturePath to use for sorting
     */
    public EStructuralFeatureTreeColumnSorter(TreeViewer viewer, TreeColumn column, FeaturePath featurePath) {
        super(viewer, column);
        this.featurePath = featurePath;
    }

    @Override
    protected int doCompare(Viewer v, Object e1, Object e2) {
        // Both elements must be EObjects; otherwise the assertion fails before any comparison.
        Assert.isTrue(e1 instanceof EObject && e2 instanceof EObject);
        if (featurePath != null) {
            Object featureObject1 = e1;
            Object featureObject2 = e2;
            // Both values follow the same path one step at a time. A feature not defined on the
            // current object leaves that value unchanged and is logged. A null feature is logged
            // and skipped.
            for (EStructuralFeature feature : featurePath.getFeaturePath()) {
                if (feature != null) {
                    if (featureObject1 instanceof EObject) {
                        EObject featureEObject1 = (EObject) featureObject1;
                        if (featureEObject1.eClass().getEAllStructuralFeatures().contains(feature)) {
                            featureObject1 = featureEObject1.eGet(feature);
                        }
                        else {
                            LOGGER.warning("Feature '" + feature.getName() + "' is not defined on EObject '"
                                    + EcoreUtil.getID(featureEObject1) + "'");
                        }
                    }
                    if (featureObject2 instanceof EObject) {
                        EObject featureEObject2 = (EObject) featureObject2;
                        if (featureEObject2.eClass().getEAllStructuralFeatures().contains(feature)) {
                            featureObject2 = featureEObject2.eGet(feature);
                        }
                        else {
                            LOGGER.warning("Feature '" + feature.getName() + "' is not defined on EObject '"
                                    + EcoreUtil.getID(featureEObject2) + "'");
                        }
                    }
                }
                else {
                    LOGGER.warning("Feature path must not contain null elmeents");
                }
            }

            // A null value sorts before any non-null value, or after it when nullFeaturesFirst is
            // false. Two null values compare equal.
            if (featureObject1 == null) {
                return featureObject2 == null ? 0 : nullFeaturesFirst ? -1 : 1;
            }
            else
                if (featureObject2 == null) {
                    return nullFeaturesFirst ? 1 : -1;
                }
                else {
                    // The type of the first value picks the comparison and the second value is
                    // cast to that type, so the path must yield one type for the whole column.
                    // Numbers compare as double, so 1.2 comes before 1.9, and as long where the
                    // doubles tie, so large longs keep their order.
                    if (featureObject1 instanceof Number) {
                        int result = Double.compare(((Number) featureObject1).doubleValue(),
                                ((Number) featureObject2).doubleValue());
                        return result != 0 ? result : Long.compare(((Number) featureObject1).longValue(),
                                ((Number) featureObject2).longValue());
                    }
                    else {
                        if (featureObject1 instanceof Date) {
                            return ((Date) featureObject1).compareTo((Date) featureObject2);
                        }
                        else {
                            if (featureObject1 instanceof List<?>) {
                                return compareLists((List<?>) featureObject1, (List<?>) featureObject2);
                            }
                            else {
                                // All other values compare by toString, ignoring case, so "apple"
                                // and "Apple" compare equal.
                                return featureObject1.toString().compareToIgnoreCase(featureObject2.toString());
                            }
                        }
                    }
                }
        }
        else {
            // Without a feature path all elements compare equal.
            return 0;
        }
    }

    public boolean isNullFeaturesFirst() {
        return nullFeaturesFirst;
    }

    /**
     * Set if null elements should be treated less then other elements.
     * 
     * @param nullElementsFirst set if null elements should be treated less then other elements
     */
    public void setNullFeaturesFirst(boolean nullElementsFirst) {
        this.nullFeaturesFirst = nullElementsFirst;
    }

    /**
     * Compare two lists of objects. The comparison takes only place until one of the lists ends.
     * 
     * @param list1 first list to compare
     * @param list2 second list to compare
     * @return the case-insensitive comparison result of the first differing items, 0 if the lists compare equally
     */
    private int compareLists(List<?> list1, List<?> list2) {
        // Only the common prefix is compared, so ["a"] and ["A", "b"] compare equal.
        int index = Math.min(list1.size(), list2.size());
        for (int i = 0; i < index; i++) {
            if (list1.get(i).toString().compareToIgnoreCase(list2.get(i).toString()) != 0) {
                return list1.get(i).toString().compareToIgnoreCase(list2.get(i).toString());
            }
        }
        return 0;
    }

}
