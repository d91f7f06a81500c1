package com.deltopia.ui.concurrency;

import org.eclipse.swt.widgets.Display;

/**
 * Runs work on a display's UI thread from any thread.
 */
public final class GuiExecutor {

	private static final GuiExecutor INSTANCE = new GuiExecutor();

	public static GuiExecutor instance() {
		return INSTANCE;
	}

	private GuiExecutor() {
	}

	/**
	 * Queues the runnable on the display's thread; a disposed display runs nothing.
	 */
	public void asyncExec(Display display, Runnable runnable) {
		if (!display.isDisposed()) {
			display.asyncExec(runnable);
		}
	}

}
