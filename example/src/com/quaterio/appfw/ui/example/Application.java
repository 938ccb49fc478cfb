/*
 * Runs the example as an Eclipse application. start creates the display and runs a workbench whose
 * advisor opens the single perspective and then the task editor, and it turns the workbench's exit
 * code into the application's. stop may be called from another thread, so it closes the workbench
 * on the display's thread.
 */
package com.quaterio.appfw.ui.example;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.swt.widgets.Display;

/**
 * The example application: a workbench with one perspective that opens the task editor at start-up.
 */
public class Application implements IApplication {

	public static final String PERSPECTIVE_ID = "com.quaterio.appfw.ui.example.perspective";

	/** The perspective shows the editor area alone. */
	public static class Perspective implements IPerspectiveFactory {
		@Override
		public void createInitialLayout(IPageLayout layout) {
			// No views are added, so the perspective holds only the editor area that postStartup
			// fills.
			layout.setEditorAreaVisible(true);
		}
	}

	@Override
	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		try {
			int code = PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				@Override
				public String getInitialWindowPerspectiveId() {
					return PERSPECTIVE_ID;
				}

				@Override
				public void postStartup() {
					try {
						// postStartup runs after the workbench windows are open, so an active
						// window and page exist here.
						getWorkbenchConfigurer().getWorkbench().getActiveWorkbenchWindow().getActivePage()
								.openEditor(new TaskEditor.Input(), TaskEditor.ID);
					} catch (PartInitException e) {
						// postStartup cannot throw checked exceptions, so a failed editor open is
						// rethrown unchecked.
						throw new IllegalStateException(e);
					}
				}
			});
			// Only RETURN_RESTART asks the platform to relaunch; every other code ends with
			// EXIT_OK.
			return code == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			// The display is disposed on every way out, exceptions included.
			display.dispose();
		}
	}

	@Override
	public void stop() {
		if (PlatformUI.isWorkbenchRunning()) {
			Display display = PlatformUI.getWorkbench().getDisplay();
			display.syncExec(() -> PlatformUI.getWorkbench().close());
		}
	}
}
