/*
 * Stand-in for the load-testing service's REST API, which can't be had here: a small working
 * replacement of the /api/v4 calls the plug-in makes, on the JDK's HTTP server, doing the work on
 * the data of a JSON file (credentials, accounts, workspaces, projects, tests, collections). It is
 * a test source, never packed into the WAR. It answers absolute-URI requests too, so it can also
 * serve as the plug-in's proxy.
 */
package stubs.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Every request goes through handle, and handle is synchronized, so only one request at a time
 * reads or changes the shared data tree and the masters map. PATCH edits that tree in memory only
 * and never writes it back to the file.
 */
@SuppressWarnings("unchecked")
public class LoadTestService {
    /**
     * A path outside this prefix is still checked for credentials, but it leaves the result null,
     * which handle answers with 404.
     */
    private static final String API = "/api/v4/";
    /** Query parameters that select items, and the field of the item each one is compared with. */
    private static final String[][] FILTERS = {
            {"accountId", "accountId"}, {"workspaceId", "workspaceId"}, {"projectId", "projectId"},
            {"enabled", "enabled"}, {"type", "configuration.type"}};

    private final HttpServer server;
    private final JSONObject data;
    /**
     * Runs started through startMaster, keyed by their id as a decimal string, so routing can look
     * them up by the raw path segment.
     */
    private final Map<String, JSONObject> masters = new HashMap<>();
    /**
     * incrementAndGet is applied before use, so the first run gets id 9001.
     */
    private final AtomicLong nextMasterId = new AtomicLong(9000);

    /** Arguments: port, data file. */
    public static void main(String[] args) throws Exception {
        // args[0] is the port and args[1] is the data file path.
        LoadTestService service = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Load-testing service stand-in: url = http://localhost:" + service.port());
    }

