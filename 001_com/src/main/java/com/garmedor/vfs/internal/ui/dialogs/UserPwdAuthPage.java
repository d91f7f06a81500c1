package com.garmedor.vfs.internal.ui.dialogs;

import com.garmedor.UriInfo;
import com.garmedor.vfs.internal.Msg;
import com.deltopia.io.ContentType;
import com.deltopia.io.FileType;
import com.deltopia.io.VfsService;
import com.deltopia.jface.util.DialogUtil;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.provider.UriParser;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Page for a service reached with host, port, user and password. The password goes into the
 * location's URI, so there is no sign-in step.
 */
public class UserPwdAuthPage extends PreferencePage implements RemoteResourceSheet.IRemoteResourcePrefPage {

	/**
	 * Builds scheme://user:password@host:port/path from its fields, user and password encoded;
	 * picking a recent location parses its URI back into them.
	 */
	private static final class UserPwdComposite extends AuthComposite {

		private static final char[] RESERVED = { ':', '@', '/' };

		private static String decode(String s) {
			try {
				return UriParser.decode(s);
			} catch (FileSystemException e) {
				return s;
			}
		}

		private final Listener onModify = new Listener() {

			@Override
			public void handleEvent(Event event) {
				showUri();
			}

		};

		private Text txtHost;

		private Text txtPath;

		private Text txtPort;

		private Text txtPwd;

		private Text txtUser;

		UserPwdComposite(Composite parent, int style, VfsService service, RemoteResourceSheet.IResourceDialogInfo dlgInfo) {
			super(parent, style, service, dlgInfo);
			createControls();
		}

		private Text addText(Composite parent, String label, int style) {
			Label lbl = new Label(parent, SWT.NONE);
			lbl.setText(label);
			setLabelWidthHint(lbl);
			Text text = new Text(parent, SWT.BORDER | style);
			text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			text.addListener(SWT.Modify, onModify);
			return text;
		}

		/**
		 * Always built from the fields; forDisplay leaves the password out.
		 */
		@Override
		protected String constructUri(UriInfo uriInfo, boolean forDisplay) {
			StringBuilder uri = new StringBuilder(service().fullScheme());
			String user = txtUser.getText();
			if (!user.isEmpty()) {
				uri.append(UriParser.encode(user, RESERVED));
				String pwd = txtPwd.getText();
				if (!forDisplay && !pwd.isEmpty()) {
					uri.append(':').append(UriParser.encode(pwd, RESERVED));
				}
				uri.append('@');
			}
			uri.append(txtHost.getText().trim());
			String port = txtPort.getText().trim();
			if (!port.isEmpty()) {
				uri.append(':').append(port);
			}
			String path = txtPath.getText().trim();
			if (!path.startsWith("/")) {
				uri.append('/');
			}
			return uri.append(path).toString();
		}

		UriInfo constructUriInfo() {
			FileType fType = dialogInfo().isFileDialog() ? FileType.FILE : FileType.FOLDER;
			ContentType cType = fType.isFolder() ? ContentType.FOLDER : ContentType.UNKNOWN;
			uriInfo = new UriInfo(constructUri(null, false), fType, cType, constructUri(null, true), props);
			return uriInfo;
		}

		@Override
		protected void createControls() {
			super.createControls();
			Composite cmp = DialogUtil.createComposite(this, 2, 769, false);
			txtHost = addText(cmp, Msg.UserPwdAuthPage_host, SWT.NONE);
			txtPort = addText(cmp, Msg.UserPwdAuthPage_port, SWT.NONE);
			txtUser = addText(cmp, Msg.UserPwdAuthPage_user, SWT.NONE);
			txtPwd = addText(cmp, Msg.UserPwdAuthPage_password, SWT.PASSWORD);
			txtPath = addText(cmp, NLS.bind(Msg.RemoteResourceDialog_initialPath, dialogInfo().isFileDialog()
					? Msg.RemoteResourceDialog_file
					: Msg.RemoteResourceDialog_folder), SWT.NONE);
			installListeners();
			setMruUriInfo(dialogInfo().mruUriInfo());
			fillRecentCombo();
			showUri();
		}

		@Override
		protected void uriInfoChanged(UriInfo uriInfo) {
			if (uriInfo != null) {
				String rest = uriInfo.uri().substring(service().fullScheme().length());
				int slash = rest.indexOf('/');
				String authority = slash < 0 ? rest : rest.substring(0, slash);
				int at = authority.lastIndexOf('@');
				String[] user = authority.substring(0, Math.max(at, 0)).split(":", 2);
				String[] host = authority.substring(at + 1).split(":", 2);
				txtUser.setText(decode(user[0]));
				txtPwd.setText(user.length > 1 ? decode(user[1]) : "");
				txtHost.setText(host[0]);
				txtPort.setText(host.length > 1 ? host[1] : "");
				txtPath.setText(slash < 0 ? "/" : rest.substring(slash));
			}
			super.uriInfoChanged(uriInfo);
		}

	}

	private UserPwdComposite cmpAuth;

	private final RemoteResourceSheet.IResourceDialogInfo dlgInfo;

	private final VfsService service;

	public UserPwdAuthPage(VfsService service, RemoteResourceSheet.IResourceDialogInfo dlgInfo) {
		super(service.displayName());
		this.service = service;
		this.dlgInfo = dlgInfo;
	}

	@Override
	protected Control createContents(Composite parent) {
		cmpAuth = new UserPwdComposite(parent, SWT.NONE, service, dlgInfo);
		return cmpAuth;
	}

	@Override
	public boolean isDoneAuthorizing() {
		return true;
	}

	@Override
	public final VfsService service() {
		return service;
	}

	@Override
	public UriInfo uriInfo() {
		return cmpAuth.constructUriInfo();
	}

}
