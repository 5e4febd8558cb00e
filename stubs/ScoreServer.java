/*
 * Stand-in for Brightplay's score server, which can't be had here. It is not the real server:
 * it keeps the scores submitted to it in memory while it runs and lists the best of them.
 * The game's addresses stay as they are; the game's JVM reaches this server through
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 *
 *   java stubs/ScoreServer.java PORT
 *
 * /backend/scoresubmission.asp?game=&name=&score=&series=&email=&country=  keeps one score
 * /backend/highscore.asp                                                    the top ten, best first:
 *     ten rows "rank name score", separated by "~~" (an empty place reads "rank - 0")
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    private static final List<Object[]> scores = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/backend/scoresubmission.asp", exchange -> {
            Map<String, String> query = query(exchange);
            try {
                int score = Integer.parseInt(query.get("score"));
                synchronized (scores) {
                    scores.add(new Object[] {query.getOrDefault("name", ""), score});
                }
                reply(exchange, 200, "OK");
            } catch (NumberFormatException e) {
                reply(exchange, 400, "bad score");
            }
        });
        server.createContext("/backend/highscore.asp", exchange -> {
            List<Object[]> best;
            synchronized (scores) {
                best = new ArrayList<>(scores);
            }
            best.sort((a, b) -> (Integer) b[1] - (Integer) a[1]);
            StringBuilder body = new StringBuilder();
            for (int rank = 1; rank <= 10; rank++) {
                Object[] row = rank <= best.size() ? best.get(rank - 1) : new Object[] {"-", 0};
                body.append(rank > 1 ? "~~" : "").append(rank).append(' ').append(row[0]).append(' ').append(row[1]);
            }
            reply(exchange, 200, body.toString());
        });
        server.start();
        System.out.println("score server stand-in on 127.0.0.1:" + args[0]);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
