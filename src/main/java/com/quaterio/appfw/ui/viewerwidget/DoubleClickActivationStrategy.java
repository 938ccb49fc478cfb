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
		// Only these three event types open an editor; every other activation event is refused.
		if (    event.eventType == 5 ||
				event.eventType == 3 ||
				event.eventType == 4) {
			return true;
		}
		return false;
	}

}
