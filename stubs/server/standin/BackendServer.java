/*
 * Stand-in for the kiosk's backend web service, which cannot be had here: a small HTTPS server on
 * 127.0.0.1 that answers every path the app calls (under /vendor_module/api/localhost/ and
 * /vendor/api/localhost/), from its data file (data.json beside it) and from what it is sent.
 * Operator calls (the methods under "Other parties") do the part of a host confirming remotely and
 * of an access control system. Alerts arrive at POST device/{deviceId}/alert. On the same port,
 * behind the TLS front, a websocket at /vendor_socket_module/ pushes configuration changes
 * (pushConfig) to the kiosks connected to it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {

    /** Settings: the port (0 for any free one), the key store with the server's key, the data file. */
    public static final String PORT = "backend.port";
    public static final String KEYSTORE = "backend.keystore";
    public static final String DATA = "backend.data";
    static final String KEYSTORE_PASSWORD = "changeit";

    private static BackendServer running;

    private final File dataFile;
    private HttpServer server;
    private ConfigSocket socket;
    private ServerSocket front;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();

    // the store: loaded from the data file, then changed by what the app sends
    private JSONObject data;
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, JSONObject> devices = new HashMap<>();
    private final Map<Integer, JSONObject> hosts = new HashMap<>();
    private final Map<Integer, JSONObject> visitors = new HashMap<>();
    private final Map<Integer, JSONObject> visits = new HashMap<>();
    private final Map<Integer, JSONObject> remoteConfirmations = new HashMap<>();
    private final Map<String, JSONObject> accessJobs = new HashMap<>();
    private final Map<String, JSONObject> tmpPasswords = new HashMap<>();
    private final List<JSONObject> alerts = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private int nextId = 100000;

    /**
     * The server of this process, started on first use from the settings: backend.port (default
     * 8443), backend.keystore and backend.data. Sets youtube.baseurl to its video folder.
     */
    public static synchronized BackendServer start() throws Exception {
        if (running == null) {
            BackendServer backend = new BackendServer(new File(System.getProperty(DATA, "stubs/server/data.json")));
            backend.listen(Integer.parseInt(System.getProperty(PORT, "8443")), new File(System.getProperty(KEYSTORE, "target/backend/server.p12")));
            running = backend;
            System.setProperty("youtube.baseurl", running.baseUrl() + "youtube/");
        }
        running.reset();
        return running;
    }

    BackendServer(File dataFile) {
        this.dataFile = dataFile;
    }

    void listen(int port, File keystore) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        // plain servers on this machine: the API over HTTP and the config socket
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        socket = new ConfigSocket();
        socket.start();
        socket.started.await();
        // the TLS front on the port joins each connection to one of them
        front = ssl.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket client = front.accept();
                    pool.execute(() -> relay(client));
                } catch (IOException e) {
                    return;
                }
            }
        }, "backend-tls");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The base URL a user types into the kiosk. */
    public String baseUrl() {
        return "https://127.0.0.1:" + front.getLocalPort() + "/";
    }

    /** Reads the request's head, then joins the connection to the config socket (an upgrade) or to the API. */
    private void relay(Socket client) {
        try {
            InputStream in = new BufferedInputStream(client.getInputStream());
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int last = 0;
            int b;
            while (last != 0x0D0A0D0A && (b = in.read()) >= 0) {
                head.write(b);
                last = last << 8 | b;
            }
            boolean upgrade = head.toString("ISO-8859-1").toLowerCase(Locale.ROOT).contains("upgrade: websocket");
            Socket inner = new Socket("127.0.0.1", upgrade ? socket.getPort() : server.getAddress().getPort());
            inner.getOutputStream().write(head.toByteArray());
            InputStream back = inner.getInputStream();
            pool.execute(() -> pipe(inner, back, client));
            pipe(client, in, inner);
        } catch (IOException e) {
            close(client);
        }
    }

    /** Copies until either side ends, then closes both. */
    private static void pipe(Socket from, InputStream in, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // the other side went away
        } finally {
            close(from);
            close(to);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // closed already
        }
    }

    /** The backend's socket for the kiosks: it only sends, each message {"success","action","data","message"}. */
    private static class ConfigSocket extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        ConfigSocket() {
            super(new InetSocketAddress("127.0.0.1", 0));
            setDaemon(true);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            if (!handshake.getResourceDescriptor().startsWith("/vendor_socket_module/")) {
                conn.close();
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    /** Back to the data file's state: forgets every session, device, visit and alert. */
    public synchronized void reset() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        sessions.clear();
        devices.clear();
        hosts.clear();
        visitors.clear();
        visits.clear();
        remoteConfirmations.clear();
        accessJobs.clear();
        tmpPasswords.clear();
        alerts.clear();
        notifications.clear();
        requests.clear();
        for (JSONObject host : objects(data.getJSONArray("hosts"))) {
            hosts.put(host.getInt("entityId"), host);
        }
        for (JSONObject visitor : objects(data.getJSONArray("visitors"))) {
            visitor.put("state", visitor.optString("state", "pre_registered"));
            visitors.put(visitor.getInt("visitorId"), visitor);
        }
        long now = System.currentTimeMillis();
        for (JSONObject visit : objects(data.getJSONArray("visits"))) {
            visit.put("validFrom", now + visit.getLong("validFromOffsetHours") * 3600000L);
            visit.put("validTo", now + visit.getLong("validToOffsetHours") * 3600000L);
            visit.put("state", visit.optString("state", "pre_registered"));
            visits.put(visit.getInt("visitId"), visit);
        }
    }

    // ------------------------------------------------------------------ what a run can see

    public synchronized List<JSONObject> alerts() {
        return new ArrayList<>(alerts);
    }

    public synchronized JSONObject visit(int visitId) {
        return visits.get(visitId);
    }

    public synchronized List<JSONObject> visits() {
        return new ArrayList<>(visits.values());
    }

    public synchronized JSONObject visitor(int visitorId) {
        return visitors.get(visitorId);
    }

    public synchronized JSONObject host(int hostId) {
        return hosts.get(hostId);
    }

    /** Every request so far, as "METHOD path". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Messages sent to hosts (arrivals, remote confirmations, temporary codes). */
    public synchronized List<String> notifications() {
        return new ArrayList<>(notifications);
    }

    public synchronized boolean isDeviceRegistered(String applicationId) {
        for (JSONObject device : devices.values()) {
            if (device.optString("applicationId").equals(applicationId)) {
                return true;
            }
        }
        return false;
    }

    /** The one-time code mailed to a host for a temporary session. */
    public synchronized String temporaryCode(String hostEmail) {
        for (JSONObject entry : tmpPasswords.values()) {
            if (hostEmail.equalsIgnoreCase(hosts.get(entry.optInt("hostId")).optString("email"))) {
                return entry.optString("code");
            }
        }
        return null;
    }

    /** Edits the configuration the way an administrator does in the backend: its hash changes. */
    public synchronized void setFrontDeskName(String name) throws JSONException {
        data.getJSONObject("frontDesk").put("name", name);
    }

    // ------------------------------------------------------------------ other parties

    /** The host answers a remote confirmation: "confirmed" or "expired". */
    public synchronized void answerRemoteConfirmation(int id, String status) throws JSONException {
        remoteConfirmations.get(id).put("status", status);
    }

    public synchronized List<JSONObject> remoteConfirmations() {
        return new ArrayList<>(remoteConfirmations.values());
    }

    /** The access control system connected to the backend or not, as its administrator sets it. */
    public synchronized void setAccessSystem(boolean connected) throws JSONException {
        data.put("accessSystem", connected);
    }

    /** The access control system ends a job it was given: granted or denied. */
    public synchronized void decideAccess(String key, boolean granted) throws JSONException {
        accessJobs.get(key).put("processingStatus", "finished").put("processingData", new JSONObject().put("success", granted).toString());
    }

    public synchronized List<String> accessJobs() {
        return new ArrayList<>(accessJobs.keySet());
    }

    /** An administrator changes the configuration: the action (sync_config, upload_config) goes to the connected kiosks. */
    public void pushConfig(String action) throws JSONException {
        socket.broadcast(new JSONObject().put("success", true).put("action", action).put("data", "").put("message", "").toString());
    }

    /** Kiosks connected to the config socket. */
    public int socketClients() {
        return socket.getConnections().size();
    }

    // ------------------------------------------------------------------ HTTP

    private static final Pattern PREFIX = Pattern.compile("^/(vendor_module|vendor)/api/localhost/(.*)$");

    private static class Request {
        String method;
        String path;
        Map<String, String> query = new HashMap<>();
        JSONObject body;
        String apiKey;
        String session;
    }

    private static class Response {
        int status = 200;
        String contentType = "application/json";
        byte[] body;
        String fileName;

        static Response json(JSONObject json) {
            Response response = new Response();
            response.body = json.toString().getBytes(StandardCharsets.UTF_8);
            return response;
        }

        static Response file(byte[] body, String contentType, String fileName) {
            Response response = new Response();
            response.body = body;
            response.contentType = contentType;
            response.fileName = fileName;
            return response;
        }

        static Response status(int status, String userMessage) throws JSONException {
            Response response = json(new JSONObject().put("success", false).put("userMessage", userMessage));
            response.status = status;
            return response;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            String path = exchange.getRequestURI().getRawPath();
            if (path.startsWith("/youtube/")) {
                response = video(path.substring("/youtube/".length()));
            } else {
                Matcher prefix = PREFIX.matcher(path);
                response = prefix.matches() ? route(request(exchange, prefix.group(2))) : Response.status(404, "Unknown path " + path);
            }
        } catch (Exception e) {
            response = new Response();
            response.status = 500;
            response.body = ("{\"success\":false,\"userMessage\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        if (response.fileName != null) {
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + response.fileName + "\"");
        }
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(response.status, head ? -1 : response.body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response.body);
            }
        }
        exchange.close();
    }

    private Request request(HttpExchange exchange, String rest) throws IOException, JSONException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.apiKey = exchange.getRequestHeaders().getFirst("X-API-Key");
        if (rest.startsWith("authentication")) {
            request.path = rest;
        } else {
            int slash = rest.indexOf('/');
            request.session = slash < 0 ? rest : rest.substring(0, slash);
            request.path = slash < 0 ? "" : rest.substring(slash + 1);
        }
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    request.query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
        }
        String text = body.toString("UTF-8").trim();
        request.body = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
        return request;
    }

    private synchronized Response route(Request r) throws Exception {
        String p = r.path;
        requests.add(r.method + " " + p);
        if (p.startsWith("authentication")) {
            return authentication(r);
        }
        if (p.equals("device/register")) {
            return registerDevice(r);
        }
        if (!validApiKey(r.apiKey)) {
            return Response.status(403, "You are not authenticated to access this resource");
        }
        String[] s = p.split("/");
        String get = r.method.equals("GET") ? p : null;
        if (get != null) {
            if (s.length == 3 && s[0].equals("device") && s[2].equals("confighash")) return ok(configHash());
            if (s.length == 3 && s[0].equals("attachment")) return attachment(Integer.parseInt(s[1]));
            if (p.equals("translate")) return ok(prompts(r.query.get("language")));
            if (p.equals("host/autocomplete_terminal")) return hostAutocomplete(r);
            if (p.equals("visitor/autocomplete_terminal")) return visitorAutocomplete(r);
            if (s.length == 3 && s[0].equals("host") && s[1].equals("bysessionid")) return hostBySession(s[2]);
            if (s.length == 3 && s[0].equals("host") && s[1].equals("accesscard")) return hostByCard(s[2]);
            if (s.length == 5 && s[0].equals("visit") && s[3].equals("accesscard")) return hostByCard(s[4]);
            if (s.length == 3 && s[0].equals("remote_confirmation")) return ok(remoteConfirmations.get(Integer.parseInt(s[1])));
            if (s.length >= 5 && s[0].equals("host") && s[4].equals("toconfirm")) return visitorsToConfirm(Integer.parseInt(s[1]));
            if (s.length >= 4 && s[0].equals("access_system") && s[1].equals("processing")) return ok(accessJobs.get(s[s.length - 1]));
        } else {
            if (s.length == 3 && s[0].equals("device") && s[2].equals("initconfig")) return ok(initConfig());
            if (s.length == 3 && s[0].equals("device") && s[2].equals("alert")) return alert(s[1], r.body);
            if (p.equals("visitor/driverlicense")) return visitorByLicense(r.body);
            if (s.length == 3 && s[0].equals("visitor") && s[1].equals("quickcode")) return quickCode(URLDecoder.decode(s[2], "UTF-8"));
            if (p.equals("visit/checkin")) return checkIn(r.body);
            if (s.length == 5 && s[0].equals("visit") && s[4].equals("precheckin")) return preCheckIn(Integer.parseInt(s[1]), Integer.parseInt(s[3]), r.body);
            if (s.length == 3 && s[0].equals("visitor") && s[1].equals("arrived")) return arrived(Integer.parseInt(s[2]), r.body);
            if (s.length == 3 && s[0].equals("visitor") && s[2].equals("confirmbyhost")) return confirmByHost(Integer.parseInt(s[1]), r.body);
            if (s.length == 5 && s[0].equals("badgedesign")) return badge(Integer.parseInt(s[2]), Integer.parseInt(s[4]));
            if (s.length == 3 && s[0].equals("visitor") && s[2].equals("checkout")) return checkOut(Integer.parseInt(s[1]));
            if (p.equals("host/photostation")) return photoStationHost(r.body.getJSONObject("host"));
            if (s.length == 3 && s[0].equals("host") && s[2].equals("photostation")) return photoStationPicture(Integer.parseInt(s[1]), r.body);
            if (p.equals("visit/accesscard/assign")) return assignVisitorCard(r.body);
            if (p.equals("visit/accesscard/unassign")) return unassignCard(r.body.getString("access_card"));
            if (s.length == 4 && s[0].equals("visitor") && s[2].equals("checkout")) return checkOutByCard(URLDecoder.decode(s[1], "UTF-8"));
            if (s.length == 4 && s[0].equals("host") && s[2].equals("accesscard")) return hostCard(Integer.parseInt(s[1]), s[3], r.body.getString("access_card"));
        }
        return Response.status(404, "Unknown request " + r.method + " " + p);
    }

    // ------------------------------------------------------------------ A: authentication

    private Response authentication(Request r) throws Exception {
        JSONObject b = r.body;
        switch (r.path) {
            case "authentication":
                for (JSONObject admin : objects(data.getJSONArray("admins"))) {
                    if (admin.getString("email").equalsIgnoreCase(b.optString("email")) && admin.getString("password").equals(b.optString("password"))) {
                        return session(new JSONObject().put("type", "admin").put("email", admin.getString("email")));
                    }
                }
                return fail("Wrong e-mail or password");
            case "authentication/host":
                JSONObject host = hostByEmail(b.optString("email"));
                if (host != null && host.getString("password").equals(b.optString("password"))) {
                    return session(new JSONObject().put("type", "host").put("hostId", host.getInt("entityId")));
                }
                return fail("Wrong e-mail or password");
            case "authentication/host/tmppasswordgen":
                JSONObject mailTo = hostByEmail(b.optString("email"));
                if (mailTo == null) {
                    return fail("We do not know this e-mail address");
                }
                String tmpSession = token(16);
                String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
                tmpPasswords.put(tmpSession, new JSONObject().put("hostId", mailTo.getInt("entityId")).put("code", code));
                notifications.add("to " + mailTo.getString("email") + ": your code is " + code);
                return ok(new JSONObject().put("tmpSession", tmpSession)).message("We sent a code to your e-mail address");
            case "authentication/host/tmppasswordauth":
                JSONObject entry = tmpPasswords.get(b.optString("tmp_session"));
                if (entry == null || !entry.getString("code").equals(b.optString("tmp_pw"))) {
                    return fail("The code is not valid");
                }
                tmpPasswords.remove(b.optString("tmp_session"));
                String session = token(16);
                sessions.put(session, new JSONObject().put("type", "host").put("hostId", entry.getInt("hostId")));
                return ok(session);
            default:
                return Response.status(404, "Unknown path");
        }
    }

    private Response session(JSONObject owner) throws JSONException {
        String session = token(16);
        sessions.put(session, owner);
        return Response.json(new JSONObject().put("success", true).put("session_id", session));
    }

    /** A5: only an administrator's session may register a kiosk. */
    private Response registerDevice(Request r) throws JSONException {
        JSONObject owner = sessions.get(r.session);
        if (owner == null || !owner.getString("type").equals("admin")) {
            return Response.json(new JSONObject().put("success", true).put("data", new JSONObject())
                    .put("message", "Only an administrator can register a kiosk. Please log in again."));
        }
        JSONObject meta = r.body.optJSONObject("data");
        String deviceId = meta != null ? meta.optString("deviceId") : "";
        JSONObject device = new JSONObject().put("deviceId", deviceId).put("meta", meta)
                .put("applicationId", "kiosk-" + token(6)).put("applicationSecret", token(24));
        devices.put(deviceId, device);
        return Response.json(new JSONObject().put("success", true).put("message", "The kiosk is registered")
                .put("data", new JSONObject().put("applicationId", device.get("applicationId")).put("applicationSecret", device.get("applicationSecret"))));
    }

    private boolean validApiKey(String apiKey) {
        if (apiKey == null) {
            return false;
        }
        for (JSONObject device : devices.values()) {
            String token = device.optString("applicationId") + ":" + device.optString("applicationSecret");
            if (Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)).equals(apiKey.trim())) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ B, C: configuration

    private JSONObject initConfig() throws JSONException {
        String language = data.getJSONObject("frontDesk").getJSONObject("country").getString("languageCode");
        return new JSONObject()
                .put("prompts", prompts(language))
                .put("languages", data.getJSONArray("languages"))
                .put("countries", data.getJSONArray("countries"))
                .put("checkInWorkflow", data.getJSONArray("checkInWorkflow"))
                .put("frontDesk", data.getJSONObject("frontDesk"))
                .put("version", data.getJSONArray("version"));
    }

    private String configHash() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(initConfig().toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            hex.append(String.format("%02x", digest[i]));
        }
        return hex.toString();
    }

    private JSONArray prompts(String language) throws JSONException {
        JSONObject all = data.getJSONObject("prompts");
        return all.has(language == null ? "" : language.toUpperCase(Locale.ROOT)) ? all.getJSONArray(language.toUpperCase(Locale.ROOT)) : all.getJSONArray("EN");
    }

    private Response attachment(int id) throws Exception {
        for (JSONObject attachment : objects(data.getJSONArray("attachments"))) {
            if (attachment.getInt("id") == id) {
                return Response.file(file(attachment.getString("file")), attachment.getString("contentType"), attachment.getString("file"));
            }
        }
        return Response.status(404, "No such attachment");
    }

    private Response video(String name) throws Exception {
        String id = name.replace(".mp4", "");
        JSONObject videos = data.getJSONObject("videos");
        return videos.has(id) ? Response.file(file(videos.getString(id)), "video/mp4", name) : Response.status(404, "No such video");
    }

    private byte[] file(String name) throws IOException {
        return Files.readAllBytes(new File(dataFile.getParentFile(), "files/" + name).toPath());
    }

    // ------------------------------------------------------------------ D, E: lookups

    private JSONObject hostJson(JSONObject host) throws JSONException {
        return new JSONObject().put("entityId", host.getInt("entityId")).put("firstname", host.getString("firstname"))
                .put("lastname", host.getString("lastname")).put("picture", host.optString("picture"))
                .put("email", host.getString("email")).put("department", host.getString("department"))
                .put("companyName", host.getString("companyName")).put("frontDeskEntityId", host.getInt("frontDeskEntityId"))
                .put("roomDirection", host.getString("companyName"));
    }

    private Response hostAutocomplete(Request r) throws JSONException {
        String query = lower(r.query.get("query"));
        String first = r.query.containsKey("firstname") ? lower(r.query.get("firstname")) : null;
        String last = r.query.containsKey("lastname") ? lower(r.query.get("lastname")) : null;
        JSONArray found = new JSONArray();
        for (JSONObject host : hosts.values()) {
            String hostFirst = lower(host.getString("firstname")), hostLast = lower(host.getString("lastname"));
            boolean match = first != null ? hostLast.startsWith(query) && hostFirst.startsWith(first)
                    : last != null ? hostFirst.startsWith(query) && hostLast.startsWith(last)
                    : hostLast.startsWith(query) || hostFirst.startsWith(query);
            if (match) {
                found.put(hostJson(host));
            }
        }
        return list(found);
    }

    private Response visitorAutocomplete(Request r) throws JSONException {
        String query = lower(r.query.get("query"));
        JSONArray found = new JSONArray();
        for (JSONObject visitor : visitors.values()) {
            if (visitor.getString("state").equals("checked_out") || visitor.getString("state").equals("pre_registered")) {
                continue;
            }
            String name = lower(visitor.getString("firstname") + " " + visitor.getString("lastname"));
            if (name.contains(query)) {
                found.put(new JSONObject().put("visitorId", visitor.getInt("visitorId")).put("firstname", visitor.getString("firstname"))
                        .put("lastname", visitor.getString("lastname")).put("picture", visitor.optString("picture")));
            }
        }
        return list(found);
    }

    private Response list(JSONArray found) throws JSONException {
        return Response.json(new JSONObject().put("success", true).put("total_count", found.length()).put("data", found));
    }

    private Response hostBySession(String session) throws JSONException {
        JSONObject owner = sessions.get(session);
        if (owner == null || !owner.has("hostId")) {
            return fail("Your session has expired, please log in again");
        }
        JSONObject host = hosts.get(owner.getInt("hostId"));
        return ok(new JSONObject().put("entityId", host.getInt("entityId")).put("poNumber", host.getString("poNumber"))
                .put("adUser", host.getString("adUser")).put("email", host.getString("email"))
                .put("firstname", host.getString("firstname")).put("lastname", host.getString("lastname"))
                .put("accessCardIdTmp", host.optString("accessCardIdTmp")));
    }

    /** D3: a host's own or temporary card; an unknown card is no error, it gives no host. */
    private Response hostByCard(String card) throws JSONException {
        JSONObject host = hostWithCard(card);
        return host == null ? ok(JSONObject.NULL)
                : ok(new JSONObject().put("entityId", host.getInt("entityId")).put("firstname", host.getString("firstname")).put("lastname", host.getString("lastname")));
    }

    private Response visitorByLicense(JSONObject b) throws JSONException {
        for (JSONObject visitor : visitors.values()) {
            if (visitor.optString("licenseNumber").equals(b.optString("licenseNumber")) && !b.optString("licenseNumber").isEmpty()) {
                return ok(visitorJson(visitor));
            }
        }
        return ok(new JSONObject().put("visitorId", JSONObject.NULL).put("firstname", b.optString("firstName"))
                .put("lastname", b.optString("lastName")).put("picture", "").put("visitorType", ""));
    }

    private JSONObject visitorJson(JSONObject visitor) throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : new String[] {"visitorId", "firstname", "lastname", "picture", "visitorType", "companyName", "email", "mobile", "phone", "licensePlate", "idNumber"}) {
            json.put(key, visitor.opt(key) == null ? "" : visitor.get(key));
        }
        return json;
    }

    /** E3: a pre-registered visit by its 6-character quick code or its 64-character QR code. */
    private Response quickCode(String code) throws JSONException {
        for (JSONObject visit : visits.values()) {
            if ((code.equalsIgnoreCase(visit.optString("quickCode")) || code.equals(visit.optString("qrCode")))
                    && visit.getString("state").equals("pre_registered")) {
                JSONArray visitHosts = new JSONArray();
                for (int hostId : ints(visit.getJSONArray("hosts"))) {
                    JSONObject host = hosts.get(hostId);
                    visitHosts.put(new JSONObject().put("entityId", hostId).put("firstname", host.getString("firstname"))
                            .put("lastname", host.getString("lastname")).put("picture", host.optString("picture")));
                }
                JSONObject visitJson = new JSONObject().put("visitId", visit.getInt("visitId")).put("validFrom", visit.getLong("validFrom"))
                        .put("validTo", visit.getLong("validTo")).put("hosts", visitHosts);
                JSONObject visitor = visitors.get(visit.getJSONArray("visitors").getInt(0));
                return ok(new JSONObject().put("visits", new JSONArray().put(visitJson)).put("visitor", visitorJson(visitor)));
            }
        }
        return fail("We cannot find a visit for this code");
    }

    // ------------------------------------------------------------------ F: visits

    /** F1: a walk-in visitor checks in; the visitor is known by its id or made from the data sent. */
    private Response checkIn(JSONObject b) throws JSONException {
        JSONObject sent = b.getJSONArray("visitors").getJSONObject(0);
        int visitorId = sent.optInt("visitorId", -1);
        JSONObject visitor = visitors.get(visitorId);
        if (visitor == null) {
            visitorId = nextId++;
            visitor = new JSONObject().put("visitorId", visitorId).put("picture", "");
            visitors.put(visitorId, visitor);
        }
        visitor.put("firstname", sent.optString("visitor_first_name")).put("lastname", sent.optString("visitor_last_name"))
                .put("companyName", sent.optString("visitor_company_name")).put("email", sent.optString("visitor_email"))
                .put("mobile", sent.optString("visitor_mobile")).put("visitorType", sent.optString("visitor_visitor_type"))
                .put("state", "checked_in").put("submitted", sent);
        JSONArray visitHosts = new JSONArray();
        for (JSONObject host : objects(b.optJSONArray("hosts"))) {
            if (host.optInt("entityId", -1) > 0) {
                visitHosts.put(host.getInt("entityId"));
            }
        }
        int visitId = nextId++;
        long now = System.currentTimeMillis();
        JSONObject visit = new JSONObject().put("visitId", visitId).put("hosts", visitHosts).put("visitors", new JSONArray().put(visitorId))
                .put("state", "checked_in").put("validFrom", now).put("validTo", now + 8 * 3600000L)
                .put("visitLocationEntityId", b.opt("visitLocationEntityId")).put("selectedLanguage", b.optString("selectedLanguage")).put("request", b);
        visits.put(visitId, visit);
        return ok(new JSONObject().put("visitId", visitId).put("visitors", new JSONArray().put(visitorId)));
    }

    /** F2: the pre-registered visitor of a quick code checks in. */
    private Response preCheckIn(int visitId, int visitorId, JSONObject b) throws JSONException {
        JSONObject visit = visits.get(visitId);
        if (visit == null || !visitors.containsKey(visitorId)) {
            return fail("We cannot find this visit");
        }
        visit.put("state", "checked_in").put("request", b);
        visitors.get(visitorId).put("state", "checked_in");
        return ok(new JSONObject().put("visitId", visitId));
    }

    /** F3: the host is notified; a host who is not there can confirm remotely. */
    private Response arrived(int visitId, JSONObject b) throws JSONException {
        JSONObject visit = visits.get(visitId);
        if (visit == null) {
            return fail("We cannot find this visit");
        }
        boolean hostPresent = b.optBoolean("host_present");
        visit.put("state", "arrived").put("hostPresent", hostPresent);
        JSONObject answer = new JSONObject().put("webhook_response", "").put("remote_confirmation", false);
        for (int hostId : ints(visit.getJSONArray("hosts"))) {
            notifications.add("to " + hosts.get(hostId).getString("email") + ": your visitor of visit " + visitId + " has arrived");
        }
        if (!hostPresent && visit.getJSONArray("hosts").length() > 0) {
            int id = nextId++;
            remoteConfirmations.put(id, new JSONObject().put("entityId", id).put("status", "pending").put("visitId", visitId));
            answer.put("remote_confirmation", true).put("remote_confirmation_id", id);
        }
        return ok(answer);
    }

    /** F5: the host's visitors who arrived and wait for the host's confirmation. */
    private Response visitorsToConfirm(int hostId) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject visit : visits.values()) {
            if (!ints(visit.getJSONArray("hosts")).contains(hostId) || !(visit.getString("state").equals("arrived") || visit.getString("state").equals("checked_in"))) {
                continue;
            }
            for (int visitorId : ints(visit.getJSONArray("visitors"))) {
                JSONObject visitor = visitors.get(visitorId);
                list.put(new JSONObject().put("visitorId", visitorId).put("firstname", visitor.getString("firstname"))
                        .put("lastname", visitor.getString("lastname")).put("picture", visitor.optString("picture")).put("visitId", visit.getInt("visitId")));
            }
        }
        return ok(list);
    }

    private Response confirmByHost(int hostId, JSONObject b) throws JSONException {
        JSONObject visit = visits.get(b.optInt("visitId"));
        if (visit == null || !ints(visit.getJSONArray("hosts")).contains(hostId)) {
            return fail("This visit is not yours to confirm");
        }
        visit.put("state", "confirmed").put("confirmedBy", hostId).put("signature", b.optString("signature"))
                .put("confirmedValidFrom", b.optString("validFrom")).put("confirmedValidTo", b.optString("validTo"));
        return ok(new JSONObject());
    }

    /** F7: the visitor's badge, a one-page PDF with the visitor, the company and the host. */
    private Response badge(int visitId, int visitorId) throws JSONException {
        JSONObject visit = visits.get(visitId);
        JSONObject visitor = visitors.get(visitorId);
        if (visit == null || visitor == null) {
            return fail("We cannot find this visit");
        }
        String host = "";
        for (int hostId : ints(visit.getJSONArray("hosts"))) {
            host = hosts.get(hostId).getString("firstname") + " " + hosts.get(hostId).getString("lastname");
        }
        byte[] pdf = Pdf.page("VISITOR", visitor.getString("firstname") + " " + visitor.getString("lastname"),
                visitor.optString("companyName"), "Host: " + host, data.getJSONObject("frontDesk").getString("name"));
        return Response.file(pdf, "application/pdf", "badge_" + visitId + "_" + visitorId + ".pdf");
    }

    private Response checkOut(int visitorId) throws JSONException {
        JSONObject visitor = visitors.get(visitorId);
        if (visitor == null) {
            return fail("We cannot find this visitor");
        }
        visitor.put("state", "checked_out");
        for (JSONObject visit : visits.values()) {
            if (ints(visit.getJSONArray("visitors")).contains(visitorId)) {
                visit.put("state", "checked_out");
            }
        }
        return ok(new JSONObject());
    }

    // ------------------------------------------------------------------ G: photo station

    private Response photoStationHost(JSONObject sent) throws JSONException {
        JSONObject host = hostByEmail(sent.optString("host_email"));
        if (host == null) {
            int id = nextId++;
            host = new JSONObject().put("entityId", id).put("firstname", sent.optString("host_first_name"))
                    .put("lastname", sent.optString("host_last_name")).put("email", sent.optString("host_email"))
                    .put("department", sent.optString("host_department")).put("companyName", "").put("picture", "")
                    .put("password", token(8)).put("poNumber", "").put("adUser", "").put("accessCards", new JSONArray())
                    .put("accessCardIdTmp", "").put("frontDeskEntityId", data.getJSONObject("frontDesk").getInt("entityId"));
            hosts.put(id, host);
        }
        return ok(new JSONObject().put("entityId", host.getInt("entityId")));
    }

    private Response photoStationPicture(int hostId, JSONObject b) throws JSONException {
        JSONObject host = hosts.get(hostId);
        if (host == null) {
            return fail("We cannot find this host");
        }
        host.put("picture", b.optString("picture"));
        return ok(new JSONObject());
    }

    // ------------------------------------------------------------------ H: access cards

    /** The answer to a card change; with an access system, a job the system has to end. */
    private JSONObject cardAnswer(int entityId) throws JSONException {
        JSONObject answer = new JSONObject().put("access_system", data.optBoolean("accessSystem")).put("entity_id", entityId);
        if (data.optBoolean("accessSystem")) {
            String key = "job" + nextId++;
            accessJobs.put(key, new JSONObject().put("processingStatus", "processing").put("processingData", JSONObject.NULL));
            answer.put("entity_id", key);
        }
        return answer;
    }

    private Response assignVisitorCard(JSONObject b) throws JSONException {
        JSONObject visit = visits.get(b.optInt("visit_id"));
        String card = b.optString("access_card");
        if (visit == null || card.isEmpty()) {
            return fail("We cannot assign this card");
        }
        visit.put("accessCard", card);
        return ok(cardAnswer(visit.getInt("visitId")));
    }

    private Response unassignCard(String card) throws JSONException {
        for (JSONObject visit : visits.values()) {
            if (card.equals(visit.optString("accessCard"))) {
                visit.remove("accessCard");
                return ok(cardAnswer(visit.getInt("visitId")));
            }
        }
        return fail("This card is not assigned");
    }

    /** H3: the visitor returns the card; the visit is checked out. */
    private Response checkOutByCard(String card) throws JSONException {
        for (JSONObject visit : visits.values()) {
            if (card.equals(visit.optString("accessCard")) && !visit.getString("state").equals("checked_out")) {
                visit.remove("accessCard");
                visit.put("state", "checked_out").put("returnedCard", card);
                for (int visitorId : ints(visit.getJSONArray("visitors"))) {
                    visitors.get(visitorId).put("state", "checked_out");
                }
                return ok(cardAnswer(visit.getInt("visitId")).put("visit_id", visit.getInt("visitId")));
            }
        }
        return fail("We do not know this card");
    }

    /** H4-H6: a host's permanent card replaced, or a temporary card given and taken back. */
    private Response hostCard(int hostId, String action, String card) throws JSONException {
        JSONObject host = hosts.get(hostId);
        if (host == null) {
            return fail("We cannot find this host");
        }
        switch (action) {
            case "host_card_replacement":
                host.put("accessCards", new JSONArray().put(card));
                break;
            case "host_tmp_card_replacement_assign":
                host.put("accessCardIdTmp", card);
                break;
            case "host_tmp_card_replacement_unassign":
                if (!card.equals(host.optString("accessCardIdTmp"))) {
                    return fail("This is not your temporary card");
                }
                host.put("accessCardIdTmp", "");
                break;
            default:
                return Response.status(404, "Unknown card action");
        }
        return ok(cardAnswer(hostId).put("host_entity_id", hostId));
    }

    // ------------------------------------------------------------------ I: alerts

    private Response alert(String deviceId, JSONObject b) throws JSONException {
        alerts.add(new JSONObject().put("deviceId", deviceId).put("title", b.optString("title")).put("message", b.optString("message")));
        return ok(new JSONObject());
    }

    // ------------------------------------------------------------------ helpers

    private JSONObject hostByEmail(String email) throws JSONException {
        for (JSONObject host : hosts.values()) {
            if (host.getString("email").equalsIgnoreCase(email)) {
                return host;
            }
        }
        return null;
    }

    private JSONObject hostWithCard(String card) throws JSONException {
        for (JSONObject host : hosts.values()) {
            if ((host.getJSONArray("accessCards").toString().contains("\"" + card + "\"") || card.equals(host.optString("accessCardIdTmp")))) {
                return host;
            }
        }
        return null;
    }

    private static String lower(String text) {
        return text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
    }

    private String token(int bytes) {
        byte[] raw = new byte[bytes];
        random.nextBytes(raw);
        StringBuilder hex = new StringBuilder();
        for (byte b : raw) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static List<Integer> ints(JSONArray array) throws JSONException {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getInt(i));
        }
        return list;
    }

    private static Ok ok(Object data) throws JSONException {
        return new Ok(data);
    }

    private static Response fail(String message) throws JSONException {
        return Response.json(new JSONObject().put("success", false).put("message", message));
    }

    /** A successful answer: {"success":true,"message":..., "data":...}. */
    private static class Ok extends Response {
        private final JSONObject json;

        Ok(Object data) throws JSONException {
            json = new JSONObject().put("success", true).put("message", "").put("data", data == null ? JSONObject.NULL : data);
            body = json.toString().getBytes(StandardCharsets.UTF_8);
        }

        Ok message(String message) throws JSONException {
            json.put("message", message);
            body = json.toString().getBytes(StandardCharsets.UTF_8);
            return this;
        }
    }

    /** A one-page PDF with one line of text per argument. */
    static class Pdf {
        static byte[] page(String... lines) {
            StringBuilder text = new StringBuilder("BT /F1 18 Tf 20 120 Td 22 TL");
            for (String line : lines) {
                text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*");
            }
            text.append(" ET");
            String[] objects = {
                    "<< /Type /Catalog /Pages 2 0 R >>",
                    "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                    "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 252 144] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                    "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                    "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold >>"};
            StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
            List<Integer> offsets = new ArrayList<>();
            for (int i = 0; i < objects.length; i++) {
                offsets.add(pdf.length());
                pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
            }
            int xref = pdf.length();
            pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
            for (int offset : offsets) {
                pdf.append(String.format("%010d 00000 n \n", offset));
            }
            pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
            return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
        }
    }
}
