/*
 * At web application startup, builds a service account credential from a P12 key, fetches its
 * first access token and stores it in a shared cache under "service", then prints it with its
 * remaining lifetime. The static builder sets both Constants.credential and the cache entry to the
 * same object.
 */
package com.miraria;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class MyListener implements ServletContextListener{

    @Override
    public void contextInitialized(ServletContextEvent event) {
        // An IOException from the key or the token refresh is only logged, so deployment continues
        // without the cached entry.
        try {
            accountServiceCredential();
            // Reached only when accountServiceCredential returned normally, so the expiry printed
            // is that of the token just fetched.
            System.out.println("Warm up " + Constants.CREDENTIALS_CACHE.get("service") + " "
                    + Constants.CREDENTIALS_CACHE.get("service").getExpiresInSeconds());
        } catch (IOException ex) {
            Logger.getLogger(MyListener.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        // Shutdown only prints the event; the cached credential is left in place.
        System.out.println(event.toString());
    }
    
    // Builds the service account credential, refreshes its token and caches it under "service"
    protected static void accountServiceCredential() throws IOException {
        HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
        JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();

        try {
            Constants.credential = new GoogleCredential.Builder()
                    .setTransport(HTTP_TRANSPORT)
                    .setJsonFactory(JSON_FACTORY)
                    .setServiceAccountPrivateKeyFromP12File(Constants.P12)
                    .setServiceAccountId("service-account@example-project.iam.gserviceaccount.com")
                    .setServiceAccountScopes(Constants.SCOPES)
                    .build();
        } catch (GeneralSecurityException ex) {
            // Wrapping key-loading security errors in IOException gives callers one checked
            // exception to handle, as contextInitialized does.
            throw new IOException(ex);
        }
        // Requests the token now, so the cached credential already carries an access token and
        // expiry.
        Constants.credential.refreshToken();
        Constants.CREDENTIALS_CACHE.put("service", Constants.credential);
    }


}
