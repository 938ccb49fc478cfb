package com.quaterio.appfw.ui.viewerwidget;

import org.eclipse.emf.ecore.EAttribute;

/**
 * Validates a new value for an attribute of a model element
 * 
 *
 */
public interface Validator {
	/**
	 * model and newValue are untyped, so implementations must check their types before using them.
	 */
	public boolean isValid(Object model, EAttribute attribute, Object newValue);
}
