/*
 * Stand-in for the HTTP interface of the application service that the Eclipse plug-in
 * (004_eclipse, common.RequestManager) talks to. It listens on loopback only and keeps its records
 * in memory (AppServiceStore); nothing is deployed anywhere.
 */
package com.rendarel.stubs.appservice;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Routes (JSON in and out; errors are {"error": "..."}):
 * <pre>
 * POST   /auth/token                                  {user, password} → {token, expires_at}
 * every other call, except /admin, needs the header X-Auth-Token
 * GET    /catalog/app-types | app-categories | sizes  → {key: label}
 * GET    /swr/namespaces                              → [namespace]
 * GET    /swr/namespaces/{ns}/repos                   → [repository]
 * GET    /cce/clusters                                → {id: {name, vpcId, subnetId}}
 * GET    /cce/clusters/{id}/namespaces                → [namespace]
 * GET    /vpcs                                        → {id: name}
 * GET    /vpcs/{id}/subnets                           → {id: {name, subnetId}}
 * GET    /elbs | /dcs/instances | /rds/instances      → {id: ...}
 * GET    /app-groups                                  → [group]
 * GET    /app-groups/{g}                              → group
 * GET    /app-groups/{g}/app-models                   → [model]
 * POST   /app-groups/{g}/app-models                   model (with contracts) → {id}
 * GET    /app-groups/{g}/app-models/{m}               → model
 * PATCH  /app-groups/{g}/app-models/{m}               partial model
 * DELETE /app-groups/{g}/app-models/{m}               → 202, PENDING_DELETE
 * POST   /app-groups/{g}/app-models/{m}/publish       → 202, PENDING_PUBLISH
 * GET    /app-groups/{g}/app-models/{m}/contracts     → [contract]
 * POST   /app-groups/{g}/app-models/{m}/contracts     contract → {id}
 * GET    /app-groups/{g}/app-models/{m}/contracts/{c} → contract
 * PATCH  /app-groups/{g}/app-models/{m}/contracts/{c} partial contract
 * DELETE /app-groups/{g}/app-models/{m}/contracts/{c} → 204
 * GET    /git/authorizations                          → [{name, repoType, repoUser, status}]
 * POST   /git/authorizations/{type}/password          {user, password} → authorization
 * POST   /git/authorizations/{type}/token             {token} → authorization
 * POST   /admin/app-groups/{g}/app-models/{m}/approve | reject
 * </pre>
 */
public class AppServiceServer {

    private static final long TOKEN_LIFETIME_MILLIS = 60 * 60 * 1000;

    private final AppServiceStore store;
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    private AppServiceServer(AppServiceStore store, int port) throws IOException {
        this.store = store;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Starts a server on loopback; port 0 picks a free port. */
    public static AppServiceServer start(int port, Path dataFile) throws IOException {
        AppServiceServer appServiceServer = new AppServiceServer(new AppServiceStore(dataFile), port);
        appServiceServer.server.start();
        return appServiceServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address to give the client, e.g. http://127.0.0.1:8680 */
    public String getEndpoint() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + getPort();
    }

    public AppServiceStore getStore() {
        return store;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Usage: AppServiceServer [port [data-file]]; defaults 8680 and data/app-service.json */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8680;
        Path data = Paths.get(args.length > 1 ? args[1] : "data/app-service.json");
        AppServiceServer appServiceServer = start(port, data);
        System.out.println("Application service stand-in listening on " + appServiceServer.getEndpoint()
                + " with data from " + data.toAbsolutePath());
    }

    // ---------------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            String method = exchange.getRequestMethod();
            List<String> path = segments(exchange.getRequestURI());
            JsonObject body = readBody(exchange);
            if (method.equals("POST") && path.equals(List.of("auth", "token"))) {
                answer = issueToken(body).toString();
            } else if (!path.isEmpty() && path.get(0).equals("admin")) {
                answer = admin(method, path.subList(1, path.size()));
            } else {
                checkToken(exchange.getRequestHeaders().getFirst("X-Auth-Token"));
                Object[] result = route(method, path, body);
                status = (Integer) result[0];
                answer = (String) result[1];
            }
        } catch (AppServiceStore.Failure e) {
            status = e.status;
            answer = error(e.getMessage());
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            status = 400;
            answer = error("Unreadable request body: " + e.getMessage());
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (status == 204) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private static String error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error.toString();
    }

