/*
 * Runs the web app once from src/main/webapp and exercises the Servlet end to end with form posts.
 * Each post names a scope, a JSON parameter and the coder's address. Answers are parsed with
 * org.json, and side effects are read from GoogleApis.FILES and GoogleApis.MAILS. Every test
 * shares that one app and its data, so tests that add likes use their own resource ids to stay
 * apart. The remaining tests depend on the files "paper", "slides" and "event" found there. The
 * event test also expects exactly one listed event, so no other test may create one.
 */
package com.miraria;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.GoogleApis;
import stubs.Launcher;

class ServletTest {

    /**
     * Sent as the gmail field on every call; addTags tests expect it as the mail sender and as the
     * name of the coder's tag.
     */
    static final String CODER = "coder2+talks@example.org";

    /**
     * Runs once for the class, so all tests share one server.
     */
    @BeforeAll
    static void start() throws Exception {
        Launcher.start("src/main/webapp");
    }

    // posts one scope to the running app, as the coder, and returns its answer
    static String call(String scope, String parameter) throws IOException {
        // setDoOutput(true) makes HttpURLConnection send a POST.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8080/Servlet").openConnection();
        connection.setDoOutput(true);
        // parameter and gmail are URL-encoded, so the '+' in the coder's address is sent as %2B
        // instead of turning into a space. The scope is sent as is.
        connection.getOutputStream().write(("parameter1=" + scope + "&parameter=" + URLEncoder.encode(parameter, UTF_8)
                + "&gmail=" + URLEncoder.encode(CODER, UTF_8)).getBytes(UTF_8));
        // Reads the body trimmed, and a status of 400 or more makes getInputStream throw
        // IOException.
        return new String(connection.getInputStream().readAllBytes(), UTF_8).trim();
    }

    /**
     * Sends a like or dislike for email on resource id and ignores the answer.
     */
    static void like(String scope, String email, String id) throws IOException {
        call(scope, new JSONObject().put("email", email).put("id", id).toString());
    }

    /**
     * check answers a two-element array. Element 0 lists resources with their likes, and element 1
     * holds the ids the given email has liked.
     */
    static JSONArray check(String email) throws IOException {
        return new JSONArray(call("check", new JSONObject().put("email", email).toString()));
    }

    // the likes of one resource in check's answer, or null when it is absent
    static List<Object> likes(JSONArray check, String id) {
        // Only element 0 carries likes, so the search scans it by resource id.
        for (Object resource : check.getJSONArray(0)) {
            if (((JSONObject) resource).getString("id").equals(id)) {
                return ((JSONObject) resource).getJSONArray("likes").toList();
            }
        }
        return null;
    }

    // the coder's tags for a resource in fetchTags' answer
    static List<Object> coderTags(String id) throws IOException {
        // Scans every tag of every resource and returns the values of the tag named CODER on the
        // matching id.
        for (Object resource : new JSONArray(call("fetchTags", "{}"))) {
            for (Object tag : ((JSONObject) resource).getJSONArray("tags")) {
                if (((JSONObject) resource).getString("id").equals(id) && ((JSONObject) tag).getString("name").equals(CODER)) {
                    return ((JSONObject) tag).getJSONArray("values").toList();
                }
            }
        }
        return null;
    }

    /**
     * Flattens a file's properties array into key to value. A repeated key keeps its last value.
     */
    static Map<String, String> properties(String fileId) {
        Map<String, String> properties = new HashMap<>();
        for (Object property : GoogleApis.FILES.get(fileId).getJSONArray("properties")) {
            properties.put(((JSONObject) property).getString("key"), ((JSONObject) property).getString("value"));
        }
        return properties;
    }

    @Test
    void likeJoinsTheLikesThatCheckAnswers() throws IOException {
        // The first like answers ["Like"], and bob's like is then appended after ann's.
        assertEquals("[\"Like\"]", call("like", "{\"email\":\"ann@example.org\",\"id\":\"r-like\"}"));
        like("like", "bob@example.org", "r-like");
        assertEquals(List.of("ann@example.org", "bob@example.org"), likes(check("ann@example.org"), "r-like"));
        assertTrue(check("ann@example.org").getJSONArray(1).toList().contains("r-like"));
        // Element 1 is per email, so another address does not see ann's liked id.
        assertFalse(check("carol@example.org").getJSONArray(1).toList().contains("r-like"));
    }

    @Test
    void dislikeLeavesTheLikes() throws IOException {
        like("like", "ann@example.org", "r-dislike");
        like("like", "bob@example.org", "r-dislike");
        // A dislike removes only that email from the likes, leaving bob's.
        like("dislike", "ann@example.org", "r-dislike");
        assertEquals(List.of("bob@example.org"), likes(check("ann@example.org"), "r-dislike"));
        assertFalse(check("ann@example.org").getJSONArray(1).toList().contains("r-dislike"));
    }

    @Test
    void deleteResourceRemovesItFromCheck() throws IOException {
        like("like", "ann@example.org", "r-gone");
        // After deleteResource, check no longer lists the resource at all.
        call("deleteResource", "{\"fileId\":\"r-gone\"}");
        assertNull(likes(check("ann@example.org"), "r-gone"));
    }

    @Test
    void startCachesARefreshedServiceCredential() {
        // The app caches the service credential under "service" at start, already refreshed with a
        // token and a positive expiry.
        GoogleCredential service = Constants.CREDENTIALS_CACHE.get("service");
        assertNotNull(service.getAccessToken());
        assertTrue(service.getExpiresInSeconds() > 0);
    }

