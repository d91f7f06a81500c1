/*
 * Two-step authorization base: createFlow picks the subclass for a scheme, initFlow returns an
 * authorization URL from initFlowImpl, and finishFlow hands the redirect parameters to
 * finishFlowImpl and returns the AuthToken. These final template methods check and log what the
 * subclass returns. Subclasses keep state between the two steps, so initFlow must come before
 * finishFlow on the same instance.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import com.deltopia.StringUtil;
import com.deltopia.io.VfsService;
import com.deltopia.util.logging.Logger;
import com.deltopia.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.Map;

public abstract class CloudAuthFlow {

  /**
   * Each instance's logger is named after its runtime subclass.
   */
  protected final Logger LOG = LoggerFactory.getLogger(getClass());

  /**
   * Any scheme other than the Google or Dropbox service scheme throws IllegalArgumentException.
   */
  public final static CloudAuthFlow createFlow(String scheme, String redirectUrl, boolean retrieveAccount) {
    if (scheme.equals(VfsService.GOOGLE.scheme())) {
      return new GoogleAuthFlow(redirectUrl, retrieveAccount);
    }
    if (scheme.equals(VfsService.DROPBOX.scheme())) {
      return new DropboxAuthFlow(redirectUrl, retrieveAccount);
    }
    
    throw new IllegalArgumentException("Unknown scheme: " + scheme);
  }

  protected final String redirectUrl;
  protected final boolean retrieveAccount;

  protected CloudAuthFlow(String redirectUrl, boolean retrieveAccount) {
    if (StringUtil.isEmpty(redirectUrl)) {
      throw new IllegalArgumentException("Invalid redirectUrl: " + redirectUrl);
    }
    this.redirectUrl = redirectUrl;
    this.retrieveAccount = retrieveAccount;
  }

  public final AuthToken finishFlow(Map<String, String[]> params) throws IOException {
    // Null or empty parameters are rejected before the subclass sees them.
    if (params == null || params.isEmpty()) {
      throw new IllegalArgumentException("Invalid params: " + params);
    }
    AuthToken token = finishFlowImpl(params);
    // A subclass returning null is treated as a broken state and not passed on.
    if (token == null) {
      throw new IllegalStateException("Null generated token");
    }
    if (LOG.isInfoEnabled()) {
      LOG.info("Got token: " + token);
    }
    return token;
  }

  protected abstract AuthToken finishFlowImpl(Map<String, String[]> params) throws IOException;

  public final String initFlow() throws IOException {
    String authUrl = initFlowImpl();
    // An empty URL throws IllegalArgumentException, so callers never get a blank link.
    if (StringUtil.isEmpty(authUrl)) {
      throw new IllegalArgumentException("Invalid generated authUrl: " + authUrl);
    }
    if (LOG.isInfoEnabled()) {
      LOG.info("Generate authorization URL: " + authUrl);
    }
    return authUrl;
  }

  protected abstract String initFlowImpl() throws IOException;

}
