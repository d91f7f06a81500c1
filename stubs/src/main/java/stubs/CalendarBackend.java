package stubs;

// Stands in for the calendar back end at http://calendar-backend.example (its GoogleDrive_servlet,
// Calendar_servlet and GoogleCalendar_servlet actions), over HTTP on 127.0.0.1:80, reading Drive
// from the Google API stand-in's store.

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarBackend {

    // events by id
    public static final JSONObject EVENTS = new JSONObject();
    // resource id -> coder -> that coder's tags for the resource
    public static final JSONObject RESOURCE_TAGS = new JSONObject();

    public static void start() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> GoogleApis.serve(exchange, CalendarBackend::answer));
        server.start();
    }

    static Object answer(String method, String[] path, Map<String, String> query, byte[] body, String authorization) throws Exception {
        JSONObject tags = RESOURCE_TAGS.optJSONObject(query.get("resourceId"), new JSONObject());
        switch (path[1] + "." + query.get("action")) {
            case "GoogleDrive_servlet.getAccessToken":
                return new JSONObject().put("access_token", "calendar-" + UUID.randomUUID());
            case "GoogleDrive_servlet.getFilesInFolder":
                JSONArray files = new JSONArray();
                for (JSONObject file : GoogleApis.FILES.values()) {
                    for (Object parent : file.optJSONArray("parents", new JSONArray())) {
                        if (((JSONObject) parent).getString("id").equals(query.get("folderId"))) {
                            files.put(new JSONObject().put("title", file.getString("title")).put("id", file.getString("id")));
                        }
                    }
                }
                return new JSONObject().put("files", files);
            case "Calendar_servlet.createEvent":
                JSONObject event = new JSONObject(query.get("eventProperties")).put("id", "event" + (EVENTS.length() + 1));
                EVENTS.put(event.getString("id"), event);
                return event;
            case "Calendar_servlet.updateEvent":
                JSONObject properties = new JSONObject(query.get("eventProperties"));
                for (String key : properties.keySet()) {
                    event(query).put(key, properties.get(key));
                }
                return event(query);
            case "Calendar_servlet.updateEventTags":
                return event(query).put("tags", new JSONArray(query.get("eventTags")));
            case "Calendar_servlet.updateResourceTags":
                RESOURCE_TAGS.put(query.get("resourceId"), tags.put(query.get("coder"), new JSONArray(query.get("resourceTags"))));
                return tags;
            case "Calendar_servlet.getResourceTags":
                return new JSONObject().put("resourceId", query.get("resourceId")).put("coder", query.get("coder"))
                        .put("tags", tags.optJSONArray(query.get("coder"), new JSONArray()));
            case "Calendar_servlet.getResourceTagsEndorsements":
                JSONArray endorsements = new JSONArray();
                for (String coder : tags.keySet()) {
                    endorsements.put(new JSONObject().put("coder", coder).put("tags", tags.get(coder)));
                }
                return endorsements;
            case "GoogleCalendar_servlet.getEvent":
                JSONArray items = new JSONArray();
                for (String id : EVENTS.keySet()) {
                    items.put(EVENTS.get(id));
                }
                return new JSONObject().put("items", items);
            default:
                throw new GoogleApis.Fail(404, "No such action");
        }
    }

    static JSONObject event(Map<String, String> query) throws GoogleApis.Fail {
        if (!EVENTS.has(query.get("eventId"))) {
            throw new GoogleApis.Fail(404, "No such event");
        }
        return EVENTS.getJSONObject(query.get("eventId"));
    }
}
