// Stands in for every server the app talks to, in one place: the SDK's own server (SdkServer, with its file hosts in
// FileHost), WeChat's web API (WeChatApi), the tracking server (TrackingServer) and the push socket (PushSocket).
// One okhttp MockWebServer acts as an HTTPS tunnel proxy with a certificate for all of the app's host names; the
// JVM's default ProxySelector and trust store point the app's own clients at it, so the app's URLs stay as written
// and nothing dials a fixed address. Call start() before the app builds its first client.
package com.melrolor.stubs;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class StandInServer {
    /**
     * Unlike the real servers' certificates, this one names only these hosts. A host not listed
     * here, or one two labels under a wildcard (a.b.gamesdk.example), fails the TLS handshake.
     */
    private static final String[] HOSTS = {"*.gamesdk.example", "app.sdk-host.example", "api.example",
            "api.weixin.qq.com", "*.qlogo.cn", "tracking.example", "socket.example", "login.sdk.example",
            "www.studio.example"};
    private static final char[] PASSWORD = "stand-in".toCharArray();
    /** Where the certificate's key is kept, so a second class loader (another Robolectric sandbox) reuses it. */
    private static final String KEY_STORE_PROPERTY = "com.melrolor.stubs.keyStore";
    private static StandInServer instance;
    /** Held so the quieter level stays: MockWebServer logs every request at INFO. */
    private static final Logger LOG = Logger.getLogger(MockWebServer.class.getName());

    private final File projectDir = new File(System.getProperty("basedir", System.getProperty("user.dir")));
    private final MockWebServer server = new MockWebServer();
    private final FileHost files = new FileHost();
    private final PushSocket socket = new PushSocket();
    private final TrackingServer tracking = new TrackingServer();
    private final SdkServer sdk;
    private final WeChatApi weChat;
    private final Map<String, List<Map<String, String>>> requests = new LinkedHashMap<>();
    private ProxySelector proxySelector;
    /** For HttpsURLConnection (the tracking SDK), whose default is fixed at its first use in the JVM. */
    private SSLSocketFactory clientSockets;

    private StandInServer() throws IOException, JSONException {
        Properties config = new Properties();
        try (InputStream in = new FileInputStream(new File(projectDir, "src/main/assets/gz_config.properties"))) {
            config.load(in);
        }
        sdk = new SdkServer(config.getProperty("game_id"), config.getProperty("channel_id"),
                config.getProperty("game_scret"), socket, files);
        weChat = new WeChatApi(sdk.initData.getJSONObject("app_setting"));
    }

    /**
     * Starts the stand-in once (later calls return the same one), and points this JVM's default proxy and trust
     * store at it.
     */
    public static synchronized StandInServer start() {
        try {
            if (instance == null) {
                LOG.setLevel(Level.WARNING);
                StandInServer s = new StandInServer();
                s.listen();
                instance = s;
            }
            // Set again on each call, in case something else in this JVM pointed them elsewhere meanwhile.
            ProxySelector.setDefault(instance.proxySelector);
            File trustFile = new File(new File(System.getProperty(KEY_STORE_PROPERTY)).getParent(), "trust.p12");
            System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            HttpsURLConnection.setDefaultSSLSocketFactory(instance.clientSockets);
            return instance;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    private void listen() throws Exception {
        HeldCertificate certificate = certificate();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return route(request);
            }

            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        server.start();
        clientSockets = new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build()
                .sslSocketFactory();
        final Proxy proxy = server.toProxyAddress();
        proxySelector = new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
                // Every http, https, ws and wss URI goes through the tunnel, with no host
                // bypassing it; other schemes connect directly.
                boolean web = scheme.equals("http") || scheme.equals("https") || scheme.equals("ws") || scheme.equals("wss");
                return Collections.singletonList(web ? proxy : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        };
    }

    /** One certificate for all host names; start() trusts it through the javax.net.ssl.trustStore* properties. */
    private static HeldCertificate certificate() throws Exception {
        String kept = System.getProperty(KEY_STORE_PROPERTY);
        if (kept != null && new File(kept).exists()) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(kept)) {
                keys.load(in, PASSWORD);
            }
            X509Certificate cert = (X509Certificate) keys.getCertificate("stand-in");
            return new HeldCertificate(new KeyPair(cert.getPublicKey(), (PrivateKey) keys.getKey("stand-in", PASSWORD)), cert);
        }
        // HeldCertificate is self-signed and by default valid for one day from when it is made,
        // unlike the real servers' certificates. A JVM that runs past that day keeps reusing the
        // expired key store kept above.
        HeldCertificate.Builder builder = new HeldCertificate.Builder().commonName("stand-in");
        for (String host : HOSTS) builder.addSubjectAlternativeName(host);
        HeldCertificate held = builder.build();
        File dir = Files.createTempDirectory("stand-in").toFile();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, PASSWORD);
        trust.setCertificateEntry("stand-in", held.certificate());
        File trustFile = new File(dir, "trust.p12");
        store(trust, trustFile);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, PASSWORD);
        keys.setKeyEntry("stand-in", held.keyPair().getPrivate(), PASSWORD, new Certificate[]{held.certificate()});
        File keyFile = new File(dir, "key.p12");
        store(keys, keyFile);
        System.setProperty(KEY_STORE_PROPERTY, keyFile.getPath());
        return held;
    }

    private static void store(KeyStore store, File file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, PASSWORD);
        }
    }

    private MockResponse route(RecordedRequest raw) {
        if ("CONNECT".equals(raw.getMethod())) {
            return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END).clearHeaders();
        }
        String host = raw.getHeader("Host") == null ? "" : raw.getHeader("Host").replaceAll(":\\d+$", "").toLowerCase();
        boolean plainHttp = raw.getPath().startsWith("http://");
        try {
            Req req = new Req(raw, host, host.equals("tracking.example"));
            String name = host.endsWith(".gamesdk.example")
                    ? "/" + host.substring(0, host.indexOf('.')) + req.path : host + req.path;
            synchronized (this) {
                List<Map<String, String>> list = requests.get(name);
                if (list == null) requests.put(name, list = new ArrayList<>());
                list.add(Collections.unmodifiableMap(new LinkedHashMap<>(req.params)));
            }
            MockResponse response;
            if (host.equals("socket.example")) {
                return socket.upgrade();
            } else if (host.equals("api.weixin.qq.com")) {
                response = weChat.handle(req);
            } else if (host.equals("tracking.example")) {
                response = tracking.handle(req);
            } else if (host.startsWith("dl.") || host.startsWith("img.") || host.endsWith(".qlogo.cn")) {
                response = files.handle(req);
            } else if (host.equals("www.studio.example")) {
                response = Req.html(200, req.path.contains("yinsi") ? "隐私政策" : "用户协议", "<p>请仔细阅读本协议。</p>");
            } else {
                response = sdk.handle(name, req);
            }
            // The tunnel proxy takes only tunnels; a plain http:// request is answered once and its connection closed.
            return plainHttp ? response.setSocketPolicy(SocketPolicy.DISCONNECT_AT_END) : response;
        } catch (Exception e) {
            e.printStackTrace();
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }

    // ---- for tests ----

    /** The game id and channel of the app's gz_config.properties. */
    public String gameId() {
        return sdk.gameId;
    }

    public String channelId() {
        return sdk.channelId;
    }

    /**
     * The fields of each request received at a route, oldest first. Routes of the SDK's hosts are written as the app
     * writes them ("/login/AccountLogin/login", "/kefu/index.php/Sdk/Client/sdkconnect"); others as host + path
     * ("api.weixin.qq.com/sns/userinfo", "app.sdk-host.example/AppCatch/add").
     */
    public synchronized List<Map<String, String>> requests(String route) {
        List<Map<String, String>> list = requests.get(route);
        return list == null ? Collections.<Map<String, String>>emptyList() : new ArrayList<>(list);
    }

    /** The last SMS code the server sent to a phone, or null. */
    public String smsCode(String phone) {
        synchronized (sdk) {
            return sdk.smsCodes.get(phone);
        }
    }

    /** Requests the tracking server received: their decoded fields plus "method" and "path". */
    public List<Map<String, String>> trackingEvents() {
        synchronized (tracking) {
            return new ArrayList<>(tracking.events);
        }
    }

    /** Uploaded logcat dumps (type "1") and crash logs (type "2"): user_id, type, content, ... */
    public List<Map<String, String>> uploadedLogs() {
        synchronized (sdk) {
            return new ArrayList<>(sdk.uploadedLogs);
        }
    }

    /** Sends a text frame, e.g. {"msgtype":"kefu","number":2}, to every open push socket; returns how many got it. */
    public int pushSocket(String json) {
        return socket.sendAll(json);
    }

    /** Marks an order paid (it is known from now on even if the cashier page was never loaded). */
    public boolean setOrderPaid(String orderId) {
        return sdk.setOrderPaid(orderId);
    }

    /** An account that can log in with a password; phone is its bound phone (may be null). Returns its user id. */
    public int addAccount(String userName, String password, String phone) {
        return sdk.addAccount(userName, password, phone);
    }

    /** A message for every user's message list (and a "message" push with the new unread count). Returns its id. */
    public int addMessage(String title, String desc, String htmlContent) throws JSONException {
        return sdk.addMessage(title, desc, htmlContent);
    }

    /** A pop-up notice shown once to each user after login; a web URL makes it open as a page. Returns its id. */
    public int addNotice(String title, String message, String webUrl) throws JSONException {
        return sdk.addNotice(title, message, webUrl);
    }

    /** Offers a newer version of the app (an APK of the app's package is served at its download_url). */
    public void offerUpdate(int versionCode, String versionName, boolean force, String content) throws IOException, JSONException {
        String manifest = new String(Files.readAllBytes(new File(projectDir, "src/main/AndroidManifest.xml").toPath()),
                Charset.forName("UTF-8"));
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
        sdk.offerUpdate(m.find() ? m.group(1) : "", versionCode, versionName, force, content);
    }

    /**
     * The range answers of a download URL drop the connection: DISCONNECT_DURING_RESPONSE_BODY halfway through the
     * bytes, DISCONNECT_AFTER_REQUEST before answering; null answers them again.
     */
    public void dropRanges(String url, SocketPolicy policy) {
        String file = url.replaceFirst("^https://", "");
        if (policy == null) files.dropped.remove(file); else files.dropped.put(file, policy);
    }

    /** After login the server asks for real-name verification (and, if forced, does not let the user skip it). */
    public void askRealName(boolean ask, boolean force) {
        synchronized (sdk) {
            sdk.askRealName = ask;
            sdk.forceRealName = force;
        }
    }

    /**
     * The init data the server answers (live: app_setting.qq_appid / wx_appid / wx_appsecret,
     * all_setting.k_gzyx_game_updata_log_user_id). "-1" turns a login off, "-2" makes it a web/QR login.
     */
    public JSONObject initData() {
        return sdk.initData;
    }
}
