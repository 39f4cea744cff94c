/*
 * Stand-in for the app's places server (the /app/*.php API) and for Google's Places nearby
 * search, neither of which can be had here: one small HTTPS server on this machine. The app keeps
 * its host names; the JVM's proxy settings (https.proxyHost, https.proxyPort) bring its requests
 * here through a CONNECT tunnel, and they are served by path. The server's certificate names those
 * hosts; keytool makes it once into target/places-server.p12, which a client takes as its trust
 * store (sslContext() here). The data lives in memory, seeded from places.json beside this folder,
 * and every answer is worked out from the request and that data.
 *
 * Alone: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *        -Dexec.mainClass=com.solnotra.placesserver.PlacesServer [-Dexec.args="PORT SEEDFILE"]
 */
package com.solnotra.placesserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Requests run one at a time: with no executor set, HttpsServer handles exchanges on the thread
 * start() creates, so the lists and maps below need no locking between handlers.
 */
public class PlacesServer {
    /**
     * Fields taken from the body when a place is added or updated; a field the body lacks is
     * stored as JSON null, so an update must resend every field to keep it.
     */
    private static final String[] EDITABLE = {"title", "summary", "address", "phone", "url", "contact_email",
            "lat", "lng", "used_expired", "date_expired"};

    /**
     * Relative to the working directory; made by keytool on first need and reused afterwards.
     */
    private static final String KEY_STORE = "target/places-server.p12", PASSWORD = "stand-in";
    private static SSLContext ssl;

    private final HttpsServer server;
    private final ServerSocket proxy;
    /**
     * Held in memory only, seeded once in the constructor; nothing is written back to the seed
     * file.
     */
    private final List<JsonObject> places = new ArrayList<>();
    private final List<JsonObject> comments = new ArrayList<>();
    private final List<JsonObject> pois = new ArrayList<>();
    /** id_place -> (e-mail -> rating) */
    private final Map<Integer, Map<String, Float>> ratings = new HashMap<>();
    /** e-mail -> GCM registration id */
    private final Map<String, String> regIds = new HashMap<>();
    /**
     * Highest id seen; a new id is one more, e.g. seed ids 3 and 7 give a next place 8. They only
     * grow, so a deleted id is never handed out again.
     */
    private int lastPlaceId, lastCommentId;

