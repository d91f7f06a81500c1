/*
 * Builds Drive clients from credentials cached in Constants and wraps a few Drive calls. These
 * list a file's permissions, add or delete a custom property with a given visibility, and collect
 * every file matching a query. The last one follows page tokens until the listing is exhausted.
 */
package com.miraria;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.Property;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GDrive {

    // a Drive client acting with the credential cached under name
    public static Drive serviceDriveBuilder(String name) {
        // name must already be a key in CREDENTIALS_CACHE for requests to carry that credential,
        // and each call builds a fresh transport and client.
        return new Drive.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), Constants.CREDENTIALS_CACHE.get(name))
                .setApplicationName("miraria").build();
    }

    public static List<Permission> retrievePermissions(Drive service, String fileId) throws IOException {
        // Returns the items of one response only, with no page following.
        return service.permissions().list(fileId).execute().getItems();
    }

    public static Property insertProperty(Drive service, String fileId, String key, String value, String visibility) throws IOException {
        // Key, value and visibility are passed through unchecked.
        Property property = new Property().setKey(key).setValue(value).setVisibility(visibility);
        return service.properties().insert(fileId, property).execute();
    }

    public static void removeProperty(Drive service, String fileId, String key, String visibility) throws IOException {
        service.properties().delete(fileId, key).setVisibility(visibility).execute();
    }

    public static List<File> retrieveAllFiles(Drive service, String query) throws IOException {
        List<File> result = new ArrayList<>();
        Drive.Files.List request = service.files().list().setQ(query);
        // The do-while fetches the first page before any token exists, then reuses the same
        // request with each next page token.
        do {
            FileList files = request.execute();
            result.addAll(files.getItems());
            request.setPageToken(files.getNextPageToken());
        } while (request.getPageToken() != null && request.getPageToken().length() > 0);
        return result;
    }
}
