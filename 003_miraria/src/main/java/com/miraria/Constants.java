/*
 * Holds state shared across the app in static fields: a credential, credentials cached by name,
 * the path of the service account key, the Drive and Gmail-send scopes, and a calendar token map.
 * It also offers two datastore helpers. One lists every entity of a kind. The other reads,
 * replaces or deletes a comma-joined string list kept as a property of one entity, chosen by kind
 * and key name.
 */
package com.miraria;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.gmail.GmailScopes;
import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.EntityNotFoundException;
import com.google.appengine.api.datastore.FetchOptions;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.appengine.api.datastore.Query;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Constants {

    /**
     * Gmail.serviceGmailBuilder delegates from this credential, so it has to be assigned before
     * that call.
     */
    public static GoogleCredential credential;
    /**
     * GDrive.serviceDriveBuilder looks clients' credentials up here by name. ConcurrentHashMap
     * allows concurrent access but rejects null keys and values.
     */
    public static final Map<String, GoogleCredential> CREDENTIALS_CACHE = new ConcurrentHashMap<>();
    // the service account's key; the system property "miraria.p12" names another file
    public static final File P12 = new File(System.getProperty("miraria.p12", "WEB-INF/key.p12"));
    public static final List<String> SCOPES = Arrays.asList(DriveScopes.DRIVE, GmailScopes.GMAIL_SEND);
    public static final Map<String, String> CALENDAR_TOKENS = new ConcurrentHashMap<>();

    /**
     * Runs an unfiltered query for the kind and returns every match as one list.
     */
    public static List<Entity> getEntities(String kind) {
        return DatastoreServiceFactory.getDatastoreService().prepare(new Query(kind)).asList(FetchOptions.Builder.withDefaults());
    }

    // acts on the entity of the kind whose key name is id: "retrieveList", "storeList" or "remove"
    public static String datastoreTransactions(String kind, String id, String property, String value, String action) {
        DatastoreService datastore = DatastoreServiceFactory.getDatastoreService();
        // The entity is addressed by key name only, so calls with the same kind and id always
        // reach the same entity.
        Key key = KeyFactory.createKey(kind, id);
        Entity entity;
        try {
            entity = datastore.get(key);
        } catch (EntityNotFoundException ex) {
            // A missing entity becomes a new unsaved one, so retrieveList then answers "" and
            // storeList creates it.
            entity = new Entity(key);
        }
        // Actions are matched by exact string. An unknown action changes nothing and returns "",
        // and a null action throws.
        if (action.equals("retrieveList")) {
            Collection<?> list = (Collection<?>) entity.getProperty(property);
            // Joins with commas, e.g. a stored list [a, b] gives "a,b".
            return list == null ? "" : String.join(",", (Collection<String>) list);
        } else if (action.equals("storeList")) {
            ArrayList<String> list = new ArrayList<>();
            // Splits, trims and drops empty items, e.g. "a, b,,c " stores [a, b, c].
            for (String item : value.split(",")) {
                if (!item.trim().isEmpty()) {
                    list.add(item.trim());
                }
            }
            // Replaces the whole property, so items not in value are lost.
            entity.setProperty(property, list);
            datastore.put(entity);
        } else if (action.equals("remove")) {
            datastore.delete(key);
        }
        // storeList and remove give the same empty answer as an unknown action.
        return "";
    }
}
