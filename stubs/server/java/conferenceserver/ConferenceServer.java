// A stand-in for the app's conference server (api., orders. and ws.conference-host.example),
// serving the conferences, groups and orders of stubs/server/data.json over HTTPS and WSS on one
// port. See stubs/server/README.md for the data file, the start and the answers it gives.
package conferenceserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.AttachmentKey;
import io.undertow.util.Headers;
import io.undertow.util.HttpString;
import io.undertow.util.Methods;
import io.undertow.websockets.WebSocketConnectionCallback;
import io.undertow.websockets.core.AbstractReceiveListener;
import io.undertow.websockets.core.BufferedTextMessage;
import io.undertow.websockets.core.WebSocketCallback;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;
import io.undertow.websockets.spi.WebSocketHttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One HTTPS listener (default 127.0.0.1:443) answers the REST calls of RequestApi and the
 * WebSocket of ConferenceActivity:
 * <ul>
 * <li>GET main/code?qrCode=C, POST main/qr-info-new, GET orders/langs, GET orders,
 * POST orders/create, each answered as a ResponseHeader {status, code, error, fail, data};</li>
 * <li>WebSocket /client/{qrCode}/a{deviceId}[/{email}] with the {"wtd":...} messages.</li>
 * </ul>
 * The data file is read once at start; orders created later are kept in memory only.
 */
