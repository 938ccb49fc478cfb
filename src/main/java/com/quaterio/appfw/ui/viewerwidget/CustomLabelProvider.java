package com.quaterio.appfw.ui.viewerwidget;

import com.quaterio.appfw.ui.Activator;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.databinding.FeaturePath;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;

/**
 * Column label provider that resolves a value through feature paths and shows Boolean values as
 * checkbox images.
 */
public class CustomLabelProvider extends ColumnLabelProvider {
	protected static final String CHECKBOX_ENABLED = "checkbox-enabled";

	protected static final String CHECKBOX_DISABLED = "checkbox-disabled";

	private FeaturePath[] featurePathArray;
	private ILabelProvider labelProvider;
	private ILabelProvider columnLabelProvider;
	/**
	 * This field is static, so all instances share one registry, and each construction with a
	 * running Activator replaces it.
	 */
	protected static ImageRegistry imageRegistry;

	public CustomLabelProvider(FeaturePath[] featurePathArray,
			ILabelProvider labelProvider, ILabelProvider columnLabelProvider) {
		this.featurePathArray = featurePathArray;
		this.labelProvider = labelProvider;
		this.columnLabelProvider = columnLabelProvider;
		// Without an Activator the registry keeps its earlier value, which may be null.
		// registerImage and getImage(String) need it to be set.
		if (Activator.getDefault() != null) {
			imageRegistry = Activator.getDefault().getImageRegistry();
		}
	}

	@Override
	public String getText(Object element) {
		if (element instanceof EObject) {
			Object o = getElementFromPaths((EObject) element, featurePathArray);
			if (o != null) {
				// The column provider is tried first, then the label provider, then
				// String.valueOf. An unresolved (null) value shows as empty text.
				if (columnLabelProvider != null) {
					return columnLabelProvider.getText(o);
				} else if (labelProvider != null) {
					return labelProvider.getText(o);
				} else {
					return String.valueOf(o);
				}
			} else {
				return "";
			}
		} else {
			// Only the column provider labels non-EObject elements; without one the text is null.
			if (columnLabelProvider instanceof ILabelProvider) {
				return columnLabelProvider.getText(element);
			}
		}
		return null;
	}

	@Override
	public Image getImage(Object element) {
		if (element instanceof EObject) {
			Object value = getElementFromPaths((EObject) element,
					featurePathArray);
			if (imageRegistry != null) {
				// Only Boolean values get a checkbox image; any other value gets no image.
				if (value == Boolean.TRUE) {
					// return checked image
					return imageRegistry.get(CHECKBOX_ENABLED);
				} else if (value == Boolean.FALSE) {
					// return uncheck image
					return imageRegistry.get(CHECKBOX_DISABLED);
				}
			}
		} else if (columnLabelProvider instanceof ILabelProvider) {
			return columnLabelProvider.getImage(element);
		}
		return null;
	}

	public Color getBackground(Object element) {
		if (columnLabelProvider instanceof IColorProvider) {
			return ((IColorProvider) columnLabelProvider).getBackground(element);
		}
		return null;
	}

	public Color getForeground(Object element) {
		if (columnLabelProvider instanceof IColorProvider) {
			return ((IColorProvider) columnLabelProvider).getForeground(element);
		}
		return null;
	}

	/**
	 * Follows the given feature paths starting at the input element.
	 * 
	 * @param inputElement the element to start from
	 * @param featurePaths the feature paths to follow
	 * @return the resolved value
	 */
	protected Object getElementFromPaths(EObject inputElement,
			FeaturePath[] featurePaths) {

		if (featurePaths == null) {
			return inputElement; // return the object itself if no path is set
		}

		Object returnElement = inputElement;

		// Each path continues from the result of the previous one. Example: paths [a] and [b, c]
		// on x give x.a.b.c. A feature not defined on the current object is skipped. Once the
		// value is no longer an EObject, the remaining features are ignored.
		for (FeaturePath path : featurePaths) {
			for (EStructuralFeature feature : path.getFeaturePath()) {
				if (returnElement instanceof EObject) {
					if (((EObject) returnElement).eClass()
							.getEAllStructuralFeatures().contains(feature)) {
						returnElement = ((EObject) returnElement)
								.eGet(feature);
					}
				}
			}
		}

		return returnElement;
	}

	/**
	 * register an image under the given relative path at the image registry
	 * using the given id.
	 * 
	 * a relative path is relative to the given bundle.
	 * 
	 * @param id
	 * @param bundle
	 * @param path
	 */
	public void registerImage(String id, Bundle bundle, String path) {
		// An id is registered only once. A later call with the same id keeps the first image, even
		// if the path differs.
		if (imageRegistry.get(id) == null) {
			Image image = ImageDescriptor.createFromURL(
					FileLocator.find(bundle, new Path(path), null))
					.createImage();
			imageRegistry.put(id, image);
		}
	}

	/**
	 * get the registered image by given id. may return null, if not registered
	 * yet.
	 * 
	 * @param id
	 * @return the registered image
	 */
	public Image getImage(String id) {
		return imageRegistry.get(id);
	}
}
