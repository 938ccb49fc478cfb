package com.quaterio.appfw.ui.example;

import com.quaterio.appfw.ui.viewerwidget.AbstractViewerWidget;
import com.quaterio.appfw.ui.viewerwidget.ExtendedAbstractHandler;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Removes the elements selected in the viewer it was given from that viewer's input list.
 */
public class RemoveHandler extends ExtendedAbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) {
		AbstractViewerWidget viewerWidget = (AbstractViewerWidget) getWidget();
		IStructuredSelection selection = (IStructuredSelection) getViewer().getSelection();
		((List<?>) getViewer().getInput()).removeAll(selection.toList());
		viewerWidget.sizeColumns();
		return null;
	}
}
