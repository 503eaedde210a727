/*
 * Stand-in for the operator's network and the app maker's servers, which a device reaches over
 * the internet and this machine has not: one small program on the loopback address that plays the
 * auto-configuration server (at the root, /), the SIP registrar and proxy with the presence server and the conference focus (TCP),
 * the XCAP server (/xcap), the HTTP content server for file transfer (/ft), the sticker catalog
 * server (/stickers, from its data folder), the jibe API (/api over HTTP, heartbeats over TCP,
 * STUN binding answers over UDP) and the SMS centre's outbox for one-time codes (/sms). It keeps
 * real state: registrations, routes, presence subscriptions, documents and files.
 *
 * Started by itself:  java -cp target/classes host.network.NetworkServer stubs/network/network.properties
 * or in a JVM of the app's: NetworkServer.start(NetworkServer.Settings.load(file)) ... stop().
 * Its settings file (network.properties) says where it listens and what it tells the app.
 */
package host.network;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NetworkServer {

    /**
     * The server's settings, read from a properties file. Relative folders are taken from the
     * file's own folder.
     */
    public static final class Settings {
        String host = "127.0.0.1";
        String domain = "127.0.0.1";
        int sipPort = 5060;
        int httpPort = 8080;
        int pingPort = 8007;
        int stunPort = 5671;
        int maxExpires = 3600;
        /** User part of the conference factory URI of group chats */
        String conferenceFactory = "conference-factory";
        File dataDir = new File("data");
        int configVersion = 1;
        int configValidity = 86400;
        boolean otp = false;
        boolean log = false;
        /** Operator parameters of the configuration document by characteristic path */
        final Map<String, String> config = new TreeMap<String, String>();

        public static Settings load(File file) throws IOException {
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                p.load(in);
            }
            return from(p, file.getAbsoluteFile().getParentFile());
        }

        public static Settings from(Properties p, File baseDir) {
            Settings s = new Settings();
            s.host = p.getProperty("host", s.host);
            s.domain = p.getProperty("domain", s.host);
            s.sipPort = Integer.parseInt(p.getProperty("sip.port", "5060"));
            s.httpPort = Integer.parseInt(p.getProperty("http.port", "8080"));
            s.pingPort = Integer.parseInt(p.getProperty("ping.tcp.port", "8007"));
            s.stunPort = Integer.parseInt(p.getProperty("stun.port", "5671"));
            s.maxExpires = Integer.parseInt(p.getProperty("max.expires", "3600"));
            s.conferenceFactory = p.getProperty("conference.factory", s.conferenceFactory);
            File data = new File(p.getProperty("data.dir", "data"));
            s.dataDir = data.isAbsolute() || baseDir == null ? data : new File(baseDir, data.getPath());
            s.configVersion = Integer.parseInt(p.getProperty("acs.version", "1"));
            s.configValidity = Integer.parseInt(p.getProperty("acs.validity", "86400"));
            s.otp = Boolean.parseBoolean(p.getProperty("acs.otp", "false"));
            s.log = Boolean.parseBoolean(p.getProperty("log", "false"));
            for (String name : p.stringPropertyNames()) {
                if (name.startsWith("config.")) {
                    s.config.put(name.substring("config.".length()), p.getProperty(name));
                }
            }
            return s;
        }
    }

    final Settings settings;
    final XcapServer xcap;
    final PresenceServer presence;
    final SipProxy sip;
    final ConferenceFocus focus;
    final AutoConfigServer acs;
    final ContentServer content;
    final ApiServer api;
    private final HttpServer http;
    private final ExecutorService httpThreads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "network-http");
        t.setDaemon(true);
        return t;
    });

    private NetworkServer(Settings settings) throws IOException {
        this.settings = settings;
        InetAddress address = InetAddress.getByName(settings.host);
        http = HttpServer.create(new InetSocketAddress(address, settings.httpPort), 50);
        sip = new SipProxy(this, address);
        xcap = new XcapServer(this);
        presence = new PresenceServer(this);
        focus = new ConferenceFocus(this);
        acs = new AutoConfigServer(this);
        content = new ContentServer(this);
        api = new ApiServer(this, address);
        http.createContext("/", acs::handle);
        http.createContext("/sms", acs::handleOutbox);
        http.createContext("/xcap", xcap::handle);
        http.createContext("/ft", content::handleTransfer);
        http.createContext("/stickers", content::handleStickers);
        http.createContext("/api", api::handle);
        http.setExecutor(httpThreads);
    }

    /**
     * Starts every part; a port of 0 in the settings takes a free one (see the getters).
     */
    public static NetworkServer start(Settings settings) throws IOException {
        NetworkServer server = new NetworkServer(settings);
        server.http.start();
        server.sip.start();
        server.api.start();
        server.presence.start();
        return server;
    }

    public void stop() {
        presence.stop();
        sip.stop();
        focus.stop();
        api.stop();
        http.stop(0);
        httpThreads.shutdownNow();
    }

    public String getHost() {
        return settings.host;
    }

    public int getSipPort() {
        return sip.getPort();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getPingPort() {
        return api.getPingPort();
    }

    public int getStunPort() {
        return api.getStunPort();
    }

    /** @return the base of the server's HTTP addresses, e.g. http://127.0.0.1:8080 */
    public String getHttpBase() {
        return "http://" + settings.host + ":" + getHttpPort();
    }

    void log(String message) {
        if (settings.log) {
            System.out.println(message);
        }
    }

    public static void main(String[] args) throws Exception {
        File file = new File(args.length > 0 ? args[0] : "stubs/network/network.properties");
        NetworkServer server = start(Settings.load(file));
        System.out.println("Network stand-in on " + server.getHost() + ": SIP tcp " + server.getSipPort() + ", HTTP "
                + server.getHttpPort() + " (/ for auto-configuration, /xcap /ft /stickers /api /sms), ping tcp " + server.getPingPort()
                + ", STUN udp " + server.getStunPort());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