    public PlacesServer(int port, Reader seed) throws IOException {
        // The seed must hold all four arrays; a missing one makes getAsJsonArray return null and
        // its loop throw.
        JsonObject data = new JsonParser().parse(seed).getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("places")) {
            places.add(e.getAsJsonObject());
            lastPlaceId = Math.max(lastPlaceId, e.getAsJsonObject().get("id_place").getAsInt());
        }
        for (JsonElement e : data.getAsJsonArray("comments")) {
            comments.add(e.getAsJsonObject());
            lastCommentId = Math.max(lastCommentId, e.getAsJsonObject().get("id").getAsInt());
        }
        for (JsonElement e : data.getAsJsonArray("ratings")) {
            JsonObject r = e.getAsJsonObject();
            // A second rating by the same e-mail for a place replaces the first.
            ratingsOf(r.get("id_place").getAsInt()).put(r.get("email").getAsString(), r.get("rating").getAsFloat());
        }
        for (JsonElement e : data.getAsJsonArray("pois")) {
            pois.add(e.getAsJsonObject());
        }
        // Loopback only, on a free port; clients reach it only through the proxy tunnel.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        server.start();
        proxy = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(this::accept).start();
    }

    /** The proxy port. */
    public int port() {
        return proxy.getLocalPort();
    }

    public void stop() throws IOException {
        proxy.close();
        server.stop(0);
    }

    /** Holds the server's key for the app's host names and trusts its certificate. */
    public static synchronized SSLContext sslContext() throws IOException {
        // Built once per JVM and shared by all instances. One PKCS12 store serves as key store and
        // trust store, so the self-signed certificate is its own trust anchor.
        if (ssl == null) {
            try {
                if (!new File(KEY_STORE).exists()) {
                    // keytool of the running JVM. If it fails, no file appears and the
                    // FileInputStream below throws an IOException.
                    new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", KEY_STORE,
                            "-storepass", PASSWORD, "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=places server stand-in",
                            "-ext", "SAN=dns:api.placefinder.example,dns:places.example,dns:server.example,dns:maps.googleapis.com")
                            .inheritIO().start().waitFor();
                }
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(KEY_STORE)) {
                    keys.load(in, PASSWORD.toCharArray());
                }
                KeyManagerFactory km = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
                km.init(keys, PASSWORD.toCharArray());
                TrustManagerFactory tm = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
                tm.init(keys);
                ssl = SSLContext.getInstance("TLS", "SunJSSE");
                ssl.init(km.getKeyManagers(), tm.getTrustManagers(), null);
            } catch (GeneralSecurityException | InterruptedException e) {
                throw new IOException(e);
            }
        }
        return ssl;
    }

    /** Answers each proxy CONNECT and joins the caller to the HTTPS server, which ends the TLS. */
    private void accept() {
        while (true) {
            Socket client;
            try {
                client = proxy.accept();
            } catch (IOException closed) {
                // stop() closes the proxy socket, which makes accept() throw and ends this loop.
                return;
            }
            new Thread(() -> tunnel(client)).start();
        }
    }

    /** Skips the CONNECT request up to its blank line, then copies bytes both ways. */
    private void tunnel(Socket client) {
        // Each tunnel opens its own connection to the HTTPS server; the CONNECT's target host is
        // never read, so every host name lands on this one server.
        try (Socket c = client; Socket s = new Socket(server.getAddress().getAddress(), server.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            // last keeps the four latest bytes, the oldest shifted out of the int; the loop ends
            // at CR LF CR LF (0x0d0a0d0a), the blank line after the headers. End of stream first
            // closes both sockets with no reply.
            for (int last = 0, b; last != 0x0d0a0d0a; last = last << 8 | b) {
                if ((b = in.read()) < 0) return;
            }
            // Sent before relaying, since the client starts its TLS handshake only after this
            // answer.
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            new Thread(() -> {
                try {
                    in.transferTo(s.getOutputStream());
                    // Half-closes toward the server so it sees the request stream end while its
                    // reply can still come back.
                    s.shutdownOutput();
                } catch (IOException gone) {
                }
            }).start();
            // Server-to-client copy runs on this thread; when it ends, try-with-resources closes
            // both sockets, which also stops the other copier.
            s.getInputStream().transferTo(c.getOutputStream());
        } catch (IOException gone) {
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        String seed = args.length > 1 ? args[1] : "stubs/server/places.json";
        PlacesServer s = new PlacesServer(port, new FileReader(seed));
        System.out.println("Places server stand-in on 127.0.0.1:" + s.port()
                + "; start the app with -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + s.port()
                + " -Djavax.net.ssl.trustStore=" + KEY_STORE + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        boolean post = ex.getRequestMethod().equals("POST");
        // Every POST body is parsed as JSON, whatever the path; GET requests carry none.
        JsonElement body = post ? new JsonParser().parse(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) : null;
        JsonElement answer;
        try {
            // Any runtime failure, such as a missing or non-numeric parameter in num(), gives null
            // and so the same 404 as an unknown path.
            answer = answer(ex.getRequestURI().getPath(), q, post, body);
        } catch (RuntimeException e) {
            answer = null;
        }
        byte[] out = answer == null ? new byte[0] : new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        // Length -1 tells HttpExchange there is no body; a 200 always has one, since a JSON answer
        // is never empty.
        ex.sendResponseHeaders(answer == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonElement answer(String path, Map<String, String> q, boolean post, JsonElement body) {
        switch (path) {
            case "/app/get.php":
                // lat and lng are needed even in mode 1, since places() sorts by distance and
                // reports it.
                return places(q, ownOrNear(q));
            case "/app/search.php":
                Predicate<JsonObject> found = p -> contains(p, q.get("s"));
                // A POST narrows the text match to the ids in the body; a GET narrows it by mode
                // as get.php does.
                return places(q, found.and(post ? inIds(body) : ownOrNear(q)));
            case "/app/get_favorite.php":
                return places(q, inIds(body));
            case "/app/get_comments.php":
                JsonArray list = new JsonArray();
                comments.stream().filter(c -> c.get("id_place").getAsInt() == num(q, "id_place")).forEach(list::add);
                return list;
            case "/app/post_comment.php":
                return postComment((int) num(q, "mode"), body.getAsJsonObject());
            case "/app/submit_rating.php":
                return submitRating((int) num(q, "id_place"), q.get("email"), (float) num(q, "my_rating"));
            case "/app/post.php":
                return postPlace((int) num(q, "mode"), q.get("email"), q.get("nickname"), body.getAsJsonObject());
            case "/app/submit_regid.php":
                // Kept per e-mail; a later id for the same e-mail replaces the earlier.
                if (q.get("regid") == null || q.get("regid").isEmpty()) return status(0, "message", "No registration id");
                regIds.put(q.get("email"), q.get("regid"));
                return status(1, "message", "Registration id saved");
            // Google's nearby search arrives here too, since the tunnel serves every host alike.
            case "/maps/api/place/nearbysearch/json":
                return nearby(q);
            default:
                return null;
        }
    }

    /** mode 1: the caller's own places; otherwise those within radius km of lat,lng. */
    private Predicate<JsonObject> ownOrNear(Map<String, String> q) {
        // mode is parsed as a number, so 1 and 1.0 both pick own places, matched on e-mail
        // ignoring case; an absent mode throws and gives 404.
        if (num(q, "mode") == 1) {
            return p -> p.get("added_email").getAsString().equalsIgnoreCase(q.get("email"));
        }
        // radius is in km, the unit of haversine(); e.g. 5 keeps places at most 5 km from lat,lng.
        return p -> distance(q, p) <= num(q, "radius");
    }

    /** The body is the comma-separated ids as a JSON string. */
    private static Predicate<JsonObject> inIds(JsonElement body) {
        // E.g. "3,12,40" gives the strings 3, 12 and 40, compared with each id's text; spaces are
        // not trimmed, so "3, 12" misses 12.
        List<String> ids = Arrays.asList(body.getAsString().split(","));
        return p -> ids.contains(p.get("id_place").getAsString());
    }

    private static boolean contains(JsonObject p, String s) {
        // No search text gives an empty needle, which matches any place with a non-null title,
        // summary or address. Each of the three fields must be present, possibly as JSON null.
        String needle = s == null ? "" : s.toLowerCase();
        for (String field : new String[]{"title", "summary", "address"}) {
            if (!p.get(field).isJsonNull() && p.get(field).getAsString().toLowerCase().contains(needle)) return true;
        }
        return false;
    }

    /** The matching places, nearest first, each with what the caller's list shows of it. */
    private JsonArray places(Map<String, String> q, Predicate<JsonObject> keep) {
        JsonArray result = new JsonArray();
        // Nearest first from the query's lat,lng; each row is a deep copy, so the added fields
        // never reach the stored place.
        places.stream().filter(keep).sorted(Comparator.comparingDouble(p -> distance(q, p))).forEach(p -> {
            JsonObject row = copy(p);
            int id = p.get("id_place").getAsInt();
            Map<String, Float> r = ratingsOf(id);
            row.addProperty("distance", distance(q, p));
            // E.g. ratings 4 and 5 give popularity 4.5 and totUserRating 2; a place nobody rated
            // gives 0 and 0.
            row.addProperty("popularity", average(r));
            row.addProperty("totUserRating", r.size());
            // The caller's own rating, 0 when the e-mail has none.
            row.addProperty("user_score", r.getOrDefault(q.get("email"), 0f));
            // Counts comments on the place, not distinct commenters.
            row.addProperty("reviewer", comments.stream().filter(c -> c.get("id_place").getAsInt() == id).count());
            result.add(row);
        });
        return result;
    }

    private JsonObject postComment(int mode, JsonObject c) {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // Only mode 1 adds; any other mode edits an existing comment, with the time in the
        // server's default zone.
        if (mode == 1) {
            if (find(c.get("id_place").getAsInt()) == null) return status(0, "message", "Unknown place");
            JsonObject added = copy(c);
            // Overwrites any id the client sent.
            added.addProperty("id", ++lastCommentId);
            added.addProperty("date_update", now);
            comments.add(added);
            JsonObject answer = status(1, "message", "Your comment is added");
            answer.addProperty("id", lastCommentId);
            answer.addProperty("date_update", now);
            return answer;
        }
        int id = c.get("id").getAsInt();
        for (JsonObject old : comments) {
            // An edit needs both the id and the author's e-mail, compared ignoring case; only the
            // text and date change.
            if (old.get("id").getAsInt() == id && old.get("email").getAsString().equalsIgnoreCase(c.get("email").getAsString())) {
                old.add("comment", c.get("comment"));
                old.addProperty("date_update", now);
                JsonObject answer = status(1, "message", "Your comment is changed");
                answer.addProperty("id", id);
                answer.addProperty("date_update", now);
                return answer;
            }
        }
        return status(0, "message", "You can only change your own comment");
    }

    private JsonObject submitRating(int idPlace, String email, float myRating) {
        // This endpoint answers under a msg key, the comment endpoints under message.
        if (find(idPlace) == null) return status(0, "msg", "Unknown place");
        Map<String, Float> r = ratingsOf(idPlace);
        // Re-rating replaces the caller's value: a rates 3, then b rates 5, gives rating 4.0 from
        // 2 users; a then rating 5 gives 5.0, still 2.
        r.put(email, myRating);
        JsonObject answer = status(1, "msg", "Rating saved");
        answer.addProperty("my_rating", myRating);
        answer.addProperty("rating", average(r));
        answer.addProperty("tot_user_rating", r.size());
        return answer;
    }

    /** mode 1 adds a place owned by the caller, 0 updates and -1 deletes one of the caller's own. */
    private JsonObject postPlace(int mode, String email, String nickname, JsonObject sent) {
        // The owner comes from the query's email, never from the body.
        if (mode == 1) {
            JsonObject p = new JsonObject();
            p.addProperty("id_place", ++lastPlaceId);
            for (String field : EDITABLE) p.add(field, sent.get(field));
            p.addProperty("added_email", email);
            p.addProperty("added_nickname", nickname);
            p.addProperty("date_insert", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            places.add(p);
            return status(1, "msg", "The place is added");
        }
        // Every mode but 1 needs an existing place owned by the caller before the mode is checked,
        // so an unknown mode on another's place gets the ownership message.
        JsonObject p = find(sent.get("id_place").getAsInt());
        if (p == null) return status(0, "msg", "Unknown place");
        if (!p.get("added_email").getAsString().equalsIgnoreCase(email)) return status(0, "msg", "You can only change your own place");
        if (mode == 0) {
            for (String field : EDITABLE) p.add(field, sent.get(field));
            return status(1, "msg", "The place is updated");
        }
        if (mode == -1) {
            // The place's ratings and comments stay behind; since ids only grow, no later place
            // picks them up.
            places.remove(p);
            return status(1, "msg", "The place is deleted");
        }
        return status(0, "msg", "Unknown mode");
    }

    private JsonObject nearby(Map<String, String> q) {
        JsonObject answer = new JsonObject();
        JsonArray results = new JsonArray();
        answer.add("results", results);
        // Any non-empty key passes; its value is not checked. results is present even in the
        // denial.
        if (q.get("key") == null || q.get("key").isEmpty()) {
            answer.addProperty("status", "REQUEST_DENIED");
            answer.addProperty("error_message", "The request is missing a valid API key.");
            return answer;
        }
        // location must be "lat,lng"; a missing or malformed one throws, giving 404.
        String[] at = q.get("location").split(",");
        double lat = Double.parseDouble(at[0]), lng = Double.parseDouble(at[1]);
        // type must equal a whole element: "cafe" matches ["cafe","food"] but not
        // ["internet_cafe"]. radius here is in metres, e.g. 1500 keeps points within 1.5 km.
        pois.stream()
                .filter(p -> p.getAsJsonArray("types").toString().contains("\"" + q.get("type") + "\""))
                .filter(p -> haversine(lat, lng, p) * 1000 <= num(q, "radius"))
                .sorted(Comparator.comparingDouble(p -> haversine(lat, lng, p)))
                .forEach(p -> {
                    JsonObject location = new JsonObject();
                    location.add("lat", p.get("lat"));
                    location.add("lng", p.get("lng"));
                    JsonObject geometry = new JsonObject();
                    geometry.add("location", location);
                    JsonObject r = new JsonObject();
                    r.add("name", p.get("name"));
                    r.add("vicinity", p.get("vicinity"));
                    r.add("geometry", geometry);
                    r.add("types", p.get("types"));
                    results.add(r);
                });
        answer.addProperty("status", results.size() == 0 ? "ZERO_RESULTS" : "OK");
        return answer;
    }

    private JsonObject find(int idPlace) {
        return places.stream().filter(p -> p.get("id_place").getAsInt() == idPlace).findFirst().orElse(null);
    }

    private Map<String, Float> ratingsOf(int idPlace) {
        // Creates and keeps an empty map on first ask, so merely reading a place's ratings adds an
        // entry.
        return ratings.computeIfAbsent(idPlace, k -> new HashMap<>());
    }

    private static float average(Map<String, Float> r) {
        // 0 when nobody rated; the mean is taken in double and cast to float.
        return r.isEmpty() ? 0 : (float) r.values().stream().mapToDouble(Float::doubleValue).average().getAsDouble();
    }

    private static JsonObject status(int status, String key, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty(key, message);
        return o;
    }

    private static JsonObject copy(JsonObject o) {
        // Deep copy by round-tripping the JSON text, so nested values are not shared with the
        // original.
        return new JsonParser().parse(o.toString()).getAsJsonObject();
    }

    private static double num(Map<String, String> q, String key) {
        // A missing key passes null to parseDouble, which throws NullPointerException; bad text
        // throws NumberFormatException. handle() turns both into 404.
        return Double.parseDouble(q.get(key));
    }

    private static double distance(Map<String, String> q, JsonObject p) {
        return haversine(num(q, "lat"), num(q, "lng"), p);
    }

    /** Great-circle distance in km from lat,lng to the point's lat,lng. */
    private static double haversine(double lat, double lng, JsonObject p) {
        double dLat = Math.toRadians(p.get("lat").getAsDouble() - lat);
        double dLng = Math.toRadians(p.get("lng").getAsDouble() - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(p.get("lat").getAsDouble())) * Math.pow(Math.sin(dLng / 2), 2);
        // 6371 km is the Earth's mean radius, so results are in km; e.g. one degree of latitude
        // gives about 111.2 km.
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                // Split on the raw text before decoding, so an encoded & or = stays inside its
                // value; a pair without = gets an empty value, a repeated key keeps its last
                // value, and + decodes to a space.
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }
}
