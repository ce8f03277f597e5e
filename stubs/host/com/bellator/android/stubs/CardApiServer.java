// Stand-in for the travel-expense web service's card API at tm.service.example.
// Used by the tests and the start command: an HTTPS server on 127.0.0.1:443 that
// answers the IC card register and read calls with the service's XML shapes.
// The JVM maps the service's host names to 127.0.0.1 through stubs/hosts
// (-Djdk.net.hosts.file), so the app's https://tm.service.example/... URLs reach it.
package com.bellator.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CardApiServer {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 443;

    public static final String REGISTER_PATH = "/user/spapi/ic_card/register";
    public static final String READ_PATH = "/user/spapi/ic_card/read";

    public static final String KEYSTORE_PROPERTY = "tmstub.keystore";
    public static final String KEYSTORE_PASSWORD_PROPERTY = "tmstub.keystore.password";

    /** Success. */
    public static final String STATUS_OK = "R0000";
    /** A required field is missing (or empty). */
    public static final String STATUS_MISSING_FIELD = "E0001";
    /** Read of a card that is not registered for the session. */
    public static final String STATUS_NOT_REGISTERED = "E0002";
    /** Body is not a JSON object, or a field has a malformed value. */
    public static final String STATUS_BAD_REQUEST = "E0003";

    public static final String CARD_FACE_IC = "ICカード";
    public static final String CARD_FACE_MOBILE_SUICA = "モバイルSuica";

    private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    private static final String CONTENT_TYPE = "text/xml; charset=UTF-8";
    private static final int BLOCK_HEX_LENGTH = 32;
    private static final int THREADS = 4;

    private static CardApiServer instance;

    /** session (readKey) -> place (ticketValue) -> idm */
    private final Map<String, Map<String, String>> registrations = new HashMap<>();
    /** idm -> history blocks (hex) seen so far, in order of arrival */
    private final Map<String, Set<String>> histories = new HashMap<>();

    private CardApiServer() {
    }

    /** Starts the server once per JVM; later calls return the running instance. */
    public static synchronized CardApiServer start() {
        if (instance != null) {
            return instance;
        }
        SSLContext sslContext = serverSslContext();
        AtomicInteger threadNumber = new AtomicInteger();
        ExecutorService executor = Executors.newFixedThreadPool(THREADS, runnable -> {
            Thread thread = new Thread(runnable, "card-api-stub-" + threadNumber.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress(HOST, PORT), 0);
        } catch (IOException e) {
            executor.shutdownNow();
            throw new IllegalStateException("cannot bind card API stub to " + HOST + ":" + PORT, e);
        }
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.setExecutor(executor);
        CardApiServer created = new CardApiServer();
        server.createContext("/", created::handle);
        startAsDaemon(server);
        instance = created;
        return created;
    }

    /**
     * The JDK server's dispatcher thread takes the daemon flag of the thread that starts it
     * and would otherwise keep the JVM alive; start it from a daemon thread.
     */
    private static void startAsDaemon(HttpsServer server) {
        Thread starter = new Thread(server::start, "card-api-stub-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while starting card API stub", e);
        }
    }

    /** Clears registrations and histories (between tests). */
    public synchronized void reset() {
        registrations.clear();
        histories.clear();
    }

    /** The idm registered for that session at that place, or null. */
    public synchronized String registeredIdm(String session, String place) {
        Map<String, String> places = registrations.get(session);
        return places == null ? null : places.get(place);
    }

    /** Number of distinct history entries kept for that card. */
    public synchronized int historyCount(String idm) {
        if (idm == null) {
            return 0;
        }
        Set<String> history = histories.get(idm.toUpperCase(Locale.ROOT));
        return history == null ? 0 : history.size();
    }

    // ---------------------------------------------------------------- TLS

    private static SSLContext serverSslContext() {
        String path = System.getProperty(KEYSTORE_PROPERTY);
        String password = System.getProperty(KEYSTORE_PASSWORD_PROPERTY);
        if (path == null || path.isEmpty() || password == null) {
            throw new IllegalStateException("system properties " + KEYSTORE_PROPERTY + " and "
                    + KEYSTORE_PASSWORD_PROPERTY + " must name the stub's PKCS12 keystore");
        }
        char[] secret = password.toCharArray();
        Path file = Paths.get(path);
        try (InputStream in = Files.newInputStream(file)) {
            // JDK providers named explicitly: the test JVM may have Conscrypt first in line.
            KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
            keyStore.load(in, secret);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keyStore, secret);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("cannot set up TLS from keystore " + file, e);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean post = "POST".equalsIgnoreCase(exchange.getRequestMethod());
            if (post && REGISTER_PATH.equals(path)) {
                respond(exchange, register(parse(exchange)));
            } else if (post && READ_PATH.equals(path)) {
                respond(exchange, read(parse(exchange)));
            } else {
                drain(exchange);
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static void drain(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            in.readAllBytes();
        }
    }

    /** The request body as a JSON object, or null when it is not one. */
    private static JSONObject parse(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        try {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // org.json's JSONException is checked in Android's copy and unchecked in the plain jar.
            return null;
        }
    }

    private static void respond(HttpExchange exchange, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", CONTENT_TYPE);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------- API

    private String register(JSONObject json) {
        if (json == null) {
            return registerXml(STATUS_BAD_REQUEST, "リクエストの形式が正しくありません。");
        }
        String session = text(json, "readKey");
        String place = text(json, "ticketValue");
        String idm = text(json, "idm");
        if (isEmpty(session) || isEmpty(place) || isEmpty(idm)) {
            return registerXml(STATUS_MISSING_FIELD, "必要な項目がありません。");
        }
        synchronized (this) {
            registrations.computeIfAbsent(session, key -> new HashMap<>())
                    .put(place, idm.toUpperCase(Locale.ROOT));
        }
        return registerXml(STATUS_OK, "ICカードを登録しました。");
    }

    private String read(JSONObject json) {
        if (json == null) {
            return readErrorXml(STATUS_BAD_REQUEST, "リクエストの形式が正しくありません。");
        }
        String session = text(json, "readKey");
        String modeFlag = text(json, "modeFlag");
        String idm = text(json, "idm");
        Object rawBlocks = json.opt("blocks090f");
        if (isEmpty(session) || isEmpty(modeFlag) || isEmpty(idm)
                || !(rawBlocks instanceof JSONArray) || ((JSONArray) rawBlocks).length() == 0) {
            return readErrorXml(STATUS_MISSING_FIELD, "必要な項目がありません。");
        }
        String cardFace;
        if ("0".equals(modeFlag)) {
            cardFace = CARD_FACE_IC;
        } else if ("1".equals(modeFlag)) {
            cardFace = CARD_FACE_MOBILE_SUICA;
        } else {
            return readErrorXml(STATUS_BAD_REQUEST, "読取モードが正しくありません。");
        }
        JSONArray array = (JSONArray) rawBlocks;
        List<String> blocks = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            Object item = array.opt(i);
            String hex = item instanceof String ? ((String) item).toUpperCase(Locale.ROOT) : null;
            if (!isBlockHex(hex)) {
                return readErrorXml(STATUS_BAD_REQUEST, "履歴データが正しくありません。");
            }
            blocks.add(hex);
        }
        String card = idm.toUpperCase(Locale.ROOT);
        int uploaded = 0;
        int duplicate = 0;
        synchronized (this) {
            Map<String, String> places = registrations.get(session);
            if (places == null || !places.containsValue(card)) {
                return readErrorXml(STATUS_NOT_REGISTERED, "ICカードが登録されていません。");
            }
            Set<String> history = histories.computeIfAbsent(card, key -> new LinkedHashSet<>());
            for (String block : blocks) {
                // A block the card has not written yet (all zeros) is no history entry.
                if (block.matches("0+")) {
                    continue;
                }
                if (history.add(block)) {
                    uploaded++;
                } else {
                    duplicate++;
                }
            }
        }
        String newest = blocks.get(0);
        int balance = (Integer.parseInt(newest.substring(22, 24), 16) << 8)
                | Integer.parseInt(newest.substring(20, 22), 16);
        return readXml(STATUS_OK, "ICカードの履歴を読み取りました。", String.valueOf(uploaded),
                String.valueOf(duplicate), cardFace, String.valueOf(balance));
    }

    /** A string field, or null when it is absent or JSON null. Numbers are taken as their text. */
    private static String text(JSONObject json, String key) {
        Object value = json.opt(key);
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        return value instanceof String ? (String) value : String.valueOf(value);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static boolean isBlockHex(String value) {
        return value != null && value.matches("[0-9A-F]{" + BLOCK_HEX_LENGTH + "}");
    }

    // ---------------------------------------------------------------- XML

    private static String registerXml(String status, String message) {
        return XML_HEAD + "<response>"
                + element("status", status)
                + element("message", message)
                + "</response>";
    }

    private static String readErrorXml(String status, String message) {
        return readXml(status, message, "", "", "", "");
    }

    private static String readXml(String status, String message, String countUpload,
            String countDuplicate, String cardFace, String balance) {
        return XML_HEAD + "<response>"
                + element("status", status)
                + element("message", message)
                + element("countUpload", countUpload)
                + element("countDuplicate", countDuplicate)
                + element("cardFace", cardFace)
                + element("balance", balance)
                + "</response>";
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + escape(text) + "</" + name + ">";
    }

    private static String escape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