    private static List<String> segments(URI uri) {
        List<String> result = new ArrayList<>();
        for (String segment : uri.getRawPath().split("/")) {
            if (!segment.isEmpty()) {
                result.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (text.isBlank()) {
            return new JsonObject();
        }
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private JsonObject issueToken(JsonObject credentials) throws AppServiceStore.Failure {
        String user = credentials.has("user") ? credentials.get("user").getAsString() : null;
        String password = credentials.has("password") ? credentials.get("password").getAsString() : null;
        if (!store.checkUser(user, password)) {
            throw new AppServiceStore.Failure(401, "Wrong user name or password");
        }
        String token = UUID.randomUUID().toString();
        long expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS;
        tokens.put(token, expiresAt);
        JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        answer.addProperty("expires_at", expiresAt);
        return answer;
    }

    private void checkToken(String token) throws AppServiceStore.Failure {
        Long expiresAt = token == null ? null : tokens.get(token);
        if (expiresAt == null || expiresAt < System.currentTimeMillis()) {
            if (token != null) {
                tokens.remove(token);
            }
            throw new AppServiceStore.Failure(401, "Missing or expired token");
        }
    }

    private String admin(String method, List<String> path) throws AppServiceStore.Failure {
        if (method.equals("POST") && path.size() == 5 && path.get(0).equals("app-groups")
                && path.get(2).equals("app-models") && (path.get(4).equals("approve") || path.get(4).equals("reject"))) {
            store.decide(path.get(1), path.get(3), path.get(4).equals("approve"));
            return "{}";
        }
        throw notFound(method, path);
    }

    private static AppServiceStore.Failure notFound(String method, List<String> path) {
        return new AppServiceStore.Failure(404, "No such call: " + method + " /" + String.join("/", path));
    }

    private static Object[] ok(JsonElement element) {
        return new Object[] {200, element.toString()};
    }

    private static Object[] created(String id) {
        JsonObject answer = new JsonObject();
        answer.addProperty("id", id);
        return new Object[] {201, answer.toString()};
    }

    private static Object[] status(int status) {
        return new Object[] {status, "{}"};
    }

    private Object[] route(String method, List<String> p, JsonObject body) throws AppServiceStore.Failure {
        int n = p.size();
        String first = n > 0 ? p.get(0) : "";
        boolean get = method.equals("GET");
        if (get && n == 2 && first.equals("catalog")) {
            switch (p.get(1)) {
                case "app-types":
                    return ok(store.catalog("appTypes"));
                case "app-categories":
                    return ok(store.catalog("appCategories"));
                case "sizes":
                    return ok(store.catalog("sizes"));
                default:
                    throw notFound(method, p);
            }
        }
        if (get && first.equals("swr") && n >= 2 && p.get(1).equals("namespaces")) {
            if (n == 2) {
                return ok(store.swrNamespaces());
            }
            if (n == 4 && p.get(3).equals("repos")) {
                return ok(store.swrRepos(p.get(2)));
            }
        }
        if (get && first.equals("cce") && n >= 2 && p.get(1).equals("clusters")) {
            if (n == 2) {
                return ok(store.cceClusters());
            }
            if (n == 4 && p.get(3).equals("namespaces")) {
                return ok(store.cceNamespaces(p.get(2)));
            }
        }
        if (get && first.equals("vpcs")) {
            if (n == 1) {
                return ok(store.vpcs());
            }
            if (n == 3 && p.get(2).equals("subnets")) {
                return ok(store.subnets(p.get(1)));
            }
        }
        if (get && n == 1 && first.equals("elbs")) {
            return ok(store.catalog("elbs"));
        }
        if (get && n == 2 && p.get(1).equals("instances") && (first.equals("dcs") || first.equals("rds"))) {
            return ok(store.catalog(first + "Instances"));
        }
        if (first.equals("git") && n >= 2 && p.get(1).equals("authorizations")) {
            if (get && n == 2) {
                return ok(store.authorizations());
            }
            if (method.equals("POST") && n == 4 && p.get(3).equals("password")) {
                return ok(store.createAuthorization(p.get(2), text(body, "user"), text(body, "password"), null));
            }
            if (method.equals("POST") && n == 4 && p.get(3).equals("token")) {
                return ok(store.createAuthorization(p.get(2), null, null, text(body, "token")));
            }
        }
        if (first.equals("app-groups")) {
            return routeGroups(method, p, body);
        }
        throw notFound(method, p);
    }

    private Object[] routeGroups(String method, List<String> p, JsonObject body) throws AppServiceStore.Failure {
        int n = p.size();
        if (n == 1 && method.equals("GET")) {
            return ok(store.groups());
        }
        if (n == 2 && method.equals("GET")) {
            return ok(store.group(p.get(1)));
        }
        if (n < 3 || !p.get(2).equals("app-models")) {
            throw notFound(method, p);
        }
        String g = p.get(1);
        if (n == 3) {
            switch (method) {
                case "GET":
                    return ok(store.models(g));
                case "POST":
                    return created(store.createModel(g, body));
                default:
                    throw notFound(method, p);
            }
        }
        String m = p.get(3);
        if (n == 4) {
            switch (method) {
                case "GET":
                    return ok(store.model(g, m));
                case "PATCH":
                    store.updateModel(g, m, body);
                    return status(200);
                case "DELETE":
                    store.deleteModel(g, m);
                    return status(202);
                default:
                    throw notFound(method, p);
            }
        }
        if (n == 5 && p.get(4).equals("publish") && method.equals("POST")) {
            store.publishModel(g, m);
            return status(202);
        }
        if (!p.get(4).equals("contracts")) {
            throw notFound(method, p);
        }
        if (n == 5) {
            switch (method) {
                case "GET":
                    return ok(store.contracts(g, m));
                case "POST":
                    return created(store.createContract(g, m, body));
                default:
                    throw notFound(method, p);
            }
        }
        String c = p.get(5);
        if (n == 6) {
            switch (method) {
                case "GET":
                    return ok(store.contract(g, m, c));
                case "PATCH":
                    store.updateContract(g, m, c, body);
                    return status(200);
                case "DELETE":
                    store.deleteContract(g, m, c);
                    return status(204);
                default:
                    throw notFound(method, p);
            }
        }
        throw notFound(method, p);
    }

    private static String text(JsonObject body, String name) {
        return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : null;
    }
}
