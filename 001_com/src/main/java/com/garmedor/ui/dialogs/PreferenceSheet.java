package com.garmedor.ui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * A preference dialog over a manager of its own, with a Help button that calls onHelpPressed().
 */
public class PreferenceSheet extends PreferenceDialog {

	public PreferenceSheet(Shell parentShell) {
		super(parentShell, new PreferenceManager());
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.HELP_ID, IDialogConstants.HELP_LABEL, false);
		super.createButtonsForButtonBar(parent);
	}

	@Override
	protected void helpPressed() {
		onHelpPressed();
	}

	protected void onHelpPressed() {
	}

}
