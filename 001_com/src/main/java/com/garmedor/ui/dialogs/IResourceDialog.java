package com.garmedor.ui.dialogs;

import com.garmedor.UriInfo;

/**
 * A dialog that asks for a location; show() returns it, or null when the dialog is cancelled.
 */
public interface IResourceDialog {

	UriInfo show();

}
