/*
 * Starts one Vert.x instance per test class, deploys the authorization-server verticle and then
 * the service with the same edited configuration, and closes everything after the class. Tests
 * reach the service through send and its wrappers get and login, each taking a browser whose
 * cookie manager carries the session from call to call, and read answers with sessionId and
 * location. Seeding goes straight to the database through sql, which addUser builds on. Because
 * deployment is static, all tests of a class share the running verticles and the database, so each
 * test resets the rows it uses instead of relying on a clean start.
 */
package com.sk.bds.core.oauth.client.verticle;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Deploys the authorization-server stand-in and OAuthClientVerticle with conf/config.json pointed at
 * the test database and at test ports, and gives the tests a browser (an HTTP client that keeps its
 * cookies) and the database.
 */
public abstract class ServiceTestBase {
    /**
     * Must agree with the http.port written into config in deploy; the two are set separately.
     */
    protected static final String SERVICE = "http://localhost:18081";
    /**
     * Read by sql for its JDBC settings, so sql works only after deploy has run.
     */
    protected static JsonObject config;
    private static Vertx vertx;

    @BeforeClass
    public static void deploy() throws Exception {
        // Only the port, the authorization-server address and the database URL are overridden; the
        // JDBC driver, user and password still come from conf/config.json, read relative to the
        // working directory.
        config = new JsonObject(new String(Files.readAllBytes(Paths.get("conf/config.json")), "UTF-8"))
                .put("http.port", "18081")
                .put("auth.server", "localhost:18080")
                .put("jdbc.url", "jdbc:mariadb://localhost:3306/sso_test");
        vertx = Vertx.vertx();
        // Given by bare class name, so the verticle is loaded from the default package; it is
        // deployed and waited for before the service, so it is already listening when the service
        // starts.
        deploy("AuthServerStub");
        deploy(OAuthClientVerticle.class.getName());
    }

    private static void deploy(String verticle) throws Exception {
        CompletableFuture<String> deployed = new CompletableFuture<>();
        // Both verticles get the same config, so the authorization server reads the same jdbc.*
        // settings and listens on the auth.server address the service calls.
        vertx.deployVerticle(verticle, new DeploymentOptions().setConfig(config), ar -> {
            if (ar.succeeded()) {
                deployed.complete(ar.result());
            } else {
                deployed.completeExceptionally(ar.cause());
            }
        });
        // Blocks the JUnit thread until deployment finishes; a failed start surfaces as
        // ExecutionException and a slow one as TimeoutException after 30 seconds, either failing
        // the whole class.
        deployed.get(30, TimeUnit.SECONDS);
    }

    @AfterClass
    public static void close() {
        // Undeploys both verticles; the call starts the close and returns without waiting for it.
        vertx.close();
    }

    /** A new browser: its own cookies, so its own session; redirects are not followed. */
    protected static HttpClient browser() {
        // HttpClient's default redirect policy is NEVER, which is why redirects stay unfollowed;
        // HTTP/1.1 is set explicitly.
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(new CookieManager()).build();
    }

    protected static HttpResponse<String> send(HttpClient client, String method, String path, String body, String token)
            throws Exception {
        // A path that already starts with http is used as it is, which lets a test follow a
        // Location that points at the authorization server; any other path is appended to SERVICE.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : SERVICE + path))
                .timeout(Duration.ofSeconds(10))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (token != null) {
            // With a null token no Authorization header is sent, which is how tests check the
            // refusal of anonymous calls.
            request.header("Authorization", "Bearer " + token);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    protected static HttpResponse<String> get(HttpClient client, String path) throws Exception {
        return send(client, "GET", path, null, null);
    }

    protected static HttpResponse<String> login(HttpClient client, String id, String password) throws Exception {
        // Posts a JSON body with fields id and password; the browser keeps whatever session cookie
        // comes back.
        return send(client, "POST", "/checkUser", new JsonObject().put("id", id).put("password", password).encode(), null);
    }

    /** The session id that the service's cookie carries, from the first answer to a browser. */
    protected static String sessionId(HttpResponse<String> first) {
        // Optional.get throws NoSuchElementException if the answer sets no cookie, which is why
        // only a browser's first answer is used.
        String cookie = first.headers().firstValue("Set-Cookie").get();
        // Takes the text between the first '=' and the first ';', so "NAME=abc123; Path=/" gives
        // "abc123"; a cookie without ';' makes substring throw.
        return cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf(';'));
    }

    protected static String location(HttpResponse<String> response) {
        // Null when the answer is not a redirect.
        return response.headers().firstValue("Location").orElse(null);
    }

    /** Runs one statement with parameters on the test database. */
    protected static void sql(String statement, Object... params) throws Exception {
        try (Connection connection = DriverManager.getConnection(config.getString("jdbc.url"),
                config.getString("jdbc.user"), config.getString("jdbc.password"));
             PreparedStatement prepared = connection.prepareStatement(statement)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are numbered from 1.
                prepared.setObject(i + 1, params[i]);
            }
            prepared.execute();
        }
    }

    /** A user in both user and oauth_client_details, as createUser writes them. */
    protected static void addUser(String id, String password, String scope) throws Exception {
        sql("DELETE FROM user WHERE user_id = ?", id);
        sql("DELETE FROM oauth_client_details WHERE client_id = ?", id);
        // A positional insert, so it follows the table's column order: id, a name built as id plus
        // " name", the plain password, then scope.
        sql("INSERT INTO user VALUES(?, ?, ?, ?)", id, id + " name", password, scope);
        // The authorization server reads client_secret, scope, authorities and
        // access_token_validity from this row, so the password doubles as the client secret and
        // the scope list bounds what tokens may grant.
        sql("INSERT INTO oauth_client_details VALUES(?, null, ?, ?, ?, null, ?, ?, ?, null, ?)", id, password, scope,
                "authorization_code,password,client_credentials,implicit,refresh_token", "ROLE_MY_CLIENT", 36000, 2592000,
                "true");
    }
}
