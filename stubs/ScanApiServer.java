/*
 * Stand-in for the scan API that the app talks to (ApiClient), which can't be had here: a small
 * working replacement of its sessions, scans/get_code and scans/consume_code calls. Users and codes
 * come from scan_api_data.txt beside it; session tokens and consumed codes are kept in memory.
 *
 * Run (JDK alone, no build step): java stubs/ScanApiServer.java 8080 [data file]
 * then point the app at it with -Dscan_api.prod_url=http://127.0.0.1:8080/scan_api/v1/
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ScanApiServer {

    private static final String BASE_PATH = "/scan_api/v1/";

    private static final Map<String, String> passwords = new HashMap<>();
    // code as scanned -> its purchase as JSON
    private static final Map<String, String> purchases = new HashMap<>();
    private static final Set<String> sessionTokens = new HashSet<>();
    // code as scanned -> when it was consumed
    private static final Map<String, Date> consumedCodes = new HashMap<>();

    public static void main(String[] args) throws IOException {
        String dataFile = args.length > 1 ? args[1] : "stubs/scan_api_data.txt";
        for (String line : Files.readAllLines(Paths.get(dataFile))) {
            String[] fields = line.split(" ", 3);
            if (fields[0].equals("user")) {
                passwords.put(fields[1], fields[2]);
            } else if (fields[0].equals("code")) {
                purchases.put(fields[1], fields[2]);
            }
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext(BASE_PATH, ScanApiServer::handle);
        server.start();
        System.out.println("Scan API stand-in on http://127.0.0.1:" + args[0] + BASE_PATH);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring(BASE_PATH.length());

        if (call.equals("POST sessions")) {
            Map<String, String> form = params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String password = passwords.get(form.get("u"));
            if (password == null || !password.equals(form.get("p"))) {
                send(exchange, 401, "{\"error\": \"wrong username or password\"}");
                return;
            }
            String sessionToken = UUID.randomUUID().toString();
            sessionTokens.add(sessionToken);
            send(exchange, 200, "{\"secret_token\": {\"token\": \"" + sessionToken + "\"}}");
            return;
        }

        boolean consume = call.equals("PATCH scans/consume_code");
        if (!consume && !call.equals("GET scans/get_code")) {
            send(exchange, 404, "{\"error\": \"not found\"}");
            return;
        }

        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !sessionTokens.contains(authorization.replaceFirst("^Token token=", ""))) {
            send(exchange, 401, "{\"error\": \"unknown session\"}");
            return;
        }

        String code = params(exchange.getRequestURI().getRawQuery()).get("token");
        String purchase = purchases.get(code);
        String status;
        String message;
        if (purchase == null) {
            status = "invalid";
            message = "Unknown code";
        } else if (consumedCodes.containsKey(code)) {
            status = "consumed";
            message = "Already consumed on " + consumedCodes.get(code);
        } else {
            status = "ok";
            message = consume ? "Code consumed" : "Code is valid";
            if (consume) {
                consumedCodes.put(code, new Date());
            }
        }
        send(exchange, 200, "{\"status\": \"" + status + "\", \"message\": \"" + message + "\""
                + (purchase == null ? "" : ", \"purchase\": " + purchase) + "}");
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
