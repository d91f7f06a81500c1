package stubs;

// Stands in for Google's APIs (www.googleapis.com, oauth2.googleapis.com, gmail.googleapis.com):
// the OAuth token endpoint, the Drive v2 calls the project makes and Gmail users.messages.send,
// over HTTPS on 127.0.0.1:443, answering from Drive state kept in memory (seeded from drive.json).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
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
    // every message sent through Gmail
    public static final List<MimeMessage> MAILS = new ArrayList<>();
    static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    static final Pattern HAS_PROPERTY = Pattern.compile(
            "properties has \\{ key='(.*?)' and value='(.*?)' and visibility='(.*?)' \\}");

    // an answer other than 200
    static class Fail extends Exception {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static void start() throws Exception {
        for (Object file : new JSONArray(new String(GoogleApis.class.getResourceAsStream("drive.json").readAllBytes(), StandardCharsets.UTF_8))) {
            FILES.put(((JSONObject) file).getString("id"), (JSONObject) file);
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

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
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
        Object answer(String method, String[] path, Map<String, String> query, String body, String authorization) throws Exception;
    }

    // answers one request with the JSON that answer gives (204 for null), or the status of its Fail
    static void serve(HttpExchange exchange, Answer answer) throws IOException {
        int status = 200;
        Object reply;
        try {
            synchronized (FILES) {
                reply = answer.answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath().split("/"),
                        params(exchange.getRequestURI().getRawQuery()),
                        new String(("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                                ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()).readAllBytes(), StandardCharsets.UTF_8),
                        exchange.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (Exception ex) {
            status = ex instanceof Fail ? ((Fail) ex).status : 500;
            reply = new JSONObject().put("error", new JSONObject().put("code", status).put("message", String.valueOf(ex.getMessage())));
        }
        byte[] bytes = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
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

    static Object answer(String method, String[] path, Map<String, String> query, String body, String authorization) throws Exception {
        if (path[1].equals("token")) {
            return token(params(body));
        }
        if (authorization == null || !TOKENS.contains(authorization.replace("Bearer ", ""))) {
            throw new Fail(401, "Invalid Credentials");
        }
        if (path[1].equals("gmail")) {
            return send(new JSONObject(body).getString("raw"));
        }
        if (path.length == 4) {
            return list(query.get("q"));
        }
        JSONObject file = FILES.get(path[4]);
        if (file == null) {
            throw new Fail(404, "File not found: " + path[4]);
        }
        if (path.length == 5 && method.equals("GET")) {
            return file;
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
        if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type"))) {
            throw new Fail(400, "unsupported_grant_type");
        }
        String token = "ya29.stub-" + UUID.randomUUID();
        TOKENS.add(token);
        return new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600);
    }

    static JSONObject list(String q) throws Fail {
        Matcher has = HAS_PROPERTY.matcher(q == null ? "" : q);
        if (q != null && !has.matches()) {
            throw new Fail(400, "Invalid query: " + q);
        }
        JSONArray items = new JSONArray();
        for (JSONObject file : FILES.values()) {
            int i = q == null ? -1 : indexOf(file, has.group(1), has.group(3));
            if (q == null || i >= 0 && file.getJSONArray("properties").getJSONObject(i).getString("value").equals(has.group(2))) {
                items.put(file);
            }
        }
        return new JSONObject().put("kind", "drive#fileList").put("items", items);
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
        MAILS.add(mail);
        System.out.println("Gmail: from " + Arrays.toString(mail.getFrom()) + " to " + Arrays.toString(mail.getAllRecipients()) + ": " + mail.getSubject());
        return new JSONObject().put("id", "message" + MAILS.size()).put("labelIds", new JSONArray().put("SENT"));
    }
}
