package com.garmedor.vfs.internal.ui.dialogs;

import com.deltopia.io.VfsService;
import com.deltopia.util.logging.Logger;
import com.deltopia.util.logging.LoggerFactory;

import java.io.IOException;

/**
 * <p>Base class for de-authorizing tokens of the various cloud VFS
 * providers (Dropbox and Google Drive).
 * <ul>
 * <li>
 * Google Drive - the token is revoked through a basic HTTP get request
 * to the revoke URL
 * </ul>
 */
public abstract class CloudDeauthFlow {

  protected static final Logger LOG = LoggerFactory.getLogger(CloudDeauthFlow.class);

  /**
   * Supports the same schemes as CloudAuthFlow.createFlow and throws on any other.
   */
  public final static CloudDeauthFlow createFlow(String scheme, AuthToken token) {
    if (scheme.equals(VfsService.GOOGLE.scheme())) {
      return new GoogleDeAuthFlow(token);
    }
    if (scheme.equals(VfsService.DROPBOX.scheme())) {
      return new DropboxDeAuthFlow(token);
    }
    
    throw new IllegalArgumentException("Unknown scheme: " + scheme);
  }

  protected final AuthToken token;

  /**
   * A token is required.
   */
  protected CloudDeauthFlow(AuthToken token) {
    if (token == null) {
      throw new IllegalArgumentException("Token is null");
    }
    this.token = token;
  }

  /**
   * Logs before and after the call. If deauthImpl throws, only the entry line is logged. The token
   * prints through AuthToken.toString, which shortens it.
   */
  public final void deauth() throws IOException {
    if (LOG.isInfoEnabled()) {
      LOG.info("-> DeAuthorize token: " + this);
    }
    
    deauthImpl();
    
    if (LOG.isInfoEnabled()) {
      LOG.info("<- DeAuthorize token: " + this);
    }
  }

  protected abstract void deauthImpl() throws IOException;

  @Override
  public String toString() {
    return getClass().getSimpleName() + ", token=" + token ;
  }
}
