/*
 * Command handler base that holds a viewer and a composite given from outside for subclasses to
 * use; both stay null until their setters run.
 */
package com.quaterio.appfw.ui.viewerwidget;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Composite;

public abstract class ExtendedAbstractHandler extends AbstractHandler {
	protected Viewer parentViewer;
	protected Composite widget;

	public void setViewer(Viewer parentViewer) {
		this.parentViewer = parentViewer;
	}

	public Viewer getViewer() {
		return this.parentViewer;
	}

	public void setWidget(Composite widget) {
		this.widget = widget;
	}

	public Composite getWidget() {
		return this.widget;
	}
}
