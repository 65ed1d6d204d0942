/*
 * Stand-in for the Ranger admin server, which these machines lack. It keeps services and
 * policies in memory and serves only the four REST calls this project makes. With a user and
 * password it asks for Basic auth; without them it accepts every request (Kerberos mode: the
 * server's own SPNEGO check is not rebuilt).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class RangerAdminStandIn {
    private static final String SERVICE_API = "/service/public/v2/api/service";
    private static final String SERVICE_BY_NAME = SERVICE_API + "/name/";
    private static final String POLICY_API = "/service/plugins/policies";

    private final Map<String, JSONObject> services = new HashMap<>();
    private final Map<String, Map<String, JSONObject>> policies = new HashMap<>();
    private final String expectedAuth;
    private final HttpServer server;

    /**
     * Starts serving on the port (0: any free one). A null user means no Basic auth is asked.
     */
    public RangerAdminStandIn(int port, String user, String password, boolean https)
            throws IOException, NoSuchAlgorithmException {
        expectedAuth = user == null ? null : "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        InetSocketAddress address = new InetSocketAddress("localhost", port);
        if (https) {
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            server = httpsServer;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized JSONObject getService(String name) {
        return services.get(name);
    }

    /**
     * The policies stored for the service, by policy name.
     */
    public synchronized Map<String, JSONObject> getPolicies(String service) {
        return new LinkedHashMap<>(policies.getOrDefault(service, new HashMap<>()));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (expectedAuth != null && !expectedAuth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, null);
        } else if (path.startsWith(SERVICE_BY_NAME) && "GET".equals(method)) {
            JSONObject service = services.get(path.substring(SERVICE_BY_NAME.length()));
            reply(exchange, service == null ? 404 : 200, service);
        } else if (path.startsWith(SERVICE_BY_NAME) && "DELETE".equals(method)) {
            String name = path.substring(SERVICE_BY_NAME.length());
            boolean isDeleted = services.remove(name) != null;
            if (isDeleted) {
                policies.remove(name);
                System.out.println("service deleted: " + name);
            }
            reply(exchange, isDeleted ? 204 : 404, null);
        } else if (path.equals(SERVICE_API) && "POST".equals(method)) {
            JSONObject service = readBody(exchange);
            String name = service.getString("name");
            if (services.containsKey(name)) {
                reply(exchange, 400, null);
                return;
            }
            services.put(name, service);
            System.out.println("service created: " + service);
            // This stub replies with the posted body as it is, with no id added, whereas the real
            // Ranger admin gives each new service an id and returns it.
            reply(exchange, 200, service);
        } else if (path.equals(POLICY_API) && "POST".equals(method)) {
            storePolicy(exchange);
        } else {
            reply(exchange, 404, null);
        }
    }

    private void storePolicy(HttpExchange exchange) throws IOException {
        Map<String, String> params = queryParams(exchange.getRequestURI().getRawQuery());
        JSONObject policy = readBody(exchange);
        String service = policy.getString("service");
        String name = policy.getString("name");
        boolean isRefused = policies.getOrDefault(service, new HashMap<>()).containsKey(name)
                && !"true".equals(params.get("updateIfExists"));
        // Only the service's existence and a repeated name are checked here; the real admin also
        // checks the policy against the service definition and can refuse it for other reasons.
        if (!services.containsKey(service) || isRefused) {
            reply(exchange, 400, null);
            return;
        }
        // Policies are kept by name and get no id, unlike the real admin, which assigns one.
        policies.computeIfAbsent(service, key -> new LinkedHashMap<>()).put(name, policy);
        System.out.println("policy stored: " + policy);
        reply(exchange, 200, policy);
    }

    private static Map<String, String> queryParams(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], "UTF-8"),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static JSONObject readBody(HttpExchange exchange) {
        Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
        return new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Arguments: [--https] port [user password].
     */
    public static void main(String[] args) throws Exception {
        boolean https = args.length > 0 && "--https".equals(args[0]);
        int first = https ? 1 : 0;
        if (args.length != first + 1 && args.length != first + 3) {
            System.err.println("usage: RangerAdminStandIn [--https] <port> [<user> <password>]");
            System.exit(1);
        }
        RangerAdminStandIn standIn = new RangerAdminStandIn(Integer.parseInt(args[first]),
                args.length > first + 1 ? args[first + 1] : null,
                args.length > first + 1 ? args[first + 2] : null, https);
        System.out.println("Ranger admin stand-in listening on port " + standIn.getPort());
    }
}
