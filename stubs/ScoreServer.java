// Plain stand-in for the game's score server, which can't be had here. It keeps the submitted
// scores in memory, per game, and answers the two pages the game asks for.
// Start: java stubs/ScoreServer.java PORT (0 takes a free one); it prints the port it listens on.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    public static void main(String[] args) throws Exception {
        Map<String, List<String[]>> games = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/backend/", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : (raw == null ? "" : raw).split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            String path = exchange.getRequestURI().getPath();
            String body = "";
            int code = 200;
            synchronized (games) {
                List<String[]> scores = games.computeIfAbsent(query.get("game"), game -> new ArrayList<>());
                if (path.equals("/backend/scoresubmission.asp") && query.getOrDefault("score", "").matches("-?\\d{1,9}")) {
                    scores.add(new String[] {query.get("name"), query.get("score"), query.get("email"), query.get("country")});
                } else if (path.equals("/backend/globalhighscore1.asp")) {
                    scores.sort((x, y) -> Integer.compare(Integer.parseInt(y[1]), Integer.parseInt(x[1])));
                    List<String> fields = new ArrayList<>();
                    for (String[] score : scores.subList(0, Math.min(5, scores.size()))) {
                        fields.add(score[0]);
                        fields.add(score[1]);
                    }
                    body = String.join("~~", fields);
                } else {
                    code = 400;
                }
            }
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println(server.getAddress().getPort());
    }
}
