/*
 * Google Drive authorization: initFlowImpl lazily creates an HTTPS transport and builds a code
 * flow with the Drive scope, offline access and forced approval, then returns its authorization
 * URL. finishFlowImpl exchanges the "code" redirect parameter for tokens, optionally reads the
 * user through the Drive about call, and returns an AuthToken holding the refresh token, not the
 * access token. flow is set by init and cleared after finishing, so a second finish needs a new
 * init.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import com.deltopia.StringUtil;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.User;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class GoogleAuthFlow extends CloudAuthFlow {

  public final static String APP_NAME = "GarmeDor";
  public final static String CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID";
  public final static String CLIENT_SECRET = "YOUR_GOOGLE_CLIENT_SECRET";

  /* Scopes requested from Google Drive */
  private final static List<String> SCOPES = Arrays.asList(DriveScopes.DRIVE);

  private GoogleAuthorizationCodeFlow flow;
  /**
   * Created once per instance and reused by getAccount when it builds the credential.
   */
  private NetHttpTransport httpTransport;

  GoogleAuthFlow(String redirectUrl, boolean retrieveAccount) {
    super(redirectUrl, retrieveAccount);
  }

  @Override
  protected AuthToken finishFlowImpl(Map<String, String[]> params) throws IOException {
    try {
      // A missing "code" key throws NullPointerException here, and it is not wrapped as an
      // IOException.
      String code = params.get("code")[0];
  
      GoogleTokenResponse response = flow.newTokenRequest(code)
          .setRedirectUri(redirectUrl).execute();
      String refreshToken = response.getRefreshToken();
      CloudAccount account = null;
      if (retrieveAccount) {
        account = getAccount(response.getAccessToken(), refreshToken);
      }
      // Offline access with forced approval is what makes Google return a refresh token; if none
      // comes back, AuthToken throws IllegalArgumentException.
      return new AuthToken(refreshToken, account);
    } finally {
      flow = null;
    }
  }

  private CloudAccount getAccount(String accessToken, String refreshToken) {
    // The credential carries both tokens, so the Drive call can use the access token at once.
    GoogleCredential credential = new GoogleCredential.Builder()
        .setClientSecrets(CLIENT_ID, CLIENT_SECRET)
        .setJsonFactory(JacksonFactory.getDefaultInstance())
        .setTransport(httpTransport)
        .build();
    credential.setAccessToken(accessToken);
    credential.setRefreshToken(refreshToken);

    Drive.Builder driveBuilder = new Drive.Builder(
        credential.getTransport(), credential.getJsonFactory(), credential);
    driveBuilder.setApplicationName(APP_NAME);
    Drive drive = driveBuilder.build();

    About about = null;
    try {
      about = drive.about().get().execute();
    } catch (Exception e) {
      LOG.warn("Cannot get account info", e);
    }
    
    String id = null;
    String name = null;
    String email = null;
    if (about != null) {
      User user = about.getUser();
      name = user.getDisplayName();
      email = user.getEmailAddress();
      id = email;
    }
    if (StringUtil.isEmpty(id)) {
      id = String.valueOf(System.currentTimeMillis());

      LOG.warn("Cannot get account info: " + about + ". Will use current date: " +
          id);
    }

    CloudAccount account = new CloudAccount("GD_" + id, name, email);

    return account;
  }

  @Override
  public String initFlowImpl() throws IOException {
    // The transport stays on the instance and is reused if initFlow runs again.
    if (httpTransport == null) {
      try {
        httpTransport = GoogleNetHttpTransport.newTrustedTransport();
      } catch (GeneralSecurityException e) {
        throw new IOException("Failed to create HTTPS transport", e);
      }
    }
    JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
    this.flow = new GoogleAuthorizationCodeFlow.Builder(
        httpTransport, jsonFactory, CLIENT_ID, CLIENT_SECRET, SCOPES)
        .setAccessType("offline")
        .setApprovalPrompt("force")
        .build();

    String authorizeUrl = flow.newAuthorizationUrl().setRedirectUri(redirectUrl).build();

    return authorizeUrl;
  }
}
