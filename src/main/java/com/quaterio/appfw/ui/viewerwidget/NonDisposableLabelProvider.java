package com.quaterio.appfw.ui.viewerwidget;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;

/**
 * Label provider that delegates the text to a wrapped label provider without
 * disposing it.
 */
public class NonDisposableLabelProvider extends LabelProvider {
	/**
	 * dispose() is not overridden, so disposing this provider leaves the wrapped provider alive
	 * for its other users.
	 */
	private ILabelProvider labelProvider;

	public NonDisposableLabelProvider(ILabelProvider labelProvider) {
		this.labelProvider = labelProvider;
	}

	public String getText(Object element) {
		return labelProvider.getText(element);
	}

}
