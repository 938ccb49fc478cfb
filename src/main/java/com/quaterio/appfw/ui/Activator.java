package com.quaterio.appfw.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle and holds its image registry.
 */
public class Activator extends AbstractUIPlugin {

	/** The shared instance, set while the bundle is started. */
	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Registers the checkbox images that CustomLabelProvider shows for Boolean values.
	 */
	@Override
	protected void initializeImageRegistry(ImageRegistry registry) {
		registry.put("checkbox-enabled", ImageDescriptor.createFromURL(getBundle().getEntry("icons/full/checkbox-enabled.png")));
		registry.put("checkbox-disabled", ImageDescriptor.createFromURL(getBundle().getEntry("icons/full/checkbox-disabled.png")));
	}

	/**
	 * @return the shared instance, or null outside a started bundle
	 */
	public static Activator getDefault() {
		return plugin;
	}
}
