/*
 * Dropbox authorization: initFlowImpl creates a DbxWebAuth and builds the authorize URL with the
 * redirect and a shared session store. finishFlowImpl completes the flow from the redirect
 * parameters, fetches the account if asked, and wraps the access token in an AuthToken. webAuth
 * exists only between those two calls and is cleared after finishing, whether it succeeds or
 * fails.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import com.deltopia.StringUtil;
import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxAuthFinish;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxSessionStore;
import com.dropbox.core.DbxWebAuth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

public final class DropboxAuthFlow extends CloudAuthFlow {

  /**
   * Holds one value; the SDK writes its state here on authorize and reads it back on finish.
   */
  private final static class InMemorySessionStore implements DbxSessionStore {

    private String value;

    @Override
    public void clear() {
      value = null;
    }

    @Override
    public String get() {
      return value;
    }

    @Override
    public void set(String value) {
      this.value = value;
    }
  }

  private final static String CLIENT_ID = "YOUR_DROPBOX_APP_KEY"; 
  private final static String CLIENT_SECRET = "YOUR_DROPBOX_APP_SECRET"; 

  static final String CLIENT_NAME = "DW-DB/2.0";
  
  static final Locale LOCALE = Locale.ENGLISH;
  
  /**
   * Static, so every instance shares one stored value.
   */
  private final static DbxSessionStore SESSION_STORE = new InMemorySessionStore(); 

  private final DbxAppInfo appInfo;
  private final DbxRequestConfig config;

  private DbxWebAuth webAuth;

  DropboxAuthFlow(String redirectUrl, boolean retrieveAccount) {
    super(redirectUrl, retrieveAccount);

    this.appInfo = new DbxAppInfo(CLIENT_ID, CLIENT_SECRET);
    this.config = createConfig();

  }

  @Override
  protected AuthToken finishFlowImpl(Map<String, String[]> params) throws IOException {
    try {
      // webAuth is null unless initFlowImpl ran first; that NullPointerException is wrapped like
      // any other failure.
      DbxAuthFinish authFinish = webAuth.finishFromRedirect(redirectUrl, SESSION_STORE, params);
      CloudAccount account = null;
      if (retrieveAccount) {
        account = getAccount(authFinish.getAccessToken());
      }
      return new AuthToken(authFinish.getAccessToken(), account);
    } catch (Exception e){
      throw new IOException(e);
    } finally {
      // Clearing it means each finish needs a fresh initFlow.
      webAuth = null;
    }
  }

  /**
   * Failure to read the account is logged, not thrown, and the method still returns an account
   * built from fallbacks.
   */
  private CloudAccount getAccount(String accessToken) {
    DbxRequestConfig config = createConfig();
    DbxClientV2 client = new DbxClientV2(config, accessToken);

    FullAccount info = null;
    try {
      info = client.users().getCurrentAccount();
    } catch (Exception e) {
      LOG.warn("Cannot get account info", e);
    }

    String id = null;
    String name = null;
    String email = null;
    if (info != null) {
      name = info.getName().getDisplayName();
      email = info.getEmail();
      id = email;

      if (StringUtil.isEmpty(email)) {
        id = String.valueOf(info.getAccountId());

        LOG.warn("Cannot get account info: " + info + ". Will use user ID: " +
            id);
      }
    }

    if (StringUtil.isEmpty(id)) {
      id = String.valueOf(System.currentTimeMillis());

      LOG.warn("Cannot get account info: " + info + ". Will use current date: " +
          id);
    }
    
    CloudAccount account = new CloudAccount("DB_" + id, name, email);
    if (LOG.isDebugEnabled()) {
      LOG.debug("Create cloud account: " + account);
    }
    
    return account;
  }

  @Override
  protected String initFlowImpl() throws IOException {
    
    webAuth = new DbxWebAuth(config, appInfo);
    DbxWebAuth.Request webAuthRequest = DbxWebAuth.newRequestBuilder()
        .withRedirectUri(redirectUrl, SESSION_STORE).build();
    String authorizeUrl = webAuth.authorize(webAuthRequest);

    if (LOG.isDebugEnabled()) {
      LOG.debug("Start authorization flow. URL: " + authorizeUrl);
    }

    return authorizeUrl;
  }

  /**
   * Each call builds a new config with the fixed client name and English locale.
   */
  public final static DbxRequestConfig createConfig() {
    return DbxRequestConfig.newBuilder(CLIENT_NAME).withUserLocaleFrom(LOCALE).build();
  }
}