public final class ConferenceServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    // FailError ids of orders/create, one per form field.
    static final int FAIL_DATE = 1;
    static final int FAIL_LANG_PAIRS = 2;
    static final int FAIL_PHONE = 3;
    static final int FAIL_EMAIL = 4;
    static final int FAIL_DURATION = 5;
    static final int FAIL_LISTENERS = 6;
    /** Error code of orders/create when a device that ordered before sends other contacts. */
    static final int CODE_CONTACTS_LOCKED = 489;

    private static final Pattern PHONE = Pattern.compile("\\+[0-9][0-9 ()\\-]{8,}");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern RELATIVE_TIME = Pattern.compile("now(?:\\s*([+-])\\s*(\\d+)\\s*([smhdw]))?");
    private static final AttachmentKey<String[]> CLIENT_PATH = AttachmentKey.create(String[].class);

    /** A conference of the data file, with its dates resolved to epoch milliseconds. */
    static final class Conference {
        String qrCode, name, logo, url;
        boolean lector, resonanceSecured, secured, vcs;
        int minApi;
        long beginDate, endDate; // endDate 0: no end
        final List<JsonObject> rooms = new ArrayList<>();
        final Set<String> allowedEmails = new HashSet<>();

        boolean ended(long now) {
            return endDate > 0 && now >= endDate;
        }
    }

    /** A group code (sco00...) standing for several conferences. */
    static final class Group {
        String qrCode, name, logo;
        int minApi;
        Long beginDate;
        final List<String> members = new ArrayList<>();
    }

    /** What the server knows of one device in one conference's WebSocket. */
    static final class Listener {
        final String qrCode, deviceId;
        String email = "", langId, mediaProvider;
        WebSocketChannel channel; // null while not connected

        Listener(String qrCode, String deviceId) {
            this.qrCode = qrCode;
            this.deviceId = deviceId;
        }
    }

    private final int serverMinApi;
    private final Map<String, Conference> conferences = new LinkedHashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final List<String> orderLangs = new ArrayList<>();
    private final Map<String, List<JsonObject>> ordersByDevice = new LinkedHashMap<>();
    private long nextOrderId;
    private final Map<String, Listener> listeners = new LinkedHashMap<>(); // qrCode + "/" + deviceId

    private Undertow undertow;
    private ScheduledExecutorService endWatcher;
    private int port;

    private ConferenceServer(JsonObject root, long now) {
        serverMinApi = root.has("minApi") ? root.get("minApi").getAsInt() : 1;
        for (JsonElement e : array(root, "conferences")) {
            Conference c = readConference(e.getAsJsonObject(), now);
            conferences.put(c.qrCode, c);
        }
        for (JsonElement e : array(root, "groups")) {
            Group g = readGroup(e.getAsJsonObject(), now);
            groups.put(g.qrCode, g);
        }
        for (JsonElement e : array(root, "orderLangs")) {
            orderLangs.add(e.getAsString());
        }
        long maxId = 0;
        JsonObject orders = root.has("orders") ? root.getAsJsonObject("orders") : new JsonObject();
        for (Map.Entry<String, JsonElement> device : orders.entrySet()) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement e : device.getValue().getAsJsonArray()) {
                JsonObject o = readOrder(e.getAsJsonObject(), now);
                maxId = Math.max(maxId, o.get("id").getAsLong());
                list.add(o);
            }
            ordersByDevice.put(device.getKey(), list);
        }
        nextOrderId = maxId + 1;
    }

    // ---------------------------------------------------------------- start and stop

    /** Reads the data file, binds the port given by conference.server.port (default 443). */
    public static ConferenceServer start(Path dataFile) throws IOException {
        return start(dataFile, Integer.getInteger("conference.server.port", 443));
    }

    /** Reads the data file and binds 127.0.0.1 (or conference.server.host) at the given port. */
    public static ConferenceServer start(Path dataFile, int port) throws IOException {
        JsonObject root = GSON.fromJson(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8), JsonObject.class);
        ConferenceServer server = new ConferenceServer(root, System.currentTimeMillis());
        server.bind(System.getProperty("conference.server.host", "127.0.0.1"), port);
        return server;
    }

    private void bind(String host, int port) throws IOException {
        SSLContext ssl = sslContext(
                System.getProperty("conference.server.keystore", "target/tls/server.jks"),
                System.getProperty("conference.server.keystore.password", "changeit"));
        HttpHandler ws = Handlers.websocket(new WebSocketConnectionCallback() {
            @Override
            public void onConnect(WebSocketHttpExchange exchange, WebSocketChannel channel) {
                onClientConnect(exchange.getAttachment(CLIENT_PATH), channel);
            }
        }, this::handleRest);
        undertow = Undertow.builder()
                .setIoThreads(2)
                .setWorkerThreads(4)
                .addHttpsListener(port, host, ssl)
                .setHandler(exchange -> {
                    String[] client = clientPath(exchange.getRequestPath());
                    if (client != null) {
                        exchange.putAttachment(CLIENT_PATH, client);
                        ws.handleRequest(exchange); // a plain GET of this path falls to handleRest
                    } else {
                        handleRest(exchange);
                    }
                })
                .build();
        undertow.start();
        this.port = ((java.net.InetSocketAddress) undertow.getListenerInfo().get(0).getAddress()).getPort();
        endWatcher = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "conference-end-watcher");
            t.setDaemon(true);
            return t;
        });
        endWatcher.scheduleWithFixedDelay(this::exitEndedConferences, 1, 1, TimeUnit.SECONDS);
    }

    private static SSLContext sslContext(String keystore, String password) throws IOException {
        if (!new File(keystore).isFile()) {
            throw new IOException("no keystore at " + new File(keystore).getAbsolutePath()
                    + ": run stubs/server/make-tls.sh, or set conference.server.keystore");
        }
        try {
            KeyStore ks = KeyStore.getInstance(new File(keystore), password.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (Exception e) {
            throw new IOException("cannot use keystore " + keystore + ": " + e.getMessage(), e);
        }
    }

    /** Stops listening and drops every WebSocket. */
    public void stop() {
        if (endWatcher != null) {
            endWatcher.shutdownNow();
        }
        synchronized (this) {
            for (Listener l : listeners.values()) {
                if (l.channel != null) {
                    try {
                        l.channel.close();
                    } catch (IOException ignored) {
                        // the server is going away anyway
                    }
                    l.channel = null;
                }
            }
        }
        if (undertow != null) {
            undertow.stop();
            undertow = null;
        }
    }

    public int getPort() {
        return port;
    }

    /**
     * The language a device last reported in a conference's WebSocket, or null. deviceId is the
     * Android id, without the "a" that the WebSocket path puts before it.
     */
    public synchronized String listenerLanguage(String qrCode, String deviceId) {
        Listener l = listeners.get(qrCode + "/" + deviceId);
        return l == null ? null : l.langId;
    }

    /** How many devices have an open WebSocket to the conference. */
    public synchronized int onlineCount(String qrCode) {
        int n = 0;
        for (Listener l : listeners.values()) {
            if (l.qrCode.equals(qrCode) && l.channel != null) {
                n++;
            }
        }
        return n;
    }

    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args.length > 0 ? args[0] : "stubs/server/data.json");
        ConferenceServer server = start(data);
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop();
            stopped.countDown();
        }));
        System.out.println("Conference server on https://" + System.getProperty("conference.server.host", "127.0.0.1")
                + ":" + server.getPort() + " (wss too), serving " + data.toAbsolutePath()
                + ": " + server.conferences.size() + " conferences, " + server.groups.size() + " groups");
        stopped.await();
    }

    // ---------------------------------------------------------------- REST

    private void handleRest(HttpServerExchange ex) {
        String path = ex.getRequestPath().replaceAll("^/+|/+$", "");
        boolean get = ex.getRequestMethod().equals(Methods.GET);
        boolean post = ex.getRequestMethod().equals(Methods.POST);
        switch (path) {
            case "main/code":
                if (get) { mainCode(ex); return; }
                break;
            case "main/qr-info-new":
                if (post) { ex.getRequestReceiver().receiveFullString((e, body) -> qrInfo(e, body), StandardCharsets.UTF_8); return; }
                break;
            case "orders/langs":
                if (get) { send(ex, 200, success(orderLangsJson())); return; }
                break;
            case "orders":
                if (get) { listOrders(ex); return; }
                break;
            case "orders/create":
                if (post) { ex.getRequestReceiver().receiveFullString((e, body) -> createOrder(e, body), StandardCharsets.UTF_8); return; }
                break;
            default:
                send(ex, 404, error(404, "Not found: /" + path));
                return;
        }
        send(ex, 405, error(405, ex.getRequestMethod() + " is not allowed on /" + path));
    }

    private void mainCode(HttpServerExchange ex) {
        String code = query(ex, "qrCode");
        Conference c = code == null ? null : conferences.get(code.trim());
        if (c == null) {
            send(ex, 404, error(404, "Unknown conference code " + code));
        } else {
            send(ex, 200, success(conferenceJson(c, System.currentTimeMillis())));
        }
    }

    private void qrInfo(HttpServerExchange ex, String body) {
        JsonArray codes;
        try {
            JsonElement parsed = GSON.fromJson(body, JsonElement.class);
            if (parsed == null || !parsed.isJsonArray()) {
                throw new JsonParseException("not a list");
            }
            codes = parsed.getAsJsonArray();
        } catch (JsonParseException | IllegalStateException e) {
            send(ex, 400, error(400, "The body must be a JSON list of codes"));
            return;
        }
        Set<String> seen = new HashSet<>();
        JsonArray data = new JsonArray();
        for (JsonElement e : codes) {
            String code = e.isJsonPrimitive() ? e.getAsString().trim() : "";
            Group g = groups.get(code);
            if (g != null) {
                if (seen.add(code)) data.add(groupInfo(g));
                for (String member : g.members) {
                    if (seen.add(member)) data.add(smallInfo(conferences.get(member)));
                }
            } else if (conferences.containsKey(code) && seen.add(code)) {
                data.add(smallInfo(conferences.get(code)));
            }
        }
        send(ex, 200, success(data));
    }

    private void listOrders(HttpServerExchange ex) {
        String device = header(ex, "device-id");
        if (device.isEmpty()) {
            send(ex, 400, error(400, "The device-id header is missing"));
            return;
        }
        JsonArray data = new JsonArray();
        synchronized (this) {
            List<JsonObject> list = new ArrayList<>(ordersByDevice.getOrDefault(device, Collections.emptyList()));
            list.sort((a, b) -> Long.compare(b.get("created").getAsLong(), a.get("created").getAsLong()));
            for (JsonObject o : list) {
                data.add(orderJson(o));
            }
        }
        send(ex, 200, success(data));
    }

    private void createOrder(HttpServerExchange ex, String body) {
        String device = header(ex, "device-id");
        if (device.isEmpty()) {
            send(ex, 400, error(400, "The device-id header is missing"));
            return;
        }
        JsonObject in;
        try {
            in = GSON.fromJson(body, JsonObject.class);
        } catch (JsonParseException e) {
            in = null;
        }
        if (in == null) {
            send(ex, 400, error(400, "The body must be a JSON order"));
            return;
        }
        long now = System.currentTimeMillis();
        JsonArray fails = new JsonArray();

        Long date = number(in, "date");
        if (date == null || date <= 0) {
            fails.add(fail(FAIL_DATE, "The date of the conference is missing"));
        } else if (date < now) {
            fails.add(fail(FAIL_DATE, "The date of the conference has passed"));
        }
        Long duration = number(in, "duration");
        if (duration != null && duration < 1) {
            fails.add(fail(FAIL_DURATION, "The duration must be at least 1 hour"));
        }
        Long audience = number(in, "listeners");
        if (audience != null && audience < 1) {
            fails.add(fail(FAIL_LISTENERS, "There must be at least 1 listener"));
        }
        JsonArray pairs = new JsonArray();
        JsonElement inPairs = in.get("langPairs");
        if (inPairs == null || !inPairs.isJsonArray() || inPairs.getAsJsonArray().size() == 0) {
            fails.add(fail(FAIL_LANG_PAIRS, "At least one language pair is needed"));
        } else {
            for (JsonElement e : inPairs.getAsJsonArray()) {
                JsonObject p = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
                String first = string(p, "firstLang"), second = string(p, "secondLang");
                Long interpreters = number(p, "interpreters");
                String problem = null;
                if (!orderLangs.contains(first) || !orderLangs.contains(second)) {
                    problem = "The language pair " + first + "-" + second + " cannot be ordered";
                } else if (first.equals(second)) {
                    problem = "The language pair " + first + "-" + second + " has the same language twice";
                } else if (interpreters != null && interpreters < 1) {
                    problem = "The language pair " + first + "-" + second + " needs at least 1 interpreter";
                }
                if (problem != null) {
                    fails.add(fail(FAIL_LANG_PAIRS, problem));
                    break;
                }
                JsonObject pair = new JsonObject();
                pair.addProperty("firstLang", first);
                pair.addProperty("secondLang", second);
                pair.addProperty("interpreters", interpreters == null ? 1 : interpreters);
                pairs.add(pair);
            }
        }
        String phone = string(in, "phone").trim();
        if (phone.isEmpty()) {
            fails.add(fail(FAIL_PHONE, "The phone number is missing"));
        } else if (!PHONE.matcher(phone).matches()) {
            fails.add(fail(FAIL_PHONE, "The phone number must start with + and have at least 9 digits"));
        }
        String email = string(in, "email").trim().toLowerCase(Locale.ROOT);
        if (email.isEmpty()) {
            fails.add(fail(FAIL_EMAIL, "The email address is missing"));
        } else if (!EMAIL.matcher(email).matches()) {
            fails.add(fail(FAIL_EMAIL, "The email address is not valid"));
        }
        if (fails.size() > 0) {
            send(ex, 200, header("fail", 400, "The order has errors", fails, null));
            return;
        }

        JsonObject order;
        synchronized (this) {
            List<JsonObject> earlier = ordersByDevice.computeIfAbsent(device, k -> new ArrayList<>());
            JsonObject last = null;
            for (JsonObject o : earlier) {
                if (last == null || o.get("created").getAsLong() >= last.get("created").getAsLong()) last = o;
            }
            if (last != null && (!string(last, "phone").trim().equals(phone)
                    || !string(last, "email").trim().equalsIgnoreCase(email))) {
                send(ex, 200, error(CODE_CONTACTS_LOCKED, "This device ordered before with the phone "
                        + string(last, "phone") + " and the email " + string(last, "email") + "; they cannot be changed"));
                return;
            }
            order = new JsonObject();
            order.addProperty("id", nextOrderId++);
            order.addProperty("created", now);
            order.addProperty("status", 10);
            order.addProperty("date", date);
            order.addProperty("duration", duration == null ? 1 : duration);
            order.addProperty("listeners", audience == null ? 1 : audience);
            order.addProperty("comment", string(in, "comment"));
            order.addProperty("phone", phone);
            order.addProperty("email", email);
            order.add("langPairs", pairs);
            earlier.add(order);
        }
        send(ex, 200, success(orderJson(order)));
    }

    // ---------------------------------------------------------------- WebSocket

    /** For /client/{qrCode}/a{deviceId}[/{email}]: {qrCode, deviceId, email}; else null. */
    private static String[] clientPath(String requestPath) {
        String[] parts = requestPath.replaceAll("^/+", "").split("/", -1);
        if (parts.length < 3 || parts.length > 4 || !parts[0].equals("client")
                || parts[1].isEmpty() || parts[2].length() < 2) {
            return null;
        }
        return new String[]{parts[1], stripA(parts[2]), parts.length == 4 ? parts[3] : ""};
    }

    private void onClientConnect(String[] client, WebSocketChannel channel) {
        String qrCode = client[0], deviceId = client[1];
        String email = client[2].trim().toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        Conference c = conferences.get(qrCode);
        if (c == null || c.ended(now)) {
            sendAndClose(channel, message("exit", null));
            return;
        }
        synchronized (this) {
            if (c.secured) {
                String refusal = null;
                if (email.isEmpty()) {
                    refusal = "needEmail";
                } else if (!c.allowedEmails.contains(email)) {
                    refusal = "wrongEmail";
                } else {
                    for (Listener other : listeners.values()) {
                        if (other.qrCode.equals(qrCode) && other.channel != null
                                && email.equals(other.email) && !other.deviceId.equals(deviceId)) {
                            refusal = "emailAlreadyOnline";
                        }
                    }
                }
                if (refusal != null) {
                    sendAndClose(channel, message(refusal, null));
                    return;
                }
            }
            Listener l = listeners.computeIfAbsent(qrCode + "/" + deviceId, k -> new Listener(qrCode, deviceId));
            WebSocketChannel replaced = l.channel;
            l.channel = channel;
            l.email = email;
            if (replaced != null && replaced != channel) {
                sendAndClose(replaced, null); // the same device came back on a new connection
            }
        }
        channel.getReceiveSetter().set(new AbstractReceiveListener() {
            @Override
            protected void onFullTextMessage(WebSocketChannel ch, BufferedTextMessage message) {
                onClientMessage(qrCode, deviceId, message.getData());
            }
        });
        channel.addCloseTask(ch -> {
            synchronized (ConferenceServer.this) {
                Listener l = listeners.get(qrCode + "/" + deviceId);
                if (l != null && l.channel == ch) l.channel = null;
            }
        });
        channel.resumeReceives();
        WebSockets.sendText(message("minApi", new JsonPrimitive(c.minApi)), channel, null);
    }

    private void onClientMessage(String qrCode, String deviceId, String text) {
        JsonObject m;
        try {
            m = GSON.fromJson(text, JsonObject.class);
        } catch (JsonParseException e) {
            return;
        }
        if (m == null || !"lang".equals(string(m, "wtd"))) {
            return;
        }
        String langId = string(m, "langId");
        if (langId.isEmpty() && m.has("data") && m.get("data").isJsonPrimitive()) {
            langId = m.get("data").getAsString();
        }
        if (langId.isEmpty()) {
            return;
        }
        synchronized (this) {
            Listener l = listeners.get(qrCode + "/" + deviceId);
            if (l != null) {
                l.langId = langId;
                String provider = string(m, "mediaProvider");
                l.mediaProvider = provider.isEmpty() ? null : provider;
            }
        }
    }

    /** Sends {"wtd":"exit"} to everyone still connected to a conference whose end has passed. */
    private void exitEndedConferences() {
        long now = System.currentTimeMillis();
        synchronized (this) {
            for (Listener l : listeners.values()) {
                Conference c = conferences.get(l.qrCode);
                if (l.channel != null && c != null && c.ended(now)) {
                    sendAndClose(l.channel, message("exit", null));
                    l.channel = null;
                }
            }
        }
    }

    private static void sendAndClose(WebSocketChannel channel, String text) {
        WebSocketCallback<Void> close = new WebSocketCallback<Void>() {
            @Override
            public void complete(WebSocketChannel ch, Void context) {
                WebSockets.sendClose(1000, "", ch, null);
            }

            @Override
            public void onError(WebSocketChannel ch, Void context, Throwable throwable) {
                WebSockets.sendClose(1000, "", ch, null);
            }
        };
        if (text == null) {
            close.complete(channel, null);
        } else {
            WebSockets.sendText(text, channel, close);
        }
    }

    private static String message(String wtd, JsonElement data) {
        JsonObject m = new JsonObject();
        m.addProperty("wtd", wtd);
        if (data != null) m.add("data", data);
        return GSON.toJson(m);
    }

    // ---------------------------------------------------------------- answers

    private JsonObject conferenceJson(Conference c, long now) {
        JsonObject o = new JsonObject();
        o.addProperty("qrCode", c.qrCode);
        o.addProperty("name", c.name);
        o.addProperty("lector", c.lector);
        o.addProperty("resonanceSecured", c.resonanceSecured);
        o.addProperty("secured", c.secured);
        o.addProperty("logo", c.logo);
        o.addProperty("url", c.url);
        o.addProperty("minApi", c.minApi);
        o.addProperty("VCS", c.vcs);
        o.addProperty("beginDate", c.beginDate);
        o.addProperty("endDate", c.endDate);
        JsonArray rooms = new JsonArray();
        if (!(c.vcs && now < c.beginDate)) { // a VCS conference shows no rooms before it begins
            for (JsonObject r : c.rooms) rooms.add(r.deepCopy());
        }
        o.add("rooms", rooms);
        return o;
    }

    private static JsonObject smallInfo(Conference c) {
        JsonObject o = new JsonObject();
        o.addProperty("qrCode", c.qrCode);
        o.addProperty("name", c.name);
        o.addProperty("lector", c.lector);
        o.addProperty("logo", c.logo);
        o.addProperty("VCS", c.vcs);
        o.addProperty("beginDate", c.beginDate);
        o.addProperty("minApi", c.minApi);
        return o;
    }

    private JsonObject groupInfo(Group g) {
        long begin = Long.MAX_VALUE;
        for (String m : g.members) begin = Math.min(begin, conferences.get(m).beginDate);
        JsonObject o = new JsonObject();
        o.addProperty("qrCode", g.qrCode);
        o.addProperty("name", g.name);
        o.addProperty("lector", false);
        o.addProperty("logo", g.logo);
        o.addProperty("VCS", false);
        o.addProperty("beginDate", g.beginDate != null ? g.beginDate : (begin == Long.MAX_VALUE ? 0 : begin));
        o.addProperty("minApi", g.minApi);
        return o;
    }

    private JsonArray orderLangsJson() {
        JsonArray a = new JsonArray();
        for (String id : orderLangs) {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            a.add(o);
        }
        return a;
    }

    /** An order as sent: payment only for status 40, conference only for status 70. */
    private static JsonObject orderJson(JsonObject stored) {
        JsonObject o = stored.deepCopy();
        int status = o.get("status").getAsInt();
        if (status != 40) o.remove("payment");
        if (status != 70) o.remove("conference");
        return o;
    }

    private static JsonObject success(JsonElement data) {
        return header("success", 200, "", new JsonArray(), data);
    }

    private static JsonObject error(int code, String message) {
        return header("error", code, message, new JsonArray(), null);
    }

    private static JsonObject header(String status, int code, String error, JsonArray fail, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("code", code);
        o.addProperty("error", error);
        o.add("fail", fail);
        if (data != null) o.add("data", data);
        return o;
    }

    private static JsonObject fail(int id, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("message", message);
        return o;
    }

    private static void send(HttpServerExchange ex, int status, JsonObject body) {
        ex.setStatusCode(status);
        ex.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json; charset=utf-8");
        ex.getResponseSender().send(GSON.toJson(body), StandardCharsets.UTF_8);
    }

    private static String query(HttpServerExchange ex, String name) {
        java.util.Deque<String> values = ex.getQueryParameters().get(name);
        return values == null || values.isEmpty() ? null : values.getFirst();
    }

    private static String header(HttpServerExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(new HttpString(name));
        return v == null ? "" : v.trim();
    }

    // ---------------------------------------------------------------- data file

    private Conference readConference(JsonObject o, long now) {
        Conference c = new Conference();
        c.qrCode = string(o, "qrCode");
        c.name = string(o, "name");
        c.logo = string(o, "logo");
        c.url = string(o, "url");
        c.lector = bool(o, "lector");
        c.resonanceSecured = bool(o, "resonanceSecured");
        c.secured = bool(o, "secured");
        c.vcs = bool(o, "VCS");
        c.minApi = o.has("minApi") ? o.get("minApi").getAsInt() : serverMinApi;
        c.beginDate = time(o.get("beginDate"), now, c.qrCode + ".beginDate");
        c.endDate = time(o.get("endDate"), now, c.qrCode + ".endDate");
        for (JsonElement e : array(o, "rooms")) {
            JsonObject r = e.getAsJsonObject();
            JsonObject room = new JsonObject();
            room.addProperty("id", r.get("id").getAsInt());
            room.addProperty("langId", string(r, "langId"));
            room.addProperty("mediaProvider", string(r, "mediaProvider"));
            room.addProperty("appId", string(r, "appId"));
            room.addProperty("token", string(r, "token"));
            room.addProperty("channel", string(r, "channel"));
            c.rooms.add(room);
        }
        for (JsonElement e : array(o, "allowedEmails")) {
            c.allowedEmails.add(e.getAsString().trim().toLowerCase(Locale.ROOT));
        }
        return c;
    }

    private Group readGroup(JsonObject o, long now) {
        Group g = new Group();
        g.qrCode = string(o, "qrCode");
        g.name = string(o, "name");
        g.logo = string(o, "logo");
        g.minApi = o.has("minApi") ? o.get("minApi").getAsInt() : serverMinApi;
        g.beginDate = o.has("beginDate") ? time(o.get("beginDate"), now, g.qrCode + ".beginDate") : null;
        for (JsonElement e : array(o, "members")) {
            g.members.add(e.getAsString());
        }
        return g;
    }

    private JsonObject readOrder(JsonObject in, long now) {
        JsonObject o = in.deepCopy();
        String what = "order " + o.get("id").getAsString();
        o.addProperty("created", time(o.get("created"), now, what + ".created"));
        o.addProperty("date", time(o.get("date"), now, what + ".date"));
        int status = o.has("status") ? o.get("status").getAsInt() : 10;
        o.addProperty("status", status);
        return o;
    }

    /** Epoch ms from a number, or "now", "now+3d", "now-2h". */
    static long time(JsonElement e, long now, String what) {
        if (e == null || e.isJsonNull()) return 0;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isNumber()) return p.getAsLong();
        String s = p.getAsString().trim();
        Matcher m = RELATIVE_TIME.matcher(s);
        if (m.matches()) {
            if (m.group(1) == null) return now;
            long unit;
            switch (m.group(3)) {
                case "s": unit = 1000L; break;
                case "m": unit = 60_000L; break;
                case "h": unit = 3_600_000L; break;
                case "d": unit = 86_400_000L; break;
                default: unit = 7 * 86_400_000L; break;
            }
            long offset = Long.parseLong(m.group(2)) * unit;
            return m.group(1).equals("+") ? now + offset : now - offset;
        }
        throw new IllegalArgumentException(what + ": '" + s + "' is not epoch ms or now[+-]N[smhdw]");
    }

    private static JsonArray array(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? new JsonArray() : e.getAsJsonArray();
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    private static Long number(JsonObject o, String name) {
        JsonElement e = o.get(name);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) return null;
        try {
            return e.getAsJsonPrimitive().getAsBigDecimal().longValue();
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static boolean bool(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static String stripA(String deviceSegment) {
        return deviceSegment.startsWith("a") ? deviceSegment.substring(1) : deviceSegment;
    }
}
