package com.deltopia.jface.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public final class DialogUtil {

	private DialogUtil() {
	}

	/**
	 * A composite without margins in a GridLayout of the given columns, laid out in its parent's
	 * GridLayout with GridData of the given style.
	 */
	public static Composite createComposite(Composite parent, int columns, int gridDataStyle, boolean equalWidth) {
		Composite cmp = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(columns, equalWidth);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		cmp.setLayout(layout);
		cmp.setLayoutData(new GridData(gridDataStyle));
		return cmp;
	}

}
