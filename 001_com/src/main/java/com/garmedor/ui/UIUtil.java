package com.garmedor.ui;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog helpers. showHelp is a stand-in: the program's help pages are not part of this project.
 */
public final class UIUtil {

	/**
	 * Where a help topic is asked for from.
	 */
	public enum HelpContext {
		DIALOG
	}

	private UIUtil() {
	}

	/**
	 * The active shell, else the display's first shell, else a new one, so a dialog always has a
	 * parent.
	 */
	public static Shell getActiveWindowShell() {
		Display display = Display.getDefault();
		Shell shell = display.getActiveShell();
		if (shell == null) {
			Shell[] shells = display.getShells();
			shell = shells.length > 0 ? shells[0] : new Shell(display);
		}
		return shell;
	}

	/**
	 * Width in pixels of the text in the control's font.
	 */
	public static int stringExtent(String text, Control control) {
		GC gc = new GC(control);
		try {
			return gc.stringExtent(text).x;
		} finally {
			gc.dispose();
		}
	}

	public static void showHelp(String topic, HelpContext context) {
		// Stand-in: shows the topic's name.
		MessageDialog.openInformation(getActiveWindowShell(), IDialogConstants.HELP_LABEL, topic);
	}

}
