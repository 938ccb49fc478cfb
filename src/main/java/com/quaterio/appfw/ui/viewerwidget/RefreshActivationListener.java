/*
 * Refreshes the given viewer after a cell editor has been deactivated, so rows show the values an
 * edit changed; the other three editor callbacks do nothing.
 */
package com.quaterio.appfw.ui.viewerwidget;

import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationListener;
import org.eclipse.jface.viewers.ColumnViewerEditorDeactivationEvent;
import org.eclipse.jface.viewers.StructuredViewer;

/**
 * This class refreshes the viewer after a cell editor has been deactivated.
 */
public class RefreshActivationListener extends ColumnViewerEditorActivationListener {
	private StructuredViewer viewer;

	public RefreshActivationListener(StructuredViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void beforeEditorDeactivated(ColumnViewerEditorDeactivationEvent event) {
	}

	@Override
	public void beforeEditorActivated(ColumnViewerEditorActivationEvent event) {
	}

	@Override
	public void afterEditorDeactivated(ColumnViewerEditorDeactivationEvent event) {
		// Runs after the editor is closed, whether the edit was applied or cancelled.
		viewer.refresh();
	}

	@Override
	public void afterEditorActivated(ColumnViewerEditorActivationEvent event) {
	}
}