    @Test
    void calendarEventIsCreatedAndListedByGetEvents() throws IOException {
        // The quotes and '&' in the title survive both URL and JSON encoding, and the end time is
        // built from eDate and eTime with seconds added, "11:30" becoming "11:30:00".
        JSONObject event = new JSONObject(call("calendarEvent", "{\"title\":\"Q&A: \\\"Keys\\\" talk\",\"sDate\":\"2024-05-01\",\"eDate\":\"2024-05-01\","
                + "\"sTime\":\"10:00\",\"eTime\":\"11:30\",\"type\":\"Q&A\"}"));
        assertEquals("Q&A: \"Keys\" talk", event.getString("summary"));
        assertEquals("2024-05-01T11:30:00", event.getJSONObject("end").getString("dateTime"));
        JSONArray listed = new JSONObject(call("getEvents", "{}")).getJSONArray("items");
        // Passes only while no other test creates an event.
        assertEquals(1, listed.length());
        assertEquals(event.getString("id"), listed.getJSONObject(0).getString("id"));
        assertEquals("Q&A", listed.getJSONObject(0).getJSONArray("tags").getJSONObject(0).getString("body"));
    }

    @Test
    void getTotalFilesEchoesOnlyTheFolderCount() throws IOException {
        // 3 is echoed back while 2 answers "fail", so the answer depends on the event folder's
        // file count in GoogleApis data.
        assertEquals(3, new JSONObject(call("getTotalFiles", "{\"eventId\":\"event\",\"number\":3}")).getInt("number"));
        assertEquals("fail", new JSONObject(call("getTotalFiles", "{\"eventId\":\"event\",\"number\":2}")).getString("number"));
    }

    @Test
    void addTagsTagsTheFileEverywhereAndNotifiesTheFolder() throws Exception {
        // Counting before the call makes the mail check hold whatever earlier tests sent.
        int sent = GoogleApis.MAILS.size();
        like("like", "ann@example.org", "paper");
        call("addTags", "{\"title\":\"Opening talk\",\"sDate\":\"2024-05-01\",\"type\":\"talk\",\"resourcesNumber\":1,\"filename\":[\"paper.pdf\"],"
                + "\"authors\":[[\"Smith\"]],\"keys\":[[\"security\"]],\"tags\":[[\"important\",\"draft\"]],\"authorsTags\":[[\"Smith\"]],"
                + "\"keywordsTags\":[[\"access control\"]],\"resourceIds\":[\"paper\"],\"mainFolderId\":\"conference\",\"eventFolderId\":\"event\","
                + "\"htmlLink\":\"\",\"notification\":true,\"state\":\"New\"}");
        JSONObject byCoder = new JSONObject(call("getTagsByCoder", "{\"resourceId\":\"paper\",\"parentId\":\"event\"}"));
        assertEquals(CODER, byCoder.getString("coder"));
        // The coder's tags here are the authors followed by the keys, ["Smith", "security"].
        assertEquals(List.of("Smith", "security"), byCoder.getJSONArray("tags").toList());
        assertEquals("Smith", properties("paper").get("authorSmith"));
        // Property keys join a prefix and the name with spaces turned to '_', e.g. "access
        // control" becomes "keywordaccess_control".
        assertEquals("access control", properties("paper").get("keywordaccess_control"));
        // The free tags are stored under the coder's name in fetchTags' answer.
        assertEquals(List.of("important", "draft"), coderTags("paper"));
        assertEquals(sent + 1, GoogleApis.MAILS.size());
        MimeMessage mail = GoogleApis.MAILS.get(sent);
        assertEquals("[" + CODER + "]", Arrays.toString(mail.getFrom()));
        // With notification true, exactly one mail goes from the coder to the folder's two
        // addresses.
        assertEquals("[chair@example.org, reviewer@example.org]", Arrays.toString(mail.getAllRecipients()));
    }

    @Test
    void updateReplacesTheListedTags() throws IOException {
        // Entries in deleting remove properties by the same key form, e.g. "Mary Jones" removes
        // "authorMary_Jones", while the new author and keyword tags are added.
        assertEquals("{\"update\":\"successfull\"}", call("update", "{\"authors\":[\"Mary Jones\"],\"keys\":[\"cloud\"],\"authorsTags\":[[\"Brown\"]],"
                + "\"keywordsTags\":[[\"privacy\"]],\"resourceIds\":[\"slides\"],\"tags\":[[\"reviewed\"]],"
                + "\"deleting\":[[\"Mary Jones\"],[\"cloud storage\"]],\"eventFolderId\":\"event\"}"));
        Map<String, String> properties = properties("slides");
        assertFalse(properties.containsKey("authorMary_Jones") || properties.containsKey("keywordcloud_storage"));
        assertEquals("Brown", properties.get("authorBrown"));
        assertEquals("privacy", properties.get("keywordprivacy"));
        // The coder's free tags are replaced, not extended.
        assertEquals(List.of("reviewed"), coderTags("slides"));
    }

    @Test
    void fetchResourcesAnswersThePublicPublicationResources() throws IOException {
        // Only "paper" qualifies in GoogleApis data, so the answer has exactly one file.
        JSONArray files = new JSONArray(call("fetchResources", "{}"));
        assertEquals(1, files.length());
        assertEquals("paper", files.getJSONObject(0).getString("id"));
    }
}
