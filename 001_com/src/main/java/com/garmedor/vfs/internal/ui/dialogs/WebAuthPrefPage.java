/*
 * Preference page that hosts a WebAuthComposite for one cloud service and adapts it to the sheet's
 * page contract. Its title is the service name plus a suffix built from the allowed editions; when
 * that set is non-empty and the running edition is not in it, the composite is created but
 * disabled. Authorization state and the resulting UriInfo both come from the composite, which
 * exists only after createContents.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import com.garmedor.Addon;
import com.garmedor.AddonInfoUtil;
import com.garmedor.UriInfo;
import com.deltopia.io.VfsService;

import java.util.EnumSet;
import java.util.Set;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class WebAuthPrefPage extends PreferencePage implements RemoteResourceSheet.IRemoteResourcePrefPage {

	/**
	 * Filled by addAll in the constructor, so later changes to the caller's set do not affect this
	 * page.
	 */
	private final Set<Addon.Edition> availableIn = EnumSet.noneOf(Addon.Edition.class);

	private WebAuthComposite cmpWebAuth;

	private final RemoteResourceSheet.IResourceDialogInfo dlgInfo;

	private WebAuthComposite.IAuthListener onAuth;

	private final VfsService service;

	public WebAuthPrefPage(VfsService service,
						   WebAuthComposite.IAuthListener onAuth,
						   RemoteResourceSheet.IResourceDialogInfo dlgInfo,
						   Set<Addon.Edition> availableIn) {
		super(new StringBuilder(service.displayName()).append(AddonInfoUtil.constructSuffix(availableIn)).toString());
		this.onAuth = onAuth;
		this.service = service;
		this.dlgInfo = dlgInfo;
		this.availableIn.addAll(availableIn);
	}

	@Override
	protected Control createContents(Composite parent) {
		cmpWebAuth = new WebAuthComposite(parent, SWT.NONE, onAuth, service, dlgInfo);
		Addon.Edition addonType = AddonInfoUtil.addonInfo().edition();
		final boolean licensed = availableIn.contains(addonType);
		// An empty set means no restriction; for example, a set of TRIAL and PRO with running
		// edition ORO disables the composite.
		if (!availableIn.isEmpty() && !licensed) {
			cmpWebAuth.setEnabled(false);
		}
		return cmpWebAuth;
	}

	/**
	 * Reports false until the page's contents have been created.
	 */
	@Override
	public boolean isDoneAuthorizing() {
		return cmpWebAuth != null ? cmpWebAuth.isDoneAuthorizing() : false;
	}

	@Override
	public final VfsService service() {
		return service;
	}

	/**
	 * Needs createContents to have run, and saves the current token as a side effect of
	 * constructUriInfo.
	 */
	@Override
	public UriInfo uriInfo() {
		return cmpWebAuth.constructUriInfo();
	}

}
