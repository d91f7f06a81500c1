/*
 * Revokes a Google token with a GET request to the OAuth revoke endpoint, passing the token as a
 * query parameter; the HTTPS transport is created on first use.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.javanet.NetHttpTransport;

import java.io.IOException;
import java.security.GeneralSecurityException;

final class GoogleDeAuthFlow extends CloudDeauthFlow {

  private NetHttpTransport httpTransport;

  protected GoogleDeAuthFlow(AuthToken token) {
    super(token);
  }

  @Override
  protected void deauthImpl() throws IOException {
    if (httpTransport == null) {
      try {
        httpTransport = GoogleNetHttpTransport.newTrustedTransport();
      } catch (GeneralSecurityException e) {
        throw new IOException("Failed to create HTTPS transport", e);
      }
    }
    HttpRequestFactory factory = httpTransport.createRequestFactory();

    // E.g.: https://accounts.google.com/o/oauth2/revoke?token={token}
    GenericUrl url = new GenericUrl("https://accounts.google.com/o/oauth2/revoke?token=" + token.getToken());
    HttpRequest request = factory.buildGetRequest(url);
    // An error status throws an IOException, so deauth fails instead of only logging the response.
    request.setThrowExceptionOnExecuteError(true);

    HttpResponse response = request.execute();

    if (LOG.isInfoEnabled()) {
      LOG.info("Revoke Google token response: " + response);
    }
    // The connection is released after the response has been logged.
    response.disconnect();
  }
}
