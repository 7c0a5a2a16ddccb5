/*
 * Stand-in for the update server at updates.example: HTTPS on the loopback address serving
 * /api/updates.php. It reads the releases it knows from a file, one a line:
 *   plugin platforms(comma-separated) minecraft version build url
 * and answers the newest (highest build) for the query's plugin, platform and minecraft as the
 * JSON object the plug-in reads, or 404. At its start keytool makes a certificate for
 * updates.example; beside it go a trust store (password "changeit") and a hosts file for the
 * plug-in's JVM: -Djdk.net.hosts.file=DIR/hosts -Djavax.net.ssl.trustStore=DIR/truststore.p12.
 * Start: java -cp stubs.jar example.updates.UpdateServer RELEASES [DIR] [PORT]
 */
package example.updates;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class UpdateServer {
    private static final String PASSWORD = "changeit";

    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]), Path.of(args.length > 1 ? args[1] : "updates"), args.length > 2 ? Integer.parseInt(args[2]) : 443);
        System.out.println("Update-Server bereit auf https://updates.example/api/updates.php");
    }

    public static HttpsServer start(Path releases, Path dir, int port) throws Exception {
        Files.createDirectories(dir);
        Path keys = dir.resolve("updates.p12"), cert = dir.resolve("updates.crt"), trust = dir.resolve("truststore.p12");
        for (Path p : new Path[]{keys, cert, trust}) Files.deleteIfExists(p);
        keytool("-genkeypair", "-alias", "updates", "-keyalg", "RSA", "-dname", "CN=updates.example", "-ext", "SAN=dns:updates.example",
                "-validity", "30", "-keystore", keys.toString(), "-storepass", PASSWORD);
        keytool("-exportcert", "-alias", "updates", "-keystore", keys.toString(), "-storepass", PASSWORD, "-file", cert.toString());
        keytool("-importcert", "-noprompt", "-alias", "updates", "-file", cert.toString(), "-keystore", trust.toString(), "-storepass", PASSWORD);
        Files.writeString(dir.resolve("hosts"), InetAddress.getLoopbackAddress().getHostAddress() + " updates.example\n");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys.toFile())) { store.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(store, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(km.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/updates.php", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) { String[] kv = pair.split("=", 2); query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : ""); }
            Optional<String[]> newest = Files.readAllLines(releases).stream().filter(l -> !l.isBlank() && !l.startsWith("#")).map(l -> l.trim().split("\\s+"))
                    .filter(r -> r.length == 6 && r[0].equals(query.get("plugin")) && Arrays.asList(r[1].split(",")).contains(query.get("platform")) && r[2].equals(query.get("minecraft")))
                    .max(Comparator.comparingLong(r -> Long.parseLong(r[4])));
            byte[] body = newest.map(r -> ("{\"schema\":1,\"plugin\":\"" + r[0] + "\",\"minecraft\":\"" + r[2] + "\",\"platforms\":[\"" + String.join("\",\"", r[1].split(","))
                    + "\"],\"version\":\"" + r[3] + "\",\"build\":" + r[4] + ",\"url\":\"" + r[5] + "\"}").getBytes(StandardCharsets.UTF_8)).orElse(new byte[0]);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(newest.isPresent() ? 200 : 404, newest.isPresent() ? body.length : -1);
            exchange.getResponseBody().write(body); exchange.close();
        });
        server.start();
        return server;
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException("keytool: " + out);
    }
}
