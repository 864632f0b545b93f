/*
 * Stand-in for the OAuth2 authorization server at config auth.server, a sign-in service that this
 * repository does not hold. It serves only what OAuthClientVerticle calls: GET /oauth/authorize,
 * POST /oauth/token (authorization_code and client_credentials) and POST /oauth/check_token.
 * Its clients are the rows of oauth_client_details in the service's own database (config jdbc.*);
 * it approves every known client without a page, and signs RS256 JWTs with stubs/private.key, whose
 * public half is src/main/resources/public.key. Started as the README says.
 */

import com.sk.bds.core.oauth.client.util.AuthCodeGen;
import com.sk.bds.core.oauth.client.util.KeyProvider;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.jdbc.JDBCClient;
import io.vertx.ext.jwt.JWT;
import io.vertx.ext.sql.SQLClient;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AuthServerStub extends AbstractVerticle {
    private final Map<String, JsonObject> codes = new HashMap<>();
    private JWT signer;
    private JWT verifier;
    private SQLClient sqlClient;

    @Override
    public void start(Future<Void> future) {
        signer = new JWT(vertx.fileSystem().readFileBlocking("stubs/private.key").toString(), true);
        verifier = new JWT(KeyProvider.getKey(), false);
        sqlClient = JDBCClient.createShared(vertx, new JsonObject()
                .put("url", config().getString("jdbc.url"))
                .put("driver_class", config().getString("jdbc.driver"))
                .put("user", config().getString("jdbc.user"))
                .put("password", config().getString("jdbc.password")));

        Router router = Router.router(vertx);
        router.route().handler(BodyHandler.create());
        router.get("/oauth/authorize").handler(this::authorize);
        router.post("/oauth/token").handler(this::token);
        router.post("/oauth/check_token").handler(this::checkToken);

        String[] server = config().getString("auth.server", "localhost:8080").split(":");
        vertx.createHttpServer().requestHandler(router::accept).listen(Integer.parseInt(server[1]), server[0], ar -> {
            if (ar.succeeded()) {
                System.out.println("Authorization-server stand-in is running on port : " + server[1]);
                future.complete();
            } else {
                future.fail(ar.cause());
            }
        });
    }

    /**
     * Unlike an OAuth2 authorization endpoint, which requires response_type=code and returns any
     * state parameter with the code, this stub reads neither and issues a code to any known client
     * that sends a redirect_uri.
     */
    private void authorize(RoutingContext context) {
        String clientId = context.request().getParam("client_id");
        String redirectUri = context.request().getParam("redirect_uri");
        findClient(context, clientId, client -> {
            if (client == null || redirectUri == null) {
                error(context, 400, "invalid_client", "Unknown client or no redirect_uri");
                return;
            }
            String code = AuthCodeGen.create(6);
            codes.put(code, new JsonObject().put("client_id", clientId).put("redirect_uri", redirectUri));
            context.response()
                    .putHeader("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code)
                    .setStatusCode(302)
                    .end();
        });
    }

    private void token(RoutingContext context) {
        String clientId = context.request().getParam("client_id");
        String grantType = context.request().getParam("grant_type");
        findClient(context, clientId, client -> {
            if (client == null || !client.getString("client_secret").equals(context.request().getParam("client_secret"))) {
                error(context, 401, "invalid_client", "Bad client credentials");
                return;
            }
            if ("authorization_code".equals(grantType)) {
                JsonObject issued = codes.remove(String.valueOf(context.request().getParam("code")));
                if (issued == null || !issued.getString("client_id").equals(clientId)
                        || !issued.getString("redirect_uri").equals(context.request().getParam("redirect_uri"))) {
                    error(context, 400, "invalid_grant", "Invalid authorization code");
                    return;
                }
            } else if (!"client_credentials".equals(grantType)) {
                error(context, 400, "unsupported_grant_type", "Unsupported grant type: " + grantType);
                return;
            }

            JsonArray granted = new JsonArray();
            List<String> own = Arrays.asList(split(client.getString("scope")));
            Arrays.stream(split(context.request().getParam("scope"))).filter(own::contains).distinct().forEach(granted::add);
            long validity = client.getLong("access_token_validity", 36000L);
            String jti = UUID.randomUUID().toString();
            JsonObject claims = new JsonObject()
                    .put("client_id", clientId)
                    .put("scope", granted)
                    .put("authorities", new JsonArray(Arrays.asList((Object[]) split(client.getString("authorities")))))
                    .put("exp", System.currentTimeMillis() / 1000 + validity)
                    .put("jti", jti);
            String accessToken = signer.sign(claims, new JsonObject().put("algorithm", "RS256"));
            json(context, 200, new JsonObject()
                    .put("access_token", accessToken)
                    .put("token_type", "bearer")
                    .put("expires_in", validity)
                    .put("scope", String.join(" ", granted.getList()))
                    .put("jti", jti));
        });
    }

    private void checkToken(RoutingContext context) {
        try {
            JsonObject claims = verifier.decode(context.request().getParam("token"));
            if (claims.getLong("exp", 0L) <= System.currentTimeMillis() / 1000) {
                error(context, 400, "invalid_token", "Token has expired");
            } else {
                json(context, 200, claims);
            }
        } catch (RuntimeException e) {
            error(context, 400, "invalid_token", "Token was not recognised");
        }
    }

    private void findClient(RoutingContext context, String clientId, Handler<JsonObject> handler) {
        sqlClient.getConnection(conn -> {
            if (conn.failed()) {
                error(context, 500, "server_error", conn.cause().getMessage());
                return;
            }
            conn.result().queryWithParams(
                    "SELECT client_secret, scope, authorities, access_token_validity FROM oauth_client_details WHERE client_id = ?",
                    new JsonArray().add(String.valueOf(clientId)),
                    rs -> {
                        conn.result().close();
                        if (rs.failed()) {
                            error(context, 500, "server_error", rs.cause().getMessage());
                        } else {
                            handler.handle(rs.result().getNumRows() > 0 ? rs.result().getRows().get(0) : null);
                        }
                    });
        });
    }

    private static String[] split(String list) {
        return list == null ? new String[0] : list.split("[+, ]+");
    }

    private static void error(RoutingContext context, int status, String error, String description) {
        json(context, status, new JsonObject().put("error", error).put("error_description", description));
    }

    private static void json(RoutingContext context, int status, JsonObject body) {
        context.response().setStatusCode(status).putHeader("content-type", "application/json").end(body.encode());
    }
}
