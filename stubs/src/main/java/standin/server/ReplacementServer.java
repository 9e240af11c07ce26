// Stand-in for the music platforms' servers: the one replacement server that the JVM's proxy settings point every platform host at.
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Answers plain HTTP proxy requests and {@code CONNECT} tunnels (TLS ended with a certificate from a stand-in CA
 * that {@code keytool} makes at run time under {@code <runDir>/standin-ca/}), and dispatches each request by host
 * to the {@link Platform} that answers for it. Requests to itself (loopback) get the status page and the sign-in
 * scan/confirm addresses.
 */
public final class ReplacementServer {
    static final String PLATFORM_NAMES[] = {"Netease", "Qq", "Apple", "Kuwo", "Migu", "Qianqian", "Soda", "FiveSing",
            "Jamendo", "Bilibili", "Kugou", "Joox"};
    static final String STORE_PASSWORD = "changeit";

    private static volatile ReplacementServer current;

    private final Map<String, Platform> byHost = new LinkedHashMap<>();
    private final ServerSocket serverSocket;
    private final SSLContext ssl;
    private final File trustStore;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "replacement-server");
        t.setDaemon(true);
        return t;
    });

    private ReplacementServer(int port) throws Exception {
        SignIn.loadSessions();
        for (String name : PLATFORM_NAMES) {
            Class<?> c;
            try {
                c = Class.forName("standin.server.platforms." + name);
            } catch (ClassNotFoundException e) {
                continue;
            }
            Platform p = (Platform) c.getConstructor().newInstance();
            for (String h : p.hosts()) byHost.put(h.toLowerCase(Locale.ROOT), p);
        }
        File caDir = new File(runDir(), "standin-ca");
        trustStore = new File(caDir, "truststore.p12");
        ssl = serverSsl(caDir, new TreeSet<>(byHost.keySet()));
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
        current = this;
        Thread accept = new Thread(this::acceptLoop, "replacement-server-accept");
        accept.setDaemon(true);
        accept.start();
        log("listening on localhost:" + port() + " for " + byHost.size() + " hosts: " + byHost.keySet());
    }

    /** Starts the server on {@code --port N} (default 8877 or {@code standin.server.port}) and prints the client JVM options. */
    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("standin.server.port", 8877);
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
        ReplacementServer s = new ReplacementServer(port);
        String opts = s.clientJvmOptions();
        File optsFile = new File(runDir(), "standin-ca/client-jvm-options.txt");
        Files.writeString(optsFile.toPath(), opts + "\n");
        log("client JVM options (also in " + optsFile + "): " + opts);
        log("status page and sign-in links: http://localhost:" + s.port() + "/");
        Catalog.songs().forEach(Song::mp3);   // make the audio now rather than on the first play
        Thread.currentThread().join();
    }

    /** Starts one server per JVM on an ephemeral loopback port and points this JVM's proxy and trust store at it. */
    public static synchronized ReplacementServer startForTests() {
        if (current == null) {
            try {
                new ReplacementServer(0);
            } catch (Exception e) {
                throw new IllegalStateException("replacement server", e);
            }
            System.setProperty("http.proxyHost", "localhost");
            System.setProperty("http.proxyPort", String.valueOf(current.port()));
            System.setProperty("https.proxyHost", "localhost");
            System.setProperty("https.proxyPort", String.valueOf(current.port()));
            System.setProperty("javax.net.ssl.trustStore", current.trustStore.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        }
        return current;
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** The -D options that point a client JVM at this server. */
    public String clientJvmOptions() {
        return "-Dhttp.proxyHost=localhost -Dhttp.proxyPort=" + port() + " -Dhttps.proxyHost=localhost -Dhttps.proxyPort="
                + port() + " -Djavax.net.ssl.trustStore=" + trustStore.getAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD;
    }

    static int currentPort() {
        ReplacementServer s = current;
        return s == null ? 0 : s.port();
    }

    /** The folder for generated files: {@code standin.runDir}, else the working folder. */
    static File runDir() {
        return new File(System.getProperty("standin.runDir", "."));
    }

    public static void log(String msg) {
        System.out.println("[replacement-server] " + msg);
    }

    /* ============ certificates ============ */

    /** Makes (once) the stand-in CA and a server certificate whose SAN lists the hosts, and the client trust store. */
    private static SSLContext serverSsl(File dir, TreeSet<String> hosts) throws Exception {
        dir.mkdirs();
        File ca = new File(dir, "ca.p12"), server = new File(dir, "server.p12"), trust = new File(dir, "truststore.p12");
        File caCrt = new File(dir, "ca.crt"), hostsFile = new File(dir, "hosts.txt");
        hosts.add("localhost");
        String hostList = String.join("\n", hosts);
        if (!ca.isFile() || !trust.isFile()) {
            ca.delete();
            trust.delete();
            keytool(dir, "-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=Melodify Stand-in CA", "-ext", "bc:c", "-keystore", ca.getName());
            keytool(dir, "-exportcert", "-rfc", "-alias", "ca", "-keystore", ca.getName(), "-file", caCrt.getName());
            keytool(dir, "-importcert", "-noprompt", "-alias", "standin-ca", "-file", caCrt.getName(), "-keystore",
                    trust.getName());
            hostsFile.delete();
        }
        if (!server.isFile() || !hostsFile.isFile() || !Files.readString(hostsFile.toPath()).equals(hostList)) {
            server.delete();
            StringBuilder san = new StringBuilder();
            for (String h : hosts) san.append(san.length() == 0 ? "SAN=" : ",").append("dns:").append(h);
            keytool(dir, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + hosts.first(), "-keystore", server.getName());
            keytool(dir, "-certreq", "-alias", "server", "-keystore", server.getName(), "-file", "server.csr");
            keytool(dir, "-gencert", "-alias", "ca", "-keystore", ca.getName(), "-infile", "server.csr", "-outfile",
                    "server.crt", "-validity", "3650", "-ext", san.toString(), "-ext", "eku=serverAuth");
            keytool(dir, "-importcert", "-noprompt", "-alias", "ca", "-file", caCrt.getName(), "-keystore", server.getName());
            keytool(dir, "-importcert", "-noprompt", "-alias", "server", "-file", "server.crt", "-keystore", server.getName());
            Files.writeString(hostsFile.toPath(), hostList);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(server)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void keytool(File dir, String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        cmd.addAll(List.of(args));
        cmd.addAll(List.of("-storetype", "PKCS12", "-storepass", STORE_PASSWORD));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + out);
    }

    /* ============ HTTP ============ */

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket s = serverSocket.accept();
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                if (!serverSocket.isClosed()) log("accept failed: " + e);
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            String line = readLine(in);
            if (line != null && line.startsWith("CONNECT ")) {
                String target = line.split(" ")[1];
                String host = target.contains(":") ? target.substring(0, target.lastIndexOf(':')) : target;
                for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) { /* skip the proxy request headers */ }
                out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                // A real CONNECT proxy would pass the tunnel's bytes through to the named host
                // unchanged. Here TLS ends at this server instead, with its one certificate, whose
                // SAN lists only the platform hosts and localhost. A client that checks host names
                // therefore rejects the tunnel for any other host.
                SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(socket, null, true);
                tls.setUseClientMode(false);
                try (tls) {
                    exchange(new BufferedInputStream(tls.getInputStream()), new BufferedOutputStream(tls.getOutputStream()),
                            null, true, host);
                }
            } else if (line != null) {
                exchange(in, out, line, false, null);
            }
        } catch (IOException e) {
            // client went away
        }
    }

    /** Serves requests on one connection until it closes or asks to close. */
    private void exchange(InputStream in, OutputStream out, String firstLine, boolean https, String tunnelHost)
            throws IOException {
        String line = firstLine;
        while (true) {
            if (line == null) line = readLine(in);
            if (line == null || line.isEmpty()) return;
            String[] parts = line.split(" ");
            // A request line without a method, target and version ends the connection with no
            // answer, where an HTTP server normally replies 400 Bad Request.
            if (parts.length < 3) return;
            Map<String, String> headers = new LinkedHashMap<>();
            for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
                int c = h.indexOf(':');
                if (c <= 0) continue;
                String name = h.substring(0, c).trim().toLowerCase(Locale.ROOT);
                headers.merge(name, h.substring(c + 1).trim(), (a, b) -> a + (name.equals("cookie") ? "; " : ", ") + b);
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
            byte[] body = readBody(in, headers);
            String target = parts[1], host = tunnelHost;
            if (target.startsWith("http://") || target.startsWith("https://")) {
                URI u = URI.create(target);
                host = u.getHost();
                target = u.getRawPath() + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery());
            }
            if (host == null) host = headers.getOrDefault("host", "localhost");
            host = stripPort(host).toLowerCase(Locale.ROOT);
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Request req = new Request(parts[0], host, path.isEmpty() ? "/" : path, q < 0 ? null : target.substring(q + 1),
                    https, headers, body);
            Response resp = dispatch(req);
            boolean close = "close".equalsIgnoreCase(headers.get("connection")) || parts[2].equals("HTTP/1.0");
            write(out, req, resp, close);
            if (close) return;
            line = null;
        }
    }

    private static String stripPort(String host) {
        if (host.startsWith("[")) return host.substring(0, host.indexOf(']') + 1);
        int c = host.lastIndexOf(':');
        return c > 0 && host.indexOf(':') == c ? host.substring(0, c) : host;
    }

    private Response dispatch(Request req) {
        Response resp;
        try {
            Platform p = byHost.get(req.host);
            if (p != null) resp = p.handle(req);
            else if (isSelf(req.host)) resp = selfPage(req);
            else resp = Response.status(502, "no replacement answers for host " + req.host);
            if (resp == null) resp = Response.status(404, "not found: " + req.path);
        } catch (Exception e) {
            log("error on " + req + ": " + e);
            e.printStackTrace(System.out);
            resp = Response.status(500, String.valueOf(e));
        }
        log(req + " → " + resp.status);
        return resp;
    }

    private static boolean isSelf(String host) {
        if (host.equals("localhost")) return true;
        try {
            return InetAddress.getByName(host.replace("[", "").replace("]", "")).isLoopbackAddress();
        } catch (IOException e) {
            return false;
        }
    }

    /** The loopback pages: the status page, and the sign-in addresses a phone would call. */
    private Response selfPage(Request req) {
        String key = req.param("key");
        switch (req.path) {
            case "/signin/scan":
                return SignIn.scan(key) ? Response.text("scanned: " + key + "\n", "text/plain;charset=UTF-8")
                        : Response.status(409, "cannot scan key " + key + " (" + SignIn.state(key) + ")\n");
            case "/signin/confirm":
                return SignIn.confirm(key) ? Response.text("confirmed: " + key + "\n", "text/plain;charset=UTF-8")
                        : Response.status(409, "cannot confirm key " + key + " (" + SignIn.state(key) + ")\n");
            case "/":
                StringBuilder b = new StringBuilder("<!doctype html><meta charset=utf-8><title>Replacement server</title>")
                        .append("<h1>Music platforms' replacement server</h1><h2>Sign-in keys</h2><ul>");
                SignIn.keys().forEach((k, s) -> b.append("<li>").append(s).append(" <code>").append(k)
                        .append("</code> <a href=\"/signin/scan?key=").append(k).append("\">scan</a> <a href=\"/signin/confirm?key=")
                        .append(k).append("\">confirm</a>"));
                b.append("</ul><h2>Hosts</h2><ul>");
                byHost.forEach((h, p) -> b.append("<li>").append(h).append(" — ").append(p.getClass().getSimpleName()));
                b.append("</ul><h2>Catalog</h2><ul>");
                for (Song s : Catalog.songs()) b.append("<li>").append(s.id).append(" ").append(s.title).append(" — ").append(s.artist);
                return Response.text(b.append("</ul>").toString(), "text/html;charset=UTF-8");
            default:
                return null;
        }
    }

    private static void write(OutputStream out, Request req, Response resp, boolean close) throws IOException {
        int status = resp.status;
        byte[] body = resp.body;
        StringBuilder h = new StringBuilder();
        String range = req.headers.get("range");
        if (resp.ranged && status == 200 && range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] se = range.substring(6).split("-", -1);
            long len = body.length, start, end;
            if (se[0].isEmpty()) {
                start = Math.max(0, len - Long.parseLong(se[1]));
                end = len - 1;
            } else {
                start = Long.parseLong(se[0]);
                end = se[1].isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(se[1]));
            }
            if (start >= len || start > end) {
                status = 416;
                h.append("Content-Range: bytes */").append(len).append("\r\n");
                body = new byte[0];
            } else {
                status = 206;
                h.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(len).append("\r\n");
                byte[] part = new byte[(int) (end - start + 1)];
                System.arraycopy(body, (int) start, part, 0, part.length);
                body = part;
            }
        }
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
        head.append("Content-Type: ").append(resp.contentType).append("\r\n");
        head.append("Content-Length: ").append(body.length).append("\r\n");
        if (resp.ranged) head.append("Accept-Ranges: bytes\r\n");
        head.append(h);
        for (String[] kv : resp.headers) head.append(kv[0]).append(": ").append(kv[1]).append("\r\n");
        head.append("Connection: ").append(close ? "close" : "keep-alive").append("\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        if (!req.method.equals("HEAD")) out.write(body);
        out.flush();
    }

    private static String reason(int status) {
        return switch (status) {
            case 200 -> "OK";
            case 206 -> "Partial Content";
            case 302 -> "Found";
            case 400 -> "Bad Request";
            case 401 -> "Unauthorized";
            case 404 -> "Not Found";
            case 409 -> "Conflict";
            case 416 -> "Range Not Satisfiable";
            case 500 -> "Internal Server Error";
            case 502 -> "Bad Gateway";
            default -> "Status";
        };
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            while (true) {
                String size = readLine(in);
                if (size == null) break;
                int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) {
                    while (true) {
                        String trailer = readLine(in);
                        if (trailer == null || trailer.isEmpty()) break;
                    }
                    break;
                }
                body.write(in.readNBytes(n));
                readLine(in);
            }
            return body.toByteArray();
        }
        String len = headers.get("content-length");
        return len == null ? new byte[0] : in.readNBytes(Integer.parseInt(len.trim()));
    }

    /** One line without its CR LF (UTF-8); null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') b.write(c);
        if (c == -1 && b.size() == 0) return null;
        String s = b.toString(StandardCharsets.UTF_8);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }
}
