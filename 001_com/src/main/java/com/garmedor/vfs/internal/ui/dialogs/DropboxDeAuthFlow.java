package com.garmedor.vfs.internal.ui.dialogs;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;

import java.io.IOException;

/**
 * Revokes a token through the Dropbox API.
 */
final class DropboxDeAuthFlow extends CloudDeauthFlow {

  protected DropboxDeAuthFlow(AuthToken token) {
    super(token);
  }

  @Override
  protected void deauthImpl() throws IOException {
    DbxClientV2 client = new DbxClientV2(DropboxAuthFlow.createConfig(), token.getToken());
    try {
      client.auth().tokenRevoke();
    } catch (DbxException e) {
      throw new IOException(e);
    }
  }
}
