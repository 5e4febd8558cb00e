import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

/** Runs stubs/ScoreServer.java on a free port and points the game's HTTP proxy setting at it. */
final class ScoreServerProcess {
    static Process server;

    static void start() throws Exception {
        int port = freePort();
        server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/ScoreServer.java", String.valueOf(port)).inheritIO().start();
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
        useProxyPort(freePort());
    }

    static void stop() {
        if (server != null)
            server.destroy();
    }

    private static void useProxyPort(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
