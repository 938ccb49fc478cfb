/*
 * Limits cell editing in a column viewer to three triggers: keyboard traversal between cells, a
 * mouse double-click on a selection, and programmatic activation.
 */
package com.quaterio.appfw.ui.viewerwidget;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;

public class DoubleClickActivationStrategy extends ColumnViewerEditorActivationStrategy {
	
	public DoubleClickActivationStrategy(ColumnViewer viewer) {
		super(viewer);
	}

	@Override
	protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
		if (    event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL ||
				event.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION ||
				event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC) {
			return true;
		}
		// Single clicks and key presses end up here, so they select a cell without opening its
		// editor.
		return false;
	}

}
