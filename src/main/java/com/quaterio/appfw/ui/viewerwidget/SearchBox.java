/*
 * Builds a two-column composite with a label or icon and a search text field, and passes each
 * change of the field's text to the registered filter listeners. The constructors set the grid
 * layout first, then create the child controls, then set the hint message, and register a listener
 * last. This order matters because searchText exists only after createChildControl runs. The
 * label's icon image is disposed together with the composite.
 */
package com.quaterio.appfw.ui.viewerwidget;

import com.quaterio.appfw.ui.Activator;

import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SearchBox extends Composite {

	/**
	 * Both colors are read when the class loads, so the class must first be loaded on a thread
	 * that owns a Display; otherwise Display.getCurrent() returns null.
	 */
	private static final Color GRAY = Display.getCurrent().getSystemColor(SWT.COLOR_GRAY);
	private static final Color BLACK = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);

	private Text searchText;
	private Color highlightTextColor = BLACK;

	/**
	 * A LinkedHashSet registers a listener added twice only once and notifies in the order the
	 * listeners were added.
	 */
	private Set<FilterListener> filterListeners = new LinkedHashSet<FilterListener>();

	public SearchBox(Composite parent, String label, String defaultText) {
		super(parent, SWT.NONE);
		// This is the RAP custom-variant key, which lets the theme style this composite as
		// "searchbox".
		setData("org.eclipse.rap.rwt.customVariant", "searchbox");
		// GridData is set only under a GridLayout parent, because other layouts expect other
		// layout-data classes.
		if (parent.getLayout() instanceof GridLayout) {
			setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		}

		createLayout();
		createChildControl(label);
		setDefaultText(defaultText);
	}

	public SearchBox(Composite parent, String label) {
		this(parent, label, "");
	}

	public SearchBox(Composite parent, String label, FilterListener filterListener) {
		this(parent, label);
		addFilterListener(filterListener);
	}

	public SearchBox(Composite parent, String label, String defaultText, FilterListener filterListener) {
		this(parent, label, defaultText);
		addFilterListener(filterListener);
	}

	protected void createLayout() {
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;

		setLayout(layout);
	}

	protected void createChildControl(String label) {
		Label searchLabel = new Label(this, SWT.NONE);

		GridData labelData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		searchLabel.setLayoutData(labelData);
		searchLabel.setData("org.eclipse.rap.rwt.customVariant", "search-label");

		if (label != null) {
			searchLabel.setText(label);
		} else if (Platform.isRunning() && Platform.getOS().contains("win")) {
			URL imagePath = FileLocator.find(Activator.getDefault().getBundle(), new Path("icons/full/lupe.png"), null);
			final Image image = ImageDescriptor.createFromURL(imagePath).createImage();
			searchLabel.setImage(image);
			// The image is created here and owned by this composite, so it is freed when the
			// composite is disposed.
			addDisposeListener(new DisposeListener() {

				@Override
				public void widgetDisposed(DisposeEvent e) {
					if (image != null && !image.isDisposed()) {
						image.dispose();
					}
				}
			});
		}

		// SWT.ICON_CANCEL lets the user clear the field in one click, which also fires the modify
		// listener.
		searchText = new Text(this, SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL | SWT.BORDER);

		GridData textData = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
		searchText.setLayoutData(textData);

		searchText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent event) {
				// Every listener gets the full current text on each keystroke, in the order it was
				// added.
				for (FilterListener filterListener : filterListeners) {
					filterListener.filterChanged(searchText.getText());
				}
			}
		});
	}

	public void addFilterListener(FilterListener filterListener) {
		this.filterListeners.add(filterListener);
	}

	public void removeFilterListener(FilterListener filterListener) {
		this.filterListeners.remove(filterListener);
	}

	public String getContent() {
		return searchText.getText();
	}

	public void setUserFilledInTextColor(Color color) {
		// A null color is ignored, so the last non-null color, or black, is kept.
		if (color != null) {
			this.highlightTextColor = color;
		}
	}

	public void setDefaultText(String defaultText) {
		if (defaultText != null) {
			// The message is only a hint shown while the field is empty; getContent does not
			// return it.
			searchText.setMessage(defaultText);
		}
	}

	public String getDefaultText() {
		return "Search";
	}
}
