/*
 * Each request goes through serve, which holds the FILES lock while answer routes it by path to
 * token grants, Gmail sends, uploads or Drive file calls, all working on the shared static maps.
 * start seeds FILES and CONTENT from drive.json. It then makes a self-signed certificate with
 * keytool and installs it as the JVM's default SSL context, so HTTPS clients in the same JVM
 * accept this server.
 */
package stubs;

// Stands in for Google's APIs (www.googleapis.com, oauth2.googleapis.com, gmail.googleapis.com):
// the OAuth token endpoint, the Drive v2 calls the project makes (with uploads in one chunk of
// the resumable protocol, and downloads) and Gmail users.messages.send, over HTTPS on
// 127.0.0.1:443, answering from Drive state kept in memory (seeded from drive.json).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleApis {

    // Drive files by id, as Drive v2 returns them (parents, properties, permissions inside)
    public static final Map<String, JSONObject> FILES = new LinkedHashMap<>();
    // the content of each Drive file by id, and the uploads begun, by upload id
    public static final Map<String, byte[]> CONTENT = new HashMap<>();
    static final Map<String, JSONObject> UPLOADS = new HashMap<>();
    // the most files one page of files.list holds, whatever maxResults asks
    static final int PAGE = 100;
    // every message sent through Gmail
    public static final List<MimeMessage> MAILS = new ArrayList<>();
    // every access token granted
    public static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    static final Pattern HAS_PROPERTY = Pattern.compile(
            "properties has \\{ key='(.*?)' and value='(.*?)' and visibility='(.*?)' \\}");
    static final Pattern IN_PARENTS = Pattern.compile("'(.*?)' in parents AND trashed=false");
    static HttpsServer server;

    // an answer other than 200
    static class Fail extends Exception {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    // starts once per JVM
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        for (Object file : new JSONArray(new String(GoogleApis.class.getResourceAsStream("drive.json").readAllBytes(), StandardCharsets.UTF_8))) {
            Object content = ((JSONObject) file).remove("content");
            put((JSONObject) file, content == null ? null : content.toString().getBytes(StandardCharsets.UTF_8));
        }
        KeyStore keys = keytool(new File(Files.createTempDirectory("stubs").toFile(), "stub.p12"), "stub", "changeit", "CN=www.googleapis.com",
                "SAN=dns:www.googleapis.com,dns:oauth2.googleapis.com,dns:gmail.googleapis.com,dns:accounts.google.com");
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null);
        trusted.setCertificateEntry("stub", keys.getCertificate("stub"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        SSLContext.setDefault(ssl);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> serve(exchange, GoogleApis::answer));
        server.start();
    }

    // makes the PKCS#12 key store file holding a new RSA key pair under alias, and returns it loaded
    static KeyStore keytool(File file, String alias, String password, String dname, String... san) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-noprompt",
                "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", password, "-alias", alias,
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", dname));
        for (String ext : san) {
            command.addAll(Arrays.asList("-ext", ext));
        }
        new ProcessBuilder(command).inheritIO().start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, password.toCharArray());
        }
        return keys;
    }

    interface Answer {
        Object answer(String method, String[] path, Map<String, String> query, byte[] body, String authorization) throws Exception;
    }

    // answers one request with what answer gives: JSON, content for bytes, a Location for a URI and
    // 204 for null; or the status of its Fail
    static void serve(HttpExchange exchange, Answer answer) throws IOException {
        int status = 200;
        Object reply;
        try {
            synchronized (FILES) {
                String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
                reply = answer.answer(override != null ? override : exchange.getRequestMethod(), exchange.getRequestURI().getPath().split("/"),
                        params(exchange.getRequestURI().getRawQuery()),
                        ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                                ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()).readAllBytes(),
                        exchange.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (Exception ex) {
            status = ex instanceof Fail ? ((Fail) ex).status : 500;
            reply = new JSONObject().put("error", new JSONObject().put("code", status).put("message", String.valueOf(ex.getMessage())));
        }
        if (reply instanceof URI) {
            exchange.getResponseHeaders().set("Location", reply.toString());
            reply = new JSONObject();
        }
        byte[] bytes = reply == null ? new byte[0] : reply instanceof byte[] ? (byte[]) reply : reply.toString().getBytes(StandardCharsets.UTF_8);
        // one request a connection: over TLS the JDK server now and then leaves a request on a
        // kept-alive connection unread until the client times out
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.getResponseHeaders().set("Content-Type", reply instanceof byte[] ? "application/octet-stream" : "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(reply == null ? 204 : status, reply == null ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return params;
    }

    static Object answer(String method, String[] path, Map<String, String> query, byte[] content, String authorization) throws Exception {
        String body = new String(content, StandardCharsets.UTF_8);
        if (path[1].equals("token")) {
            return token(params(body));
        }
        if (authorization == null || !TOKENS.contains(authorization.replace("Bearer ", ""))) {
            throw new Fail(401, "Invalid Credentials");
        }
        if (path[1].equals("gmail")) {
            return send(new JSONObject(body).getString("raw"));
        }
        if (path[1].equals("upload")) {
            return upload(method, path, query, content);
        }
        if (path.length == 4 && method.equals("POST")) {
            return put(file(new JSONObject(body), new JSONObject()), new byte[0]);
        }
        if (path.length == 4) {
            return list(query);
        }
        JSONObject file = FILES.get(path[4]);
        if (file == null) {
            throw new Fail(404, "File not found: " + path[4]);
        }
        if (path.length == 5 && method.equals("GET")) {
            return "media".equals(query.get("alt")) ? CONTENT.get(file.getString("id")) : file;
        }
        if (path.length == 5 && method.equals("PATCH")) {
            // the body's modified date counts only with setModifiedDate, else the call's time does
            file(new JSONObject(body), file);
            return "true".equals(query.get("setModifiedDate")) ? file : file.put("modifiedDate", Instant.now().toString());
        }
        if (path.length == 5 && method.equals("DELETE")) {
            FILES.remove(file.getString("id"));
            CONTENT.remove(file.getString("id"));
            return null;
        }
        if (path[5].equals("trash")) {
            // This replaces the whole labels object with one holding only trashed, where Drive's
            // trash keeps the file's other labels.
            return file.put("labels", new JSONObject().put("trashed", true));
        }
        if (path[5].equals("export")) {
            // The mimeType asked for is ignored and the stored content comes back unconverted,
            // while Drive converts the document to the requested format.
            return CONTENT.get(file.getString("id"));
        }
        if (path[5].equals("permissions")) {
            return new JSONObject().put("kind", "drive#permissionList").put("items", file.optJSONArray("permissions", new JSONArray()));
        }
        if (path.length == 6 && path[5].equals("properties") && method.equals("POST")) {
            JSONObject property = new JSONObject(body);
            property.put("visibility", property.optString("visibility", "private").toUpperCase());
            removeProperty(file, property.getString("key"), property.getString("visibility"));
            file.append("properties", property.put("kind", "drive#property"));
            return property;
        }
        if (path.length == 7 && path[5].equals("properties") && method.equals("DELETE") && removeProperty(file, path[6], query.getOrDefault("visibility", "private"))) {
            return null;
        }
        throw new Fail(404, "Not found: " + method + " " + String.join("/", path));
    }

    static JSONObject token(Map<String, String> form) throws Fail {
        boolean refresh = "refresh_token".equals(form.get("grant_type")) && !form.getOrDefault("refresh_token", "").isEmpty();
        // Any JWT assertion or non-empty refresh token gets a token here, with no check of
        // signature, client or scope, unlike Google's token endpoint, which verifies them.
        if (!refresh && !"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type"))) {
            throw new Fail(400, "unsupported_grant_type");
        }
        String token = "ya29.stub-" + UUID.randomUUID();
        TOKENS.add(token);
        return new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600);
    }

    // the page of files that the query asks for: those with a property, or the children of a folder
    static JSONObject list(Map<String, String> query) throws Fail {
        String q = query.get("q");
        Matcher has = HAS_PROPERTY.matcher(q == null ? "" : q);
        Matcher in = IN_PARENTS.matcher(q == null ? "" : q);
        // Only these two query forms are understood, so any other q fails with 400 here, while
        // Drive accepts its full query language.
        if (q != null && !has.matches() && !in.matches()) {
            throw new Fail(400, "Invalid query: " + q);
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject file : FILES.values()) {
            int i = q == null || in.matches() ? -1 : indexOf(file, has.group(1), has.group(3));
            if (q == null || i >= 0 && file.getJSONArray("properties").getJSONObject(i).getString("value").equals(has.group(2))
                    || in.matches() && !file.optJSONObject("labels", new JSONObject()).optBoolean("trashed")
                    && hasParent(file, in.group(1))) {
                found.add(file);
            }
        }
        int from = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        // Drive v2 allows maxResults up to 1000, but here a page never holds more than PAGE files.
        // The page token is just the index of the next file in the match list.
        int to = Math.min(found.size(), from + Math.min(PAGE, Integer.parseInt(query.getOrDefault("maxResults", "" + PAGE))));
        JSONObject page = new JSONObject().put("kind", "drive#fileList").put("items", new JSONArray(found.subList(from, to)));
        return to < found.size() ? page.put("nextPageToken", "" + to) : page;
    }

    static boolean hasParent(JSONObject file, String id) {
        for (Object parent : file.optJSONArray("parents", new JSONArray())) {
            if (((JSONObject) parent).getString("id").equals(id)) {
                return true;
            }
        }
        return false;
    }

    // files.insert and files.update with content: begun with the metadata, whose answer is the
    // Location the content then goes to in one request
    static Object upload(String method, String[] path, Map<String, String> query, byte[] content) throws Exception {
        if (query.containsKey("upload_id")) {
            JSONObject upload = UPLOADS.remove(query.get("upload_id"));
            JSONObject file = FILES.get(upload.optString("id"));
            return put(file(upload.getJSONObject("metadata"), file != null ? file : new JSONObject()), content, upload.getBoolean("setModifiedDate"));
        }
        String id = UUID.randomUUID().toString();
        UPLOADS.put(id, new JSONObject().put("metadata", new JSONObject(new String(content, StandardCharsets.UTF_8)))
                .put("id", path.length > 5 ? path[5] : "").put("setModifiedDate", "true".equals(query.get("setModifiedDate")) || path.length == 5));
        return URI.create("https://www.googleapis.com/upload/drive/v2/files?uploadType=resumable&upload_id=" + id);
    }

    // copies the metadata's title, mime type, parents and modified date onto the file
    static JSONObject file(JSONObject metadata, JSONObject file) {
        // Drive's update and patch also take other writable fields, such as description, but here
        // every key besides these four is dropped.
        for (String key : new String[] { "title", "mimeType", "parents", "modifiedDate" }) {
            if (metadata.has(key)) {
                file.put(key, metadata.get(key));
            }
        }
        return file.put("id", file.optString("id", UUID.randomUUID().toString())).put("kind", "drive#file");
    }

    static JSONObject put(JSONObject file, byte[] content, boolean keepModifiedDate) {
        if (!keepModifiedDate || !file.has("modifiedDate")) {
            file.put("modifiedDate", Instant.now().toString());
        }
        return put(file, content);
    }

    // stores the file and its content (null: none), with the size and download links they give
    static JSONObject put(JSONObject file, byte[] content) {
        String id = file.getString("id");
        FILES.put(id, file.put("modifiedDate", file.optString("modifiedDate", Instant.now().toString())));
        if (content == null || file.getString("mimeType").endsWith(".folder")) {
            return file;
        }
        CONTENT.put(id, content);
        String url = "https://www.googleapis.com/drive/v2/files/" + id;
        if (file.getString("mimeType").startsWith("application/vnd.google-apps.")) {
            JSONObject links = new JSONObject();
            // The same four export formats are listed for every Google Apps type, while Drive
            // lists only the formats that kind of document can be exported to.
            for (String mime : new String[] { "application/pdf", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                    "application/vnd.openxmlformats-officedocument.presentationml.presentation" }) {
                links.put(mime, url + "/export?mimeType=" + mime);
            }
            return file.put("exportLinks", links).put("quotaBytesUsed", "" + content.length);
        }
        return file.put("downloadUrl", url + "?alt=media").put("fileSize", "" + content.length);
    }

    // the index of the file's property with that key and visibility (any case, as Drive takes it), or -1
    static int indexOf(JSONObject file, String key, String visibility) {
        JSONArray properties = file.optJSONArray("properties", new JSONArray());
        for (int i = 0; i < properties.length(); i++) {
            if (properties.getJSONObject(i).getString("key").equals(key) && properties.getJSONObject(i).getString("visibility").equalsIgnoreCase(visibility)) {
                return i;
            }
        }
        return -1;
    }

    static boolean removeProperty(JSONObject file, String key, String visibility) {
        int i = indexOf(file, key, visibility);
        return i >= 0 && file.getJSONArray("properties").remove(i) != null;
    }

    static JSONObject send(String raw) throws Exception {
        MimeMessage mail = new MimeMessage(Session.getDefaultInstance(new Properties()), new ByteArrayInputStream(Base64.getUrlDecoder().decode(raw)));
        // The message is only recorded and printed, never delivered as Gmail would.
        MAILS.add(mail);
        System.out.println("Gmail: from " + Arrays.toString(mail.getFrom()) + " to " + Arrays.toString(mail.getAllRecipients()) + ": " + mail.getSubject());
        return new JSONObject().put("id", "message" + MAILS.size()).put("labelIds", new JSONArray().put("SENT"));
    }
}
