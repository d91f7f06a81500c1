/*
 * Builds a modal sheet with one page per remote file service and returns the location the user
 * picks. The constructor stores the role, file-or-folder mode, open flag and preference store,
 * then registers the pages, each of which gets the shared dialogInfo adapter so it can read these
 * settings and ask the sheet to refresh its buttons. show() preselects the page whose scheme
 * matches the most recently used URI, opens the sheet, and on OK returns the UriInfo that
 * okPressed took from the selected page. On pages with a cloud scheme, the OK button stays
 * disabled until that page reports it is done authorizing.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import com.garmedor.Addon;
import com.garmedor.UriInfo;
import com.garmedor.script.Role;
import com.garmedor.ui.UIUtil;
import com.garmedor.ui.dialogs.IResourceDialog;
import com.garmedor.ui.dialogs.PreferenceSheet;
import com.deltopia.io.VfsService;
import com.deltopia.io.VfsUtil;
import com.deltopia.ui.concurrency.GuiExecutor;

import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.vfs2.provider.UriParser;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.widgets.Button;

public class RemoteResourceSheet extends PreferenceSheet implements IResourceDialog {

	/**
	 * show() and updateButtons cast pages to this type, so any page added in createPages must
	 * implement it.
	 */
	interface IRemoteResourcePrefPage {

		boolean isDoneAuthorizing();

		VfsService service();

		UriInfo uriInfo();

	}

	/**
	 * View of the sheet's settings handed to every page; updateButtons routes back to the sheet's
	 * own updateButtons.
	 */
	interface IResourceDialogInfo {

		boolean isFileDialog();

		boolean isOpen();

		UriInfo mruUriInfo();

		IPreferenceStore prefs();

		Role role();

		String roleName();

		void updateButtons();

	}

	/**
	 * Passed to both web-authorized pages; WebAuthPrefPage disables its composite when the running
	 * edition is not in this set.
	 */
	private static Set<Addon.Edition> availableIn = EnumSet.of(Addon.Edition.TRIAL, Addon.Edition.PRO, Addon.Edition.ORO);

	/**
	 * Reads the sheet's fields on each call rather than copying them, so prefs() returns whatever
	 * store setPreferenceStore installed in the constructor.
	 */
	private IResourceDialogInfo dialogInfo = new IResourceDialogInfo() {

		@Override
		public boolean isFileDialog() {
			return fileDialog;
		}

		@Override
		public boolean isOpen() {
			return open;
		}

		@Override
		public UriInfo mruUriInfo() {
			return mruUriInfo;
		}

		@Override
		public IPreferenceStore prefs() {
			return getPreferenceStore();
		}

		@Override
		public Role role() {
			return role;
		}

		@Override
		public String roleName() {
			return roleName;
		}

		@Override
		public void updateButtons() {
			RemoteResourceSheet.this.updateButtons();
		}

	};

	private final boolean fileDialog;

	private UriInfo mruUriInfo;

	/**
	 * Shared by both web-authorized pages; any auth or deauth re-evaluates the OK button, which on
	 * cloud pages depends on whether a token exists.
	 */
	private WebAuthComposite.IAuthListener onAuth = new WebAuthComposite.IAuthListener() {

		@Override
		public void successfulAuth(AuthToken authToken) {
			updateButtons();
		}

		@Override
		public void successfulDeAuth(AuthToken authToken) {
			updateButtons();
		}

	};

	private final boolean open;

	private final Role role;

	private final String roleName;

	private UriInfo uriInfo;

	/**
	 * The parent is the currently active window shell; createPages runs last because it reads open
	 * and fileDialog.
	 */
	public RemoteResourceSheet(final Role role,
							   boolean fileDialog,
							   boolean open,
							   String roleName,
							   IPreferenceStore prefs,
							   UriInfo mruUriInfo) {
		super(UIUtil.getActiveWindowShell());
		this.role = role;
		this.fileDialog = fileDialog;
		this.open = open;

		setPreferenceStore(prefs);
		this.roleName = roleName;
		this.mruUriInfo = mruUriInfo;
		createPages();
	}

	/**
	 * Root order is page order: three user/password services, the two HTTP pages when opening a
	 * file, the two WebDAV pages, then two web-authorized pages. Node ids are the service schemes,
	 * which show() uses to select a node.
	 */
	private void createPages() {
		PreferenceManager prefMgr = getPreferenceManager();
		VfsService service = VfsService.FTP;
		prefMgr.addToRoot(new PreferenceNode(service.scheme(), new UserPwdAuthPage(service, dialogInfo)));
		service = VfsService.SFTP;
		prefMgr.addToRoot(new PreferenceNode(service.scheme(), new UserPwdAuthPage(service, dialogInfo)));
		service = VfsService.FTPS;
		prefMgr.addToRoot(new PreferenceNode(service.scheme(), new UserPwdAuthPage(service, dialogInfo)));
		// HTTP and HTTPS appear only when both flags are set; for example, open=true with
		// fileDialog=false skips them.
		if (open && fileDialog) {
			service = VfsService.HTTP;
			prefMgr.addToRoot(new PreferenceNode(service.scheme(), new UserPwdAuthPage(VfsService.HTTP, dialogInfo)));
			service = VfsService.HTTPS;
			prefMgr.addToRoot(new PreferenceNode(service.scheme(), new UserPwdAuthPage(service, dialogInfo)));
		}

		service = VfsService.WEBDAV;
		prefMgr.addToRoot(new PreferenceNode(service.scheme(), new UserPwdAuthPage(service, dialogInfo)));
		service = VfsService.WEBDAVS;
		prefMgr.addToRoot(new PreferenceNode(service.scheme(), new UserPwdAuthPage(service, dialogInfo)));
		service = VfsService.DROPBOX;
		prefMgr.addToRoot(new PreferenceNode(service.scheme(), new WebAuthPrefPage(VfsService.DROPBOX, onAuth, dialogInfo, availableIn)));
		service = VfsService.GOOGLE;
		prefMgr.addToRoot(new PreferenceNode(service.scheme(), new WebAuthPrefPage(service, onAuth, dialogInfo, availableIn)));
	}

	protected void onHelpPressed() {
		UIUtil.showHelp("open-remote-file", UIUtil.HelpContext.DIALOG);
	}

	/**
	 * Takes the result from the selected page before delegating, so show() can return it after
	 * open() finishes; for a web-authorized page this also stores its token.
	 */
	@Override
	protected void okPressed() {
		uriInfo = selectedPage().uriInfo();
		super.okPressed();
	}

	public IRemoteResourcePrefPage selectedPage() {
		return (IRemoteResourcePrefPage) getSelectedPage();
	}

	/**
	 * Blocks in open() until the sheet closes. Returns null on cancel or any non-OK code, and the
	 * UriInfo captured in okPressed otherwise.
	 */
	public UriInfo show() {
		if (mruUriInfo != null) {
			final String uri = mruUriInfo.uri();
			if (!uri.isEmpty()) {
				// Preselect the page whose scheme matches the most recently used URI
				PreferenceManager prefMgr = getPreferenceManager();
				IPreferenceNode[] pages = prefMgr.getRootSubNodes();
				// If no page's scheme equals this one, no node is preselected.
				String scheme = UriParser.extractScheme(uri);
				for (IPreferenceNode node : pages) {
					IRemoteResourcePrefPage page = (IRemoteResourcePrefPage) node.getPage();
					if (page.service().scheme().equals(scheme)) {
						setSelectedNode(node.getId());
						break;
					}
				}
			}
		}
		return super.open() == OK ? uriInfo : null;
	}

	/**
	 * Runs the check asynchronously on the parent shell's display and does nothing while the OK
	 * button does not exist yet. Non-cloud pages keep OK enabled; cloud pages enable it only once
	 * isDoneAuthorizing is true.
	 */
	public void updateButtons() {
		GuiExecutor.instance().asyncExec(getParentShell().getDisplay(), new Runnable() {

			@Override
			public void run() {
				Button btnOk = getButton(IDialogConstants.OK_ID);
				if (btnOk != null) {
					IRemoteResourcePrefPage selPage = selectedPage();
					String scheme = selPage.service().scheme();
					boolean success = true;
					if (VfsUtil.isCloudScheme(scheme)) {
						success = selPage.isDoneAuthorizing();
					}
					btnOk.setEnabled(success);
				}
			}

		});
	}

}
