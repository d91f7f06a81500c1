package com.garmedor.vfs.internal;

import org.eclipse.osgi.util.NLS;

public final class Msg extends NLS {

	private static final String BUNDLE_NAME = "com.garmedor.vfs.internal.messages";

	public static String RemoteResourceDialog_file;
	public static String RemoteResourceDialog_folder;
	public static String RemoteResourceDialog_initialPath;
	public static String RemoteResourceDialog_recent;
	public static String UserPwdAuthPage_host;
	public static String UserPwdAuthPage_password;
	public static String UserPwdAuthPage_port;
	public static String UserPwdAuthPage_user;
	public static String WebAuthComposite_auth;
	public static String WebAuthComposite_authConfirm;
	public static String WebAuthComposite_authFailed;
	public static String WebAuthComposite_authSucceeded;
	public static String WebAuthComposite_deauth;
	public static String WebAuthComposite_deauthFailed;
	public static String WebAuthComposite_deauthSucceeded;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Msg.class);
	}

	private Msg() {
	}

}
