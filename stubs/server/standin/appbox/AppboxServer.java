// Stand-in for the Appbox servers (users., events., static., event-action. and gpskeeper. under
// the domain setting): one HTTPS server on this machine that keeps what it is sent (users, tokens,
// settings, segments, events, trigger reports, locations, condition matches) and serves the
// messages, segments, trigger list, whitelist and conditions of its data file.
package standin.appbox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request is routed by the first label of its Host header, its method and its path, and
 * answer() tries one regex per API in turn until one matches the whole route. handle then turns
 * the answer into a 304, a PNG or a JSON reply, and turns ApiError or parse failures into the
 * API's error JSON. The data file is read once in start() and only read afterwards, while the
 * users map and the record lists are filled by up to four request threads at once, hence the
 * concurrent collections. A user is created by _preregister and marked by _register, and most
 * other routes answer 404 E40401 until that has happened.
 */
public final class AppboxServer {
    /** The manifest's APPBOX_CUSTOM_DOMAIN: every host name under DOMAIN, on PORT. */
    public static final String DOMAIN = "appbox.test";
    public static final int PORT = 18443;
    /**
     * A relative path, so it is resolved against the working directory of the process.
     */
    private static final String DATA_FILE = "stubs/server/appbox-data.json";

    /**
     * Set only inside the synchronized start(), so every caller gets the same server and the port
     * is bound once.
     */
    private static AppboxServer instance;

    /** user_uid → the user's record: temp_id, registered, token, push_enabled, segments, ... */
    public final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    /** Every event received: name, value, timestamp, with the user_uid and trigger of its upload. */
    public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Each location body posted to gpskeeper, with the user_uid added.
     */
    public final List<JSONObject> locations = Collections.synchronizedList(new ArrayList<>());
    /**
     * One entry per reported trigger whose info_id is in the data file: user_uid, info_id and
     * event.
     */
    public final List<JSONObject> triggerReports = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> conditionMatches = Collections.synchronizedList(new ArrayList<>());

    /**
     * Never changed after construction, so the request threads share it without locking.
     */
    private final JSONObject data;
    /**
     * Cut to whole seconds because HTTP dates carry no milliseconds: 12345 becomes 12000, so a
     * client echoing Last-Modified parses back to an equal value and gets a 304.
     */
    private final long lastModified = System.currentTimeMillis() / 1000 * 1000;

    private AppboxServer(JSONObject data) {
        this.data = data;
    }

