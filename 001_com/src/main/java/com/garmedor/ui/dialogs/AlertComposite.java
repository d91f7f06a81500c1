package com.garmedor.ui.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A composite in a GridLayout with a message line below its other controls. Level 0 shows a
 * success, 1 a failure.
 */
public class AlertComposite extends Composite {

	private Label lblAlert;

	public AlertComposite(Composite parent, int style) {
		super(parent, style);
	}

	public void showAlert(boolean show, String message, int level) {
		if (lblAlert == null) {
			lblAlert = new Label(this, SWT.WRAP);
			lblAlert.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		}
		lblAlert.setText(show ? message : "");
		lblAlert.setForeground(getDisplay().getSystemColor(level == 0 ? SWT.COLOR_DARK_GREEN : SWT.COLOR_RED));
		lblAlert.setVisible(show);
		((GridData) lblAlert.getLayoutData()).exclude = !show;
		layout(true, true);
	}

}
