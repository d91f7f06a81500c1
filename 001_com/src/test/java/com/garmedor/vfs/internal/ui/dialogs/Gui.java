/*
 * Drives SWT widgets on the default Display. pump and pumpUntil dispatch pending events, find
 * walks a control tree, and button and press locate a button and simulate a click on it. show
 * opens a RemoteResourceSheet and runs a user callback inside its event loop. info supplies a
 * fixed dialog description with a fresh preference store.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import com.garmedor.UriInfo;
import com.garmedor.script.Role;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

/** Drives real SWT widgets: pumps events, finds controls, presses buttons. */
final class Gui {

	static final Display DISPLAY = Display.getDefault();

	static void pumpUntil(BooleanSupplier done) throws InterruptedException {
		// Waits at most 10 seconds and sleeps 10 ms whenever no event is pending. A timeout does
		// not fail; the caller must check the result itself.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && !done.getAsBoolean();) {
			if (!DISPLAY.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
		pump();
	}

	static void pump() {
		while (DISPLAY.readAndDispatch()) {
		}
	}

	/**
	 * Walks depth-first with the root before its children, in getChildren order, so index 0 is the
	 * first match in that order.
	 */
	static <T> List<T> find(Control root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof Composite) {
			for (Control child : ((Composite) root).getChildren()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	static Button button(Control root, String text) {
		// Mnemonic markers are stripped, so "&Cancel" matches "Cancel". If no button matches,
		// get() throws NoSuchElementException.
		return find(root, Button.class).stream().filter(b -> b.getText().replace("&", "").equals(text)).findFirst().get();
	}

	static void press(Control control) {
		// Sends Selection straight to the listeners, with no real input event involved.
		control.notifyListeners(SWT.Selection, new Event());
	}

	/** Shows the sheet; once it is up, user acts on it and must close it. */
	static UriInfo show(RemoteResourceSheet sheet, Consumer<RemoteResourceSheet> user) {
		AtomicReference<Throwable> failure = new AtomicReference<>();
		// Queued before show() so that it runs inside the sheet's event loop; pump lets the sheet
		// finish opening first.
		DISPLAY.asyncExec(() -> {
			try {
				pump();
				user.accept(sheet);
			} catch (Throwable t) {
				failure.set(t);
				// Closing the sheet lets show() return, so a failed callback cannot leave the test
				// blocked.
				sheet.close();
			}
		});
		UriInfo result = sheet.show();
		if (failure.get() != null) {
			// The failure is rethrown on the caller's thread so that JUnit reports it.
			throw new AssertionError(failure.get());
		}
		return result;
	}

	static RemoteResourceSheet.IResourceDialogInfo info(UriInfo mru) {
		IPreferenceStore prefs = new PreferenceStore();
		return new RemoteResourceSheet.IResourceDialogInfo() {
			public boolean isFileDialog() { return true; }
			public boolean isOpen() { return true; }
			public UriInfo mruUriInfo() { return mru; }
			public IPreferenceStore prefs() { return prefs; }
			public Role role() { return Role.SOURCE; }
			public String roleName() { return "Source"; }
			public void updateButtons() { }
		};
	}

	private Gui() {
	}
}