    /** Starts the one server of this process, with the host network that reaches it. */
    public static synchronized AppboxServer start() throws IOException, JSONException {
        if (instance == null) {
            SSLContext tls = HostNetwork.install(DOMAIN);
            // If the file is missing or not valid JSON, this throws before instance is assigned,
            // so instance stays null and a later start() tries again.
            instance = new AppboxServer(new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8)));
            // Bound to loopback only; a backlog of 0 leaves the queue length to the system
            // default.
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.setExecutor(Executors.newFixedThreadPool(4));
            // One context catches every path; all routing happens in answer().
            server.createContext("/", instance::handle);
            server.start();
        }
        return instance;
    }

    /** Forgets all it was sent, as for a new installation. */
    public void reset() {
        // The data file and lastModified are kept, so clients holding a Last-Modified still get
        // 304s after a reset.
        users.clear();
        events.clear();
        locations.clear();
        triggerReports.clear();
        conditionMatches.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        // For a Host of "users.appbox.test:18443" and GET /api/v1/users/android/abc, the route is
        // "users GET /api/v1/users/android/abc".
        String route = host.substring(0, host.indexOf('.')) + " " + exchange.getRequestMethod() + " "
                + exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            // An empty body becomes an empty object; a body that is not JSON throws JSONException
            // and is answered with a 400.
            Object answer = answer(route, exchange.getRequestURI().getQuery(), body.isEmpty() ? new JSONObject() : new JSONObject(body),
                    exchange.getRequestHeaders().getFirst("If-Modified-Since"));
            if (answer == null) {
                // A null answer means not modified: 304 with -1, which sends no body.
                exchange.sendResponseHeaders(304, -1);
            } else if (answer instanceof byte[]) {
                send(exchange, 200, "image/png", (byte[]) answer);
            } else {
                // Only JSON answers carry Last-Modified, including those of routes that never
                // check If-Modified-Since.
                exchange.getResponseHeaders().add("Last-Modified", httpDate(lastModified));
                send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (ApiError e) {
            send(exchange, e.status, "application/json", e.json().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | ParseException e) {
            // A malformed body, a field of the wrong type or an unparseable date or
            // If-Modified-Since all become 400 E40000 with the exception's message as detail.
            send(exchange, 400, "application/json", new ApiError(400, "E40000", e.getMessage()).json().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Returns null for not modified, byte[] for an image, or a JSONObject; p holds the captured
     * groups, p[0] being the first.
     */
    private Object answer(String route, String query, JSONObject body, String ifModifiedSince) throws JSONException, ParseException {
        String[] p;
        // The groups are the tenant and the temp_id. While a user with that temp_id is still
        // unregistered, repeating this call returns the same user_uid; once that user is
        // registered, the same temp_id makes a new user.
        if ((p = match(route, "users POST /api/v1/users/android/([^/]+)/([^/]+)/_preregister")) != null) {
            for (JSONObject user : users.values()) {
                if (user.getString("temp_id").equals(p[1]) && !user.getBoolean("registered")) {
                    return new JSONObject().put("user_uid", user.getString("user_uid"));
                }
            }
            // 32 hex characters: a random UUID without its dashes.
            String uid = UUID.randomUUID().toString().replace("-", "");
            users.put(uid, new JSONObject().put("user_uid", uid).put("tenant", p[0]).put("temp_id", p[1])
                    .put("id_created", body.opt("id_created")).put("registered", false).put("segments", new JSONObject()));
            return new JSONObject().put("user_uid", uid);
        }
        if ((p = match(route, "users POST /api/v1/users/android/([^/]+)/([^/]+)/_register")) != null) {
            // Here the second path segment is the user_uid; passing false lets an unregistered
            // user through, and registering twice just refreshes the wake-up time.
            JSONObject user = user(p[1], false).put("registered", true).put("latest_wakeup_time", now());
            return new JSONObject().put("latest_wakeup_time", user.getString("latest_wakeup_time"));
        }
        if ((p = match(route, "users GET /api/v1/timestamp/android/([^/]+)/([^/]+)")) != null) {
            // Each call stamps and returns a new wake-up time in Japan time.
            return new JSONObject().put("time", user(p[1], true).put("latest_wakeup_time", now()).getString("latest_wakeup_time"));
        }
        // Body fields are copied onto the record as they are, except segmentlist, which is merged
        // per key_id: stored {"1":["2"]} patched with {"3":["4"]} keeps both keys, while a key
        // already stored is replaced.
        if ((p = match(route, "users PATCH /api/v1/users/android/([^/]+)")) != null) {
            JSONObject user = user(p[0], true);
            for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (key.equals("segmentlist")) {
                    JSONObject selected = body.getJSONObject(key);
                    for (Iterator<String> keyIds = selected.keys(); keyIds.hasNext(); ) {
                        String keyId = keyIds.next();
                        user.getJSONObject("segments").put(keyId, selected.getJSONArray(keyId));
                    }
                } else {
                    user.put(key, body.get(key));
                }
            }
            return new JSONObject();
        }
        if ((p = match(route, "users GET /api/v1/users/android/([^/]+)")) != null) {
            JSONObject user = user(p[0], true);
            // opt gives null for a field never set, and org.json's put with a null value leaves
            // the key out, so unset fields are absent from the answer.
            return new JSONObject().put("user_uid", p[0]).put("token", user.opt("token"))
                    .put("push_enabled", user.opt("push_enabled")).put("location_enabled", user.opt("location_enabled"))
                    .put("segmentlist", segmentRows(user.getJSONObject("segments")));
        }
        // Needs the trailing slash. time_from is epoch milliseconds; a message is listed if its
        // Japan-time stamp is not in the future and is strictly later than time_from, and the
        // returned time can be sent back as the next time_from.
        if ((p = match(route, "users GET /api/v1/messages/android/([^/]+)/")) != null) {
            user(p[0], true);
            String from = param(query, "time_from");
            JSONArray list = new JSONArray();
            JSONArray messages = data.getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                long sent = messageTime().parse(messages.getJSONObject(i).getString("time")).getTime();
                if (sent <= System.currentTimeMillis() && (from == null || sent > Long.parseLong(from))) {
                    list.put(messages.getJSONObject(i));
                }
            }
            return new JSONObject().put("time", String.valueOf(System.currentTimeMillis())).put("info_list", list);
        }
        if ((p = match(route, "users POST /api/v1/trigger/android/([^/]+)/([^/]+)/")) != null) {
            user(p[1], true);
            JSONArray processed = new JSONArray();
            JSONArray triggers = body.getJSONArray("triggers");
            for (int i = 0; i < triggers.length(); i++) {
                // Trigger ids not in the data file are neither recorded nor listed in processed.
                JSONObject info = find(data.getJSONArray("triggers"), "info_id", triggers.getJSONObject(i).getLong("info_id"));
                if (info != null) {
                    triggerReports.add(new JSONObject().put("user_uid", p[1]).put("info_id", info.getLong("info_id"))
                            .put("event", triggers.getJSONObject(i).getString("event")));
                    processed.put(new JSONObject().put("info_id", info.getLong("info_id")).put("status", "do_not_retry")
                            .put("interval", info.getInt("interval")));
                }
            }
            return new JSONObject().put("processed", processed);
        }
        if ((p = match(route, "events POST /api/v1/log/android/([^/]+)/([^/]+)/")) != null) {
            user(p[1], true);
            JSONArray received = body.getJSONArray("events");
            for (int i = 0; i < received.length(); i++) {
                // With no trigger query parameter, param gives null and the event is stored
                // without a trigger key.
                events.add(received.getJSONObject(i).put("user_uid", p[1]).put("trigger", param(query, "trigger")));
            }
            return new JSONObject();
        }
        if (match(route, "static GET /api/v1/trigger/android/([^/]+)\\.json") != null) {
            // lastModified is fixed for the process, so any If-Modified-Since at or after it gets
            // a 304, whatever the client last saw.
            return ifModifiedSince != null && parseHttpDate(ifModifiedSince) >= lastModified ? null
                    : new JSONObject().put("hash", hash("triggers")).put("infos", data.getJSONArray("triggers"));
        }
        if (match(route, "static GET /api/v1/event/whitelist/android/([^/]+)\\.json") != null) {
            return ifModifiedSince != null && parseHttpDate(ifModifiedSince) >= lastModified ? null
                    : new JSONObject().put("hash", hash("whitelist")).put("whitelist", data.getJSONArray("whitelist"));
        }
        if ((p = match(route, "static GET /api/v1/image/([0-9a-f]{6})\\.png")) != null) {
            // Six lowercase hex digits give the colour: "ff0000" is 0xFF0000; uppercase digits do
            // not match and get a 404.
            return solidPng(Integer.parseInt(p[0], 16));
        }
        if (match(route, "event-action GET /v1/condition/android/([^/]+)") != null) {
            return ifModifiedSince != null && parseHttpDate(ifModifiedSince) >= lastModified ? null
                    : new JSONObject().put("conditions", data.getJSONArray("conditions"));
        }
        // Ids are tried in order; the first that exists, is active and is in a period is recorded
        // and its action returned, so later ids are not examined; none gives action_type ignore.
        if ((p = match(route, "event-action POST /v1/condition/android/([^/]+)/([^/]+)/_matched")) != null) {
            user(p[1], true);
            JSONArray ids = body.getJSONArray("condition_id");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject condition = find(data.getJSONArray("conditions"), "condition_id", ids.getLong(i));
                if (condition != null && condition.getBoolean("is_active") && inPeriod(condition)) {
                    conditionMatches.add(new JSONObject().put("user_uid", p[1]).put("condition_id", ids.getLong(i)));
                    JSONObject action = condition.getJSONObject("action");
                    return new JSONObject().put("action_type", action.getString("action_type"))
                            .put("condition_id", String.valueOf(ids.getLong(i)))
                            .put("content", new JSONObject().put("delivery_id", action.getString("delivery_id"))
                                    .put("message_id", action.getString("message_id")).put("script", action.getString("script")));
                }
            }
            return new JSONObject().put("action_type", "ignore");
        }
        if ((p = match(route, "gpskeeper POST /api/v1/location/android/([^/]+)/([^/]+)/")) != null) {
            user(p[1], true);
            locations.add(body.put("user_uid", p[1]));
            // The body itself is stored with user_uid added, and the answer is the interval from
            // the data file.
            return new JSONObject().put("interval", data.getInt("location_interval"));
        }
        // Any unmatched route, including a wrong host label or method, ends here.
        throw new ApiError(404, "E40400", "no such API: " + route);
    }

    /** A known user; one that is not registered yet only where that is allowed. */
    private JSONObject user(String uid, boolean registered) {
        // optBoolean gives false when registered is missing, so such a record counts as
        // unregistered.
        JSONObject user = users.get(uid);
        if (user == null || (registered && !user.optBoolean("registered"))) {
            throw new ApiError(404, "E40401", "no such user: " + uid);
        }
        return user;
    }

    /** One row a segment option, set where the user chose it or, until they chose, by default. */
    private JSONArray segmentRows(JSONObject selected) throws JSONException {
        // One row per value of every segment, in data-file order. With values 10 and 11 for key 1
        // and chosen ["11"], 10 gets is_set false and 11 true; for a key with no choice, is_set
        // follows is_default.
        JSONArray rows = new JSONArray();
        JSONArray segments = data.getJSONArray("segments");
        for (int i = 0; i < segments.length(); i++) {
            JSONObject segment = segments.getJSONObject(i);
            JSONArray chosen = selected.optJSONArray(String.valueOf(segment.getInt("key_id")));
            JSONArray values = segment.getJSONArray("values");
            for (int j = 0; j < values.length(); j++) {
                JSONObject value = values.getJSONObject(j);
                boolean isSet = chosen == null ? value.optBoolean("is_default")
                        : chosen.toString().contains("\"" + value.getInt("value_id") + "\"");
                rows.put(new JSONObject().put("key_id", segment.getInt("key_id")).put("key_name", segment.getString("key_name"))
                        .put("is_multiple", segment.getBoolean("is_multiple")).put("is_visible", segment.getBoolean("is_visible"))
                        .put("value_id", value.getInt("value_id")).put("value_name", value.getString("value_name"))
                        .put("is_default", value.optBoolean("is_default")).put("is_set", isSet));
            }
        }
        return rows;
    }

    private boolean inPeriod(JSONObject condition) throws JSONException, ParseException {
        // Z expects a numeric offset such as +0900; both ends of a period are inclusive and any
        // one period containing now is enough.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        JSONArray periods = condition.getJSONObject("trigger").getJSONArray("period");
        for (int i = 0; i < periods.length(); i++) {
            long now = System.currentTimeMillis();
            if (format.parse(periods.getJSONObject(i).getString("start")).getTime() <= now
                    && now <= format.parse(periods.getJSONObject(i).getString("end")).getTime()) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject find(JSONArray items, String key, long id) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            // getLong throws if an item lacks the key, which handle answers with a 400.
            if (items.getJSONObject(i).getLong(key) == id) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private String hash(String key) throws JSONException {
        return Integer.toHexString(data.getJSONArray(key).toString().hashCode());
    }

    /**
     * The whole route must match, not a part of it; groups[0] holds capture group 1.
     */
    private static String[] match(String route, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(route);
        if (!m.matches()) {
            return null;
        }
        String[] groups = new String[m.groupCount()];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = m.group(i + 1);
        }
        return groups;
    }

    private static String param(String query, String name) {
        // No URL decoding; the first pair starting with name= wins, so "time_from=5&x=1" gives
        // "5", and a null query gives null.
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    /** The wake-up times, in the form the messages' times have (Japan time). */
    private static SimpleDateFormat messageTime() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return format;
    }

    private static String now() {
        return messageTime().format(new Date(System.currentTimeMillis()));
    }

    /**
     * A new instance per call, because SimpleDateFormat is not thread-safe and four request
     * threads may format at once.
     */
    private static SimpleDateFormat httpDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static String httpDate(long millis) {
        return httpDateFormat().format(new Date(millis));
    }

    private static long parseHttpDate(String date) throws ParseException {
        return httpDateFormat().parse(date).getTime();
    }

    private static byte[] solidPng(int rgb) {
        // TYPE_INT_RGB ignores the top byte, so only the low 24 bits of rgb show.
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            // Writing to memory should not fail; if it does, the error is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        // Must come before sendResponseHeaders, after which headers can no longer be added.
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        // Closing the body stream completes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** An error the API answers, in its form: code, title, detail. */
    private static final class ApiError extends RuntimeException {
        /**
         * The HTTP status of the reply.
         */
        final int status;
        final String code;

        ApiError(int status, String code, String detail) {
            super(detail);
            this.status = status;
            this.code = code;
        }

        String json() {
            try {
                // Only 404 is titled Not Found; every other status, such as 400, is titled Bad
                // Request.
                return new JSONObject().put("code", code).put("title", status == 404 ? "Not Found" : "Bad Request")
                        .put("detail", getMessage()).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