    /** Starts the stand-in on the port (0 for a free one) with the data of the file. */
    public static LoadTestService start(int port, String dataFile) throws Exception {
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            // The file must hold a JSON object at top level; anything else fails the cast and
            // start throws.
            return new LoadTestService(port, (JSONObject) new JSONParser().parse(reader));
        }
    }

    private LoadTestService(int port, JSONObject data) throws IOException {
        this.data = data;
        // Binds to the loopback name only, and a backlog of 0 leaves the queue length to the
        // system default.
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // A single context on "/" receives every path. For an absolute-URI request, getPath yields
        // just the path part, so proxied requests route the same way.
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        // This reports the port actually bound, which is how a caller learns the port after
        // passing 0.
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        Object result = null;
        try {
            // Credentials are checked before the path is looked at, so a bad key gives 401 on any
            // path.
            if (!authorized(exchange)) {
                status = 401;
            } else if (path.startsWith(API)) {
                String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                // A blank body becomes null, while text that is not valid JSON throws and ends as
                // a 400.
                Object body = text.trim().isEmpty() ? null : new JSONParser().parse(text);
                result = route(exchange.getRequestMethod(), path.substring(API.length()).split("/"), query(exchange), body);
            }
            // One null check covers unknown kinds, unknown ids, unsupported actions and paths
            // outside the API prefix.
            if (status == 200 && result == null) {
                status = 404;
            }
        } catch (Exception e) {
            // Any exception maps to 400. This includes a body of the wrong JSON shape, a skip or
            // limit that is not a number, and a masters path with no id.
            status = 400;
        }
        JSONObject answer = new JSONObject();
        // Success is wrapped as {"result": …} and failure as {"error": {"code", "message"}}, with
        // the same code also sent as the HTTP status.
        if (status == 200) {
            answer.put("result", result);
        } else {
            JSONObject error = new JSONObject();
            error.put("code", status);
            error.put("message", status == 401 ? "Unauthorized" : status == 404 ? "Not found: " + path : "Bad request: " + path);
            answer.put("error", error);
        }
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /** Either the x-api-key header or Basic apiKeyId:apiKeySecret must match the data's credentials. */
    private boolean authorized(HttpExchange exchange) {
        // The expected header is rebuilt from the data on each call and compared as an exact
        // string, so "basic" in lower case or extra spaces do not match.
        String basic = "Basic " + Base64.getEncoder().encodeToString(
                (data.get("apiKeyId") + ":" + data.get("apiKeySecret")).getBytes(StandardCharsets.UTF_8));
        // Either credential alone is enough.
        return data.get("apiKey").equals(exchange.getRequestHeaders().getFirst("x-api-key"))
                || basic.equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            // Splitting happens on the raw query before decoding, so an encoded & or = inside a
            // value does not break the pair. A key with no = maps to the empty string.
            for (String pair : raw.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        return params;
    }

    /** The answer's result, or null for an unknown path or id. */
    private Object route(String method, String[] parts, Map<String, String> params, Object body) {
        // The path after the prefix is split on slashes; for example, "tests/5/start" gives
        // ["tests", "5", "start"]. A trailing slash adds no empty segment, because split drops
        // trailing empties.
        String kind = parts[0];
        if (parts.length == 1 && "GET".equals(method)) {
            // A one-segment GET lists a kind. "user" returns the single user object; any other
            // kind is filtered and paged by select, and a kind missing from the data gives null.
            return "user".equals(kind) ? data.get("user") : select((JSONArray) data.get(kind), params);
        }
        if ("masters".equals(kind)) {
            JSONObject master = masters.get(parts[1]);
            // For masters, the third segment is the action, and an empty action means a plain read
            // of the run.
            return master == null ? null : masterAction(master, method, parts.length > 2 ? parts[2] : "");
        }
        JSONObject item = find((JSONArray) data.get(kind), parts[1]);
        if (item == null) {
            return null;
        } else if (parts.length == 3 && "start".equals(parts[2]) && "POST".equals(method)) {
            return startMaster(item);
        } else if (parts.length == 2 && "PATCH".equals(method)) {
            merge(item, (JSONObject) body);
        }
        // A two-segment request returns the item after any merge. Other three-segment requests
        // yield null and so a 404.
        return parts.length == 2 ? item : null;
    }

    private JSONArray select(JSONArray items, Map<String, String> params) {
        if (items == null) {
            return null;
        }
        JSONArray selected = new JSONArray();
        for (Object item : items) {
            boolean matches = true;
            for (String[] filter : FILTERS) {
                String wanted = params.get(filter[0]);
                // The filters are ANDed. The field value is turned into text, so boolean true
                // matches "true" and a missing field only matches the literal "null".
                matches &= wanted == null || wanted.equals(String.valueOf(field((JSONObject) item, filter[1])));
            }
            if (matches) {
                selected.add(item);
            }
        }
        // skip is clamped to the match count, and taking the min with the remaining count keeps
        // skip + limit from overflowing. For example, with 5 matches, skip=3 and limit=10, the
        // code takes subList(3, 5), which is 2 items.
        int skip = Math.min(Integer.parseInt(params.getOrDefault("skip", "0")), selected.size());
        int limit = Integer.parseInt(params.getOrDefault("limit", String.valueOf(Integer.MAX_VALUE)));
        JSONArray page = new JSONArray();
        page.addAll(selected.subList(skip, skip + Math.min(limit, selected.size() - skip)));
        return page;
    }

    private static Object field(JSONObject item, String dottedName) {
        Object value = item;
        for (String name : dottedName.split("\\.")) {
            // The walk follows nested objects one name at a time, and hitting a non-object along
            // the way yields null. For example, "configuration.type" reads
            // item.configuration.type.
            value = value instanceof JSONObject ? ((JSONObject) value).get(name) : null;
        }
        return value;
    }

    private static JSONObject find(JSONArray items, String id) {
        if (items != null) {
            for (Object item : items) {
                // Ids are compared as text, so a numeric id such as 12 matches the path segment
                // "12".
                if (String.valueOf(((JSONObject) item).get("id")).equals(id)) {
                    return (JSONObject) item;
                }
            }
        }
        return null;
    }

    /** Adds the body's fields to the target, merging nested objects. */
    private static void merge(JSONObject target, JSONObject body) {
        for (Object key : body.keySet()) {
            Object value = body.get(key);
            // Only object-into-object values are merged recursively. Arrays and scalars replace
            // the old value, and a JSON null in the body sets the key to null.
            if (value instanceof JSONObject && target.get(key) instanceof JSONObject) {
                merge((JSONObject) target.get(key), (JSONObject) value);
            } else {
                target.put(key, value);
            }
        }
    }

    private JSONObject startMaster(JSONObject item) {
        JSONObject master = new JSONObject();
        String id = String.valueOf(nextMasterId.incrementAndGet());
        long now = Instant.now().getEpochSecond();
        // The id is stored as a Long in the JSON, but the masters map is keyed by the same digits
        // as a String.
        master.put("id", Long.valueOf(id));
        master.put("name", item.get("name"));
        master.put("created", now);
        master.put("updated", now);
        master.put("status", "RUNNING");
        master.put("progress", 0L);
        // "passed" is copied from the started item only when present, so the run carries that
        // item's verdict.
        if (item.containsKey("passed")) {
            master.put("passed", item.get("passed"));
        }
        masters.put(id, master);
        return master;
    }

    /** Each status poll moves the run on by half; a terminated or finished run has ended. */
    private Object masterAction(JSONObject master, String method, String action) {
        long now = Instant.now().getEpochSecond();
        if ("GET".equals(method) && action.isEmpty()) {
            return master;
        } else if ("GET".equals(method) && "status".equals(action)) {
            // Each status poll adds 50, capped at 100. The run goes 0, then 50, then 100, so the
            // second poll ends it.
            master.put("progress", Math.min(100L, (Long) master.get("progress") + 50L));
        } else if ("POST".equals(method) && "terminate".equals(action)) {
            master.put("progress", 100L);
        } else if ("POST".equals(method) && "public-token".equals(action)) {
            JSONObject token = new JSONObject();
            // A public token is a fresh random UUID with its dashes removed, and returning it
            // leaves the run unchanged.
            token.put("publicToken", UUID.randomUUID().toString().replace("-", ""));
            return token;
        } else {
            return null;
        }
        // The "ended" check makes the switch to ENDED happen once, so later polls keep the first
        // end time.
        if ((Long) master.get("progress") == 100L && !master.containsKey("ended")) {
            master.put("status", "ENDED");
            master.put("ended", now);
            master.put("updated", now);
        }
        return master;
    }
}
