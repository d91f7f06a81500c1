/*
 * Runs an HTTP endpoint that reads a JSON object from the request parameter "parameter" and
 * chooses what to do by the string in "parameter1". Both GET and POST go through processRequest,
 * which dispatches on that string to several helpers: calls to a remote calendar and drive backend
 * made as plain URLConnection requests, Drive property calls, a social datastore, or the Gmail
 * helper. createEvent stores an access token in Constants.CALENDAR_TOKENS under the escaped gmail,
 * and addTags reads it back under the same escaped key. Each backend call reads the whole response
 * body into a string before parsing it as JSON.
 */
package com.miraria;

import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Permission;
import com.google.appengine.api.datastore.EntityNotFoundException;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.MessagingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance fields: all request state lives in locals of processRequest, so the static
 * helpers can be called without a servlet instance.
 */
public class Servlet extends HttpServlet{

    /**
     * Processes requests for both HTTP <code>GET</code> and <code>POST</code>
     * methods.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, GeneralSecurityException, ServiceException, JSONException {
        // Only the addTags and update branches assign this; the empty default only makes the
        // variable definitely assigned.
        String eventFolderId = "";
        String title;
        String type;
        String gmail;
        JSONArray jAuthors;
        JSONArray jKeywords;
        JSONArray jCoderTags;
        JSONArray jAuthorsTags;
        JSONArray jKeywordsTags;
        JSONArray jResourceIds;
        // Set before getWriter is called, so the writer encodes the JSON output as UTF-8.
        response.setContentType("application/json;charset=UTF-8");
        String parameter = request.getParameter("parameter");
        String scope = request.getParameter("parameter1");
        System.out.println(parameter);
        // Parsed before the dispatch, so every scope needs "parameter" to hold a JSON object, even
        // scopes such as fetchTags or getEvents that read nothing from it; malformed text throws
        // JSONException, which doGet/doPost only log, and no body is written.
        JSONObject jObject = new JSONObject(parameter);
        // Try-with-resources closes the writer after whichever branch runs; a scope matching no
        // branch, or deleteResource, leaves the body empty.
        try (PrintWriter out = response.getWriter()) {
            // * ******************************************** creating event *********************************************************** *
            if (scope.equals("calendarEvent")) {
                title = jObject.getString("title");
                String startDate = jObject.getString("sDate");
                String endDate = jObject.getString("eDate");
                String startTime = jObject.getString("sTime");
                String endTime = jObject.getString("eTime");
                type = jObject.getString("type");
                // The user address comes from the raw request parameter "gmail", not from the JSON
                // object.
                gmail = request.getParameter("gmail");
                try {
                    // The summary is passed as an empty string, so the event description stays
                    // blank.
                    String jsonUpdateEvent = createEvent(gmail, title, "", type, startDate, endDate, startTime, endTime);
                    out.println(jsonUpdateEvent);
                } catch (org.json.JSONException ex) {
                    // Only a JSONException from createEvent becomes the response text; an
                    // IOException from a backend call propagates to doGet/doPost.
                    out.println(ex.toString());
                }
                // * ******************************************** adding tags *********************************************************** *
            } else if (scope.equals("addTags")) {
                title = jObject.getString("title");
                String startDate = jObject.getString("sDate");
                startDate.substring(0, startDate.indexOf('-'));
                type = jObject.getString("type");
                // takes the number of all the resources tagged.
                int resourcesNumber = jObject.getInt("resourcesNumber");
                System.out.println(resourcesNumber);
                // takes the file properties including their own authors and keywords
                JSONArray jFileName = jObject.getJSONArray("filename");
                System.out.println(jFileName.toString());
                jAuthors = jObject.getJSONArray("authors");
                System.out.println(jAuthors.toString());
                jKeywords = jObject.getJSONArray("keys");
                // takes the selected tags
                jCoderTags = jObject.getJSONArray("tags");
                jAuthorsTags = jObject.getJSONArray("authorsTags");
                System.out.println(jAuthorsTags.toString());
                jKeywordsTags = jObject.getJSONArray("keywordsTags");
                // takes all the id of the resources to be tagged
                jResourceIds = jObject.getJSONArray("resourceIds");
                System.out.println(jResourceIds.toString());
                // gets the main Folder ID of the Main Conference Folder
                String mainFolderId = jObject.getString("mainFolderId");
                // gets the sub Event Folder ID containing the resources to be tagged
                eventFolderId = jObject.getString("eventFolderId");
                jObject.getString("htmlLink");
                gmail = request.getParameter("gmail");
                // maps the file titles in the event folder to their resource ids
                HashMap resources = getTotalFiles(eventFolderId);

                for (int j = 0; j < resourcesNumber; j++) {
                    // Tags resource j with its own author and keyword arrays plus the per-resource
                    // selections at index j. A file name missing from the folder yields a null id,
                    // which URLEncoder.encode in addTags rejects with a NullPointerException.
                    addTags(jAuthors.getJSONArray(j), jKeywords.getJSONArray(j), jAuthorsTags, jKeywordsTags, jCoderTags, eventFolderId, mainFolderId, (String) resources.get(jFileName.getString(j)), gmail, j);
                }

                // * ******************************************** notifying coders via Email/Gmail *********************************************************** *        
                // collects the email addresses of the ones who have various roles regarding the Event Folder (publication)
                ArrayList recipients = new ArrayList();
                // The cast needs a JSON boolean; a string such as "true" throws
                // ClassCastException.
                if ((boolean) jObject.get("notification")) {
                    // Permissions on the event folder are read with the "service" Drive client,
                    // and each permission's email address becomes a recipient.
                    for (Permission permission : GDrive.retrievePermissions(GDrive.serviceDriveBuilder("service"), eventFolderId)) {
                        recipients.add(permission.getEmailAddress());
                    }
                    try {
                        // the coder creates the email and sends it to all users with roles
                        Gmail.sendMessage(Gmail.serviceGmailBuilder(gmail), gmail, Gmail.createEmail(recipients, gmail, jObject.getString("state") + " Publication Event", "Check the new publication at " + title + "."));
                    } catch (MessagingException ex) {
                        // A mail failure is only logged, so the request JSON is still echoed
                        // below.
                        Logger.getLogger(Servlet.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }

                // Echoes the request object unchanged as the success response.
                out.println(jObject);
            } else if (scope.equals("update")) {
                // Works on one resource only: authors and keys are flat arrays, while the tag
                // selection arrays are still nested and read at index 0.
                jAuthors = jObject.getJSONArray("authors");
                System.out.println(jAuthors.toString());
                jKeywords = jObject.getJSONArray("keys");
                jAuthorsTags = jObject.getJSONArray("authorsTags");
                System.out.println(jAuthorsTags.toString());
                jKeywordsTags = jObject.getJSONArray("keywordsTags");
                jResourceIds = jObject.getJSONArray("resourceIds");
                System.out.println(jResourceIds.toString());
                jCoderTags = jObject.getJSONArray("tags");
                JSONArray jDeletingTags = jObject.getJSONArray("deleting");
                eventFolderId = jObject.getString("eventFolderId");
                gmail = request.getParameter("gmail");

                // deleting[0] holds author tag names and deleting[1] keyword names. Each name is
                // turned into the property key the same way addTags builds it, e.g. "Deep
                // Learning" becomes "keywordDeep_Learning".
                for (int j = 0; j < jDeletingTags.getJSONArray(0).length(); j++) {
                    String keyDelete = "author" + jDeletingTags.getJSONArray(0).getString(j).replace(" ", "_");
                    GDrive.removeProperty(GDrive.serviceDriveBuilder("service"), jResourceIds.getString(0), keyDelete, "PUBLIC");
                }
                for (int j = 0; j < jDeletingTags.getJSONArray(1).length(); j++) {
                    String keyDelete = "keyword" + jDeletingTags.getJSONArray(1).getString(j).replace(" ", "_");
                    GDrive.removeProperty(GDrive.serviceDriveBuilder("service"), jResourceIds.getString(0), keyDelete, "PUBLIC");
                }
                // Deletions run before addTags, so a tag that is both deleted and selected again
                // ends up present.
                System.out.println("Update: " + jAuthors.toString() + " " + jKeywords.toString() + " " + jAuthorsTags + " " + jKeywordsTags + " " + jCoderTags + " " + eventFolderId + " " + jResourceIds.getString(0) + " " + gmail + 0);
                // The main folder id is the event folder's first Drive parent, fetched here,
                // because this scope's JSON carries no "mainFolderId".
                addTags(jAuthors, jKeywords, jAuthorsTags, jKeywordsTags, jCoderTags, eventFolderId, GDrive.serviceDriveBuilder("service").files().get(eventFolderId).execute().getParents().get(0).getId(), jResourceIds.getString(0), gmail, 0);
                out.println(new JSONObject("{\"update\": \"successfull\"}"));
                // * ******************************************** like and dislike functions *********************************************************** *
            } else if (scope.equals("like")) {
                SocialDatastore.getInstance().liking(jObject.getString("email"), jObject.getString("id"));
                // org.json accepts the unquoted word, so the body is ["Like"].
                out.println(new JSONArray("[Like]"));
            } else if (scope.equals("dislike")) {
                try {
                    // A missing entity is only logged, and ["Dislike"] is still written.
                    SocialDatastore.getInstance().disliking(jObject.getString("email"), jObject.getString("id"));
                } catch (EntityNotFoundException ex) {
                    Logger.getLogger(Servlet.class.getName()).log(Level.SEVERE, null, ex);
                }
                out.println(new JSONArray("[Dislike]"));
            } else if (scope.equals("check")) {
                out.println(SocialDatastore.getInstance().checkLikedResources(jObject.getString("email")));
            } else if (scope.equals("fetchTags")) {
                out.println(SocialDatastore.getInstance().fetchTags());
            } else if (scope.equals("deleteResource")) {
                // Removes the datastore record for the file; this branch writes no response body.
                Constants.datastoreTransactions("resources", jObject.getString("fileId"), "", "", "remove");
            } else if (scope.equals("getEvents")) {
                JSONObject events = getEvents();
                out.println(events);
            } else if (scope.equals("getTotalFiles")) {
                // Compares the count of distinct titles in the folder with "number". Because the
                // map is keyed by title, a folder with three files, two of them named "a.pdf",
                // counts as 2. On a match the request is echoed, otherwise {"number":"fail"} is
                // returned.
                if (getTotalFiles(new JSONObject(parameter).getString("eventId")).size() == new JSONObject(parameter).getInt("number")) {
                    out.println(new JSONObject(parameter));
                } else {
                    out.println(new JSONObject("{\"number\": \"fail\"}"));
                }
            } else if (scope.equals("getTagsByCoder")) {
                out.println(getTagsByCoder(request.getParameter("gmail"), jObject.getString("resourceId"), jObject.getString("parentId")));
            } else if (scope.equals("fetchResources")) {
                // Lists Drive files that carry the public property publicationResource with the
                // value "true".
                out.println(GDrive.retrieveAllFiles(GDrive.serviceDriveBuilder("service"), "properties has { key='publicationResource' and value='true' and visibility='PUBLIC' }"));
            }
        }
    }

    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Only security, service and JSON exceptions are logged here; by then part of the response
        // may already be written.
        try {
            processRequest(request, response);
        } catch (GeneralSecurityException | ServiceException | JSONException ex) {
            Logger.getLogger(Servlet.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            processRequest(request, response);
        } catch (GeneralSecurityException | ServiceException | JSONException ex) {
            Logger.getLogger(Servlet.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }

    /**
     * Makes four backend calls in order: fetch an access token, create the event, update it with
     * the same properties, then set its type tag. It returns the JSON of the create response.
     * Times are split on colons: "09:30" gives hours "09" and minutes "30", while "09:30:15" gives
     * hours "09" and minutes "15", because minutes come after the last colon. A time without a
     * colon makes substring(0, -1) throw StringIndexOutOfBoundsException.
     */
    protected String createEvent(String gmail, String title, String summary, String type, String startDate, String endDate, String startTime, String endTime) throws IOException, JSONException {
        // Every value is escaped because it is spliced into the JSON text of the query strings
        // below.
        gmail = escape(gmail);
        title = escape(title);
        summary = escape(summary);
        type = escape(type);
        startDate = escape(startDate);
        endDate = escape(endDate);
        String startTimeHours = escape(startTime.substring(0, startTime.indexOf(':')));
        String endTimeHours = escape(endTime.substring(0, endTime.indexOf(':')));
        String startTimeMinutes = escape(startTime.substring(startTime.lastIndexOf(":") + 1));
        String endTimeMinutes = escape(endTime.substring(endTime.lastIndexOf(":") + 1));
        StringWriter tokenWriter = new StringWriter();
        StringWriter eventWriter = new StringWriter();

        // The token request names no user; the token it returns is filed under this gmail below.
        String tokenUrl = "http://calendar-backend.example/GoogleDrive_servlet?action=getAccessToken";
        URLConnection connection = new URL(tokenUrl).openConnection();
        connection.setConnectTimeout(20000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Accept-Charset", "utf-8");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        InputStream input = connection.getInputStream();
        IOUtils.copy(input, tokenWriter);
        String body = tokenWriter.toString();
        JSONObject jsonResponse = new JSONObject(body);
        String gtoken = jsonResponse.getString("access_token");
        // Keyed by the escaped address, which matches the lookup in addTags after that method
        // escapes its own argument.
        Constants.CALENDAR_TOKENS.put(gmail, gtoken);

        // The event JSON is already percent-encoded in the URL, so the escaped values are inserted
        // as they are. Seconds are fixed at 00, the time zone and location are constants, and the
        // token is appended unencoded.
        String createUrl = "http://calendar-backend.example/Calendar_servlet?action=createEvent&eventProperties=%7B%22start%22%3A%7B%22dateTime%22%3A%22" + startDate + "T" + startTimeHours + "%3A" + startTimeMinutes + "%3A00%22%2C%22timeZone%22%3A%22Europe%2FAthens%22%7D%2C%22end%22%3A%7B%22dateTime%22%3A%22" + endDate + "T" + endTimeHours + "%3A" + endTimeMinutes + "%3A00%22%2C%22timeZone%22%3A%22Europe%2FAthens%22%7D%2C%22summary%22%3A%22" + title + "%22%2C%22attendees%22%3A%5B%7B%22email%22%3A%22" + gmail + "%22%7D%5D%2C%22status%22%3A%22confirmed%22%2C%22description%22%3A%22" + summary + "%22%2C%22location%22%3A%22crete%22%7D&additionalExtendedProperties=%7B%22eventState%22%3A%22completed%22%2C%22locationMap%22%3A%22%22%2C%22eventAffordances%22%3A%22%7B%5C%22disqus%5C%22%3Atrue%2C%5C%22googleDrive%5C%22%3Atrue%2C%5C%22flickr%5C%22%3Atrue%2C%5C%22youTube%5C%22%3Atrue%2C%5C%22asana%5C%22%3Atrue%2C%5C%22wUnderground%5C%22%3Atrue%2C%5C%22eventTagging%5C%22%3Atrue%2C%5C%22tasks_disqus%5C%22%3Atrue%2C%5C%22tasks_googleDrive%5C%22%3Atrue%2C%5C%22tasks_flickr%5C%22%3Atrue%2C%5C%22tasks_youTube%5C%22%3Atrue%7D%22%7D&googleToken=" + gtoken + "&asanaToken=null&flickrToken=null&flickrTokenSecret=null";
        connection = new URL(createUrl).openConnection();
        connection.setConnectTimeout(20000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Accept-Charset", "utf-8");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        input = connection.getInputStream();
        IOUtils.copy(input, eventWriter);
        body = eventWriter.toString();
        jsonResponse = new JSONObject(body);
        // jsonResponse now holds the create response; it is what the method returns, and this id
        // addresses the next two calls.
        String createdEventId = jsonResponse.getString("id");

        // Sends the same properties again, this time addressed to the newly created event id.
        String updateUrl = "http://calendar-backend.example/Calendar_servlet?action=updateEvent&eventId=" + createdEventId + "&eventProperties=%7B%22start%22%3A%7B%22dateTime%22%3A%22" + startDate + "T" + startTimeHours + "%3A" + startTimeMinutes + "%3A00%22%2C%22timeZone%22%3A%22Europe%2FAthens%22%7D%2C%22end%22%3A%7B%22dateTime%22%3A%22" + endDate + "T" + endTimeHours + "%3A" + endTimeMinutes + "%3A00%22%2C%22timeZone%22%3A%22Europe%2FAthens%22%7D%2C%22summary%22%3A%22" + title + "%22%2C%22attendees%22%3A%5B%7B%22email%22%3A%22" + gmail + "%22%7D%5D%2C%22status%22%3A%22confirmed%22%2C%22description%22%3A%22" + summary + "%22%2C%22location%22%3A%22crete%22%7D&additionalExtendedProperties=%7B%22eventState%22%3A%22completed%22%2C%22locationMap%22%3A%22%22%2C%22eventAffordances%22%3A%22%7B%5C%22disqus%5C%22%3Atrue%2C%5C%22googleDrive%5C%22%3Atrue%2C%5C%22flickr%5C%22%3Atrue%2C%5C%22youTube%5C%22%3Atrue%2C%5C%22asana%5C%22%3Atrue%2C%5C%22wUnderground%5C%22%3Atrue%2C%5C%22eventTagging%5C%22%3Atrue%2C%5C%22tasks_disqus%5C%22%3Atrue%2C%5C%22tasks_googleDrive%5C%22%3Atrue%2C%5C%22tasks_flickr%5C%22%3Atrue%2C%5C%22tasks_youTube%5C%22%3Atrue%7D%22%7D&googleToken=" + gtoken + "&asanaToken=null&flickrToken=null&flickrTokenSecret=null";
        connection = new URL(updateUrl).openConnection();
        connection.setConnectTimeout(10000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Accept-Charset", "utf-8");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // getInputStream is what sends the request; its body is never read.
        input = connection.getInputStream();

        // Sets the event type as the event's single tag, with "event" as the tag source.
        String tagsUrl = "http://calendar-backend.example/Calendar_servlet?action=updateEventTags&eventId=" + createdEventId + "&eventTags=%5B%7B%22body%22%3A%22" + type + "%22%2C%22source%22%3A%22event%22%7D%5D&googleToken=" + gtoken + "";
        connection = new URL(tagsUrl).openConnection();
        connection.setConnectTimeout(10000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Accept-Charset", "utf-8");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        input = connection.getInputStream();

        // Returns the create response, not the update or tag responses.
        return jsonResponse.toString();

    }

    /**
     * Records one coder's tags for a resource in three places: the backend resource tags, Drive
     * properties on the file, and a datastore list. resourceIndex selects this resource's entry
     * inside each nested selection array.
     */
    protected void addTags(JSONArray authors, JSONArray keywords, JSONArray jAuthorsTags, JSONArray jKeywordsTags, JSONArray jCoderTags, String folderId, String mainFolderId, String resourceId, String gmail, int resourceIndex) throws MalformedURLException, IOException, JSONException {
        // The raw address is kept for the datastore key, while the escaped form is used for the
        // token lookup and the URL.
        String keyMail = gmail;
        gmail = escape(gmail);
        // Reads the token that createEvent stored under the same escaped address.
        String gtoken = Constants.CALENDAR_TOKENS.get(gmail);
        System.out.println(authors + " " + keywords);
        // Get the files inside the sub Event Folder
        String filesUrl = "http://calendar-backend.example/GoogleDrive_servlet?action=getFilesInFolder&googleToken=" + gtoken + "&folderId=" + URLEncoder.encode(folderId, "UTF-8");
        URLConnection connection = new URL(filesUrl).openConnection();
        connection.setConnectTimeout(10000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Accept-Charset", "utf-8");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        InputStream input = connection.getInputStream();
        StringWriter writer = new StringWriter();
        IOUtils.copy(input, writer);
        String body = writer.toString();
        System.out.println(body);

        // The resource tags sent are the authors followed by the keywords, combined by
        // concatArray; the event folder is passed as the parent.
        String resourceTagsUrl = "http://calendar-backend.example/Calendar_servlet?action=updateResourceTags&resourceId=" + URLEncoder.encode(resourceId, "UTF-8") + "&parentId=" + URLEncoder.encode(folderId, "UTF-8") + "&coder=" + gmail + "&settlement=googleDrive&resourceTags=" + URLEncoder.encode(concatArray(authors, keywords).toString(), "UTF-8") + "&googleToken=" + gtoken;
        connection = new URL(resourceTagsUrl).openConnection();
        connection.setConnectTimeout(20000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Accept-Charset", "utf-8");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        input = connection.getInputStream();
        IOUtils.copy(input, writer);

        System.out.println(resourceTagsUrl);
        // Each selected author becomes a Drive property whose key is "author" plus the name with
        // spaces replaced by underscores, and whose value is the original name.
        for (int i = 0; i < jAuthorsTags.getJSONArray(resourceIndex).length(); i++) {
            String keyAuthor = "author" + jAuthorsTags.getJSONArray(resourceIndex).getString(i).replace(" ", "_");
            System.out.println(jAuthorsTags.getJSONArray(resourceIndex).getString(i));
            GDrive.insertProperty(GDrive.serviceDriveBuilder("service"), resourceId, keyAuthor, jAuthorsTags.getJSONArray(resourceIndex).getString(i), "public");
        }
        // Keywords follow the same pattern with the "keyword" prefix.
        for (int i = 0; i < jKeywordsTags.getJSONArray(resourceIndex).length(); i++) {
            String keyKeyword = "keyword" + jKeywordsTags.getJSONArray(resourceIndex).getString(i).replace(" ", "_");
            System.out.println(jKeywordsTags.getJSONArray(resourceIndex).getString(i));
            GDrive.insertProperty(GDrive.serviceDriveBuilder("service"), resourceId, keyKeyword, jKeywordsTags.getJSONArray(resourceIndex).getString(i), "public");
        }
        // ArrayList.toString gives "[a, b]"; stripping the brackets stores "a, b". Brackets inside
        // a tag are stripped as well.
        Constants.datastoreTransactions("resources", resourceId, keyMail, convertToArrayList(jCoderTags.getJSONArray(resourceIndex)).toString().replace("[", "").replace("]", ""), "storeList");
    }

    /**
     * Sends an empty token and event id and expects the body to be a single JSON object.
     */
    public static JSONObject getEvents() throws MalformedURLException, IOException {
        String eventsUrl = "http://calendar-backend.example/GoogleCalendar_servlet?action=getEvent&googleToken=&eventId=";
        URLConnection connection = new URL(eventsUrl).openConnection();
        connection.setConnectTimeout(30000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Accept-Charset", "utf-8");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        InputStream input = connection.getInputStream();
        StringWriter writer = new StringWriter();
        IOUtils.copy(input, writer);
        String body = writer.toString();
        JSONObject events = new JSONObject(body);
        return events;
    }

    // maps the titles of the files in a folder to their ids
    public static HashMap getTotalFiles(String folder) throws MalformedURLException, IOException {
        // Raw map from title to id; when a title repeats, the id of the last file listed wins.
        HashMap files = new HashMap();
        String totalFilesUrl = "http://calendar-backend.example/GoogleDrive_servlet?action=getFilesInFolder&folderId=" + URLEncoder.encode(folder, "UTF-8");
        URLConnection connection = new URL(totalFilesUrl).openConnection();
        connection.setConnectTimeout(10000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Accept-Charset", "utf-8");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        StringWriter writer = new StringWriter();
        IOUtils.copy(connection.getInputStream(), writer);
        String json = writer.toString();
        // Expects an object whose "files" array holds entries that each have a "title" and an
        // "id".
        JSONArray jtf = new JSONObject(json).getJSONArray("files");
        for (int i = 0; i < jtf.length(); i++) {
            files.put(jtf.getJSONObject(i).getString("title"), jtf.getJSONObject(i).getString("id"));
        }
        return files;
    }

    /**
     * Asks the backend for the tags one coder gave a resource in the given parent folder.
     */
    public static JSONObject getTagsByCoder(String coder, String resourceId, String parentId) throws IOException {
        String tagsUrl = "http://calendar-backend.example/Calendar_servlet?action=getResourceTags&resourceId=" + URLEncoder.encode(resourceId, "UTF-8") + "&parentId=" + URLEncoder.encode(parentId, "UTF-8") + "&coder=" + URLEncoder.encode(coder, "UTF-8") + "&googleToken=";
        URLConnection connection = new URL(tagsUrl).openConnection();
        connection.setConnectTimeout(10000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Accept-Charset", "utf-8");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        StringWriter writer = new StringWriter();
        IOUtils.copy(connection.getInputStream(), writer);
        // Removes byte-order-mark characters and then skips everything before the first "{", so a
        // prefixed body still parses. A body with no "{" makes substring(-1) throw.
        String json = writer.toString().replace("\uFEFF", "");
        return new JSONObject(json.substring(json.indexOf("{")));
    }

    /**
     * Asks for a resource's tags with endorsements, with an empty coder, and expects the body to
     * be a JSON array rather than an object.
     */
    public static JSONArray getTags(String id, String fid) throws IOException {
        JSONArray tags;
        String jsonString;
        String url = "http://calendar-backend.example/Calendar_servlet?action=getResourceTagsEndorsements&resourceId=" + URLEncoder.encode(id, "UTF-8") + "&parentId=" + URLEncoder.encode(fid, "UTF-8") + "&coder=&googleToken=";
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(30000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Accept-Charset", "utf-8");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        InputStream input = connection.getInputStream();
        System.out.println(id + "   " + fid + "   " + url);
        StringWriter writer = new StringWriter();
        IOUtils.copy(input, writer);
        jsonString = writer.toString();
        tags = new JSONArray(jsonString);
        jsonString = "";
        return tags;
    }

    // encodes a value for a backend URL, escaped as the text of a JSON string where the URL embeds one
    public static String escape(String value) throws IOException {
        // quote wraps the value in quotes and backslash-escapes it; the outer quotes are dropped
        // before URL encoding. For example, He said "hi" becomes He+said+%5C%22hi%5C%22. A null
        // value quotes to an empty pair and so yields "".
        String quoted = JSONObject.quote(value);
        return URLEncoder.encode(quoted.substring(1, quoted.length() - 1), "UTF-8");
    }

    /**
     * Copies the string elements in their original order into a list.
     */
    public static ArrayList convertToArrayList(JSONArray jsonArray) {
        ArrayList<String> list = new ArrayList<>();
        for (int k = 0; k < jsonArray.length(); k++) {
            list.add(jsonArray.getString(k));
        }
        return list;
    }

    /**
     * Builds a new array of arr1's elements followed by arr2's, leaving both inputs unchanged;
     * ["A"] and ["x","y"] give ["A","x","y"].
     */
    public static JSONArray concatArray(JSONArray arr1, JSONArray arr2) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < arr1.length(); i++) {
            result.put(arr1.get(i));
        }
        for (int i = 0; i < arr2.length(); i++) {
            result.put(arr2.get(i));
        }

        return result;
    }

}
