import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Runs stubs/ScoreServer.java on a free port and points the game's HTTP proxy setting at it. */
final class ScoreServerProcess {
    static Process server;

    static void start() throws Exception {
        int port = freePort();
        // Runs the stub with this JDK's own java launcher in source-file mode. The path is
        // relative, so the working directory must be the project root.
        server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/ScoreServer.java", String.valueOf(port)).inheritIO().start();
        // Polls until the port accepts a connection, so the proxy is only pointed at a server that
        // is up.
        MidletHarness.waitFor("the score server", () -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return true;
            } catch (java.io.IOException e) {
                return false;
            }
        });
        useProxyPort(port);
    }

    /** Points the proxy at a port where nothing listens. */
    static void useNoServer() throws Exception {
        // freePort closes its socket before returning, so nothing listens on that port.
        useProxyPort(freePort());
    }

    /** A slow server: the proxy points at it, and it holds the game's one request until answer is counted down, ten seconds at most. */
    static final class HeldRequest {
        final CountDownLatch answer = new CountDownLatch(1);
        volatile boolean answered;
        /** Counted down when the game closes the connection after the answer. */
        final CountDownLatch hungUp = new CountDownLatch(1);

        HeldRequest(String body) throws Exception {
            // The listener is bound before the proxy points at it, so the game's request is never
            // refused.
            ServerSocket listener = new ServerSocket(0);
            useProxyPort(listener.getLocalPort());
            Thread server = new Thread(() -> {
                // Accepts exactly one connection; the listener and socket both close when it ends.
                try (ServerSocket held = listener; Socket socket = held.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                    // Reads up to the blank line that ends the headers; a request body is not
                    // read.
                    while (!in.readLine().isEmpty())
                        ; // the request line and headers
                    // After 10 s the answer is sent even without a countdown.
                    answer.await(10, TimeUnit.SECONDS);
                    answered = true;
                    // Content-Length counts chars, which equals the byte count only because
                    // ISO-8859-1 writes one byte per char; bodies must stay in Latin-1.
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
                    if (in.read() == -1)
                        hungUp.countDown();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            // A daemon thread, so a request that is never answered does not keep the JVM alive.
            server.setDaemon(true);
            server.start();
        }
    }

    static void stop() {
        if (server != null)
            server.destroy();
    }

    private static void useProxyPort(int port) {
        // These are JVM-wide settings, and the last caller wins.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
