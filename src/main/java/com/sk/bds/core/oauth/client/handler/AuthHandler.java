/*
 * Serves the HTTP side of an OAuth2 login service on Vert.x: browser login redirects,
 * authorization-code and client-credentials token exchange, token checks, and admin management of
 * users and scopes. Handlers answer from asynchronous callbacks of the SQL, HTTP, OAuth2 and JWT
 * clients built in the constructor. Three in-memory maps keyed by client id link the steps:
 * checkUser fills userStore and the session, authCode stores a one-time code, and getToken trades
 * that code for the cached or newly fetched token. Admin calls pass through checkHeaderToken,
 * which needs a valid bearer JWT whose client_id has logged in.
 */
package com.sk.bds.core.oauth.client.handler;

import com.sk.bds.core.oauth.client.constant.AuthConstants;
import com.sk.bds.core.oauth.client.entity.User;
import com.sk.bds.core.oauth.client.util.AuthCodeGen;
import com.sk.bds.core.oauth.client.util.KeyProvider;

import io.vertx.core.AsyncResult;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpClientResponse;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.auth.AuthProvider;
import io.vertx.ext.auth.jwt.JWTAuth;
import io.vertx.ext.auth.oauth2.AccessToken;
import io.vertx.ext.auth.oauth2.OAuth2Auth;
import io.vertx.ext.auth.oauth2.OAuth2ClientOptions;
import io.vertx.ext.auth.oauth2.OAuth2FlowType;
import io.vertx.ext.jdbc.JDBCClient;
import io.vertx.ext.sql.ResultSet;
import io.vertx.ext.sql.SQLClient;
import io.vertx.ext.sql.SQLConnection;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.Session;
import io.vertx.ext.web.sstore.SessionStore;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance owns its maps and clients, so routes bound to different instances don't share
 * logins or cached tokens. The maps are plain HashMaps that only the handlers below fill and
 * empty. Nothing expires them, so an entry stays until a login, a failed token check, an exchange,
 * an update or a delete replaces or removes it.
 */
public class AuthHandler {

    private static final Logger logger =
            LoggerFactory.getLogger(AuthHandler.class);

    private String authServer;
    /**
     * Config of the context current at construction; besides the constructor, createUser reads
     * token.expired from it on each request.
     */
    private JsonObject config;

    private JsonObject dbConfig;
    /**
     * Client id to the newest code from authCode; a new code overwrites the old one. getToken
     * deletes the entry whenever it reaches the comparison, whether or not the codes match, so
     * each code can be redeemed at most once.
     */
    private Map<String, String> codeStore;
    /**
     * Client id to the access token the OAuth2 server issued through getToken. authCode uses it to
     * skip the server while the token still verifies, and getToken returns it for a matching local
     * code; only the access_token string is kept.
     */
    private Map<String, String> tokenStore;
    /**
     * user_id to the User read from the database at login by checkUser; user_id doubles as the
     * OAuth2 client id everywhere else. checkHeaderToken rejects any token whose client_id has no
     * entry here, so users added by createUser are refused until they log in.
     */
    private Map<String, User> userStore;
    /**
     * Verifies JWTs with the key from KeyProvider.getKey(); authCode uses it for the cached token,
     * and validateTokenByKey and checkHeaderToken use it for incoming tokens, with no call to the
     * OAuth2 server needed for the check.
     */
    private AuthProvider authProvider;


    /**
     * Pool created with createShared, so instances created on the same Vertx reuse one data
     * source; each handler borrows a connection and closes it when its query callback finishes.
     */
    private SQLClient sqlClient;

    /**
     * Used only by validateToken to reach the server's check_token endpoint.
     */
    private HttpClient httpClient;

    /**
     * Reads auth.server and the jdbc.* settings from the config of the current context. All three
     * maps start empty: until checkUser runs, no user is logged in, so every call that goes
     * through checkHeaderToken fails.
     */
    public AuthHandler(Vertx vertx) {
        this.config = vertx.getOrCreateContext().config();
        this.codeStore = new HashMap<>();
        this.tokenStore = new HashMap<>();
        this.userStore = new HashMap<>();
        authServer = "http://" + config.getString("auth.server", "localhost:8080");

        // The key goes in as public-key, so this provider is used to verify tokens; in this class
        // tokens are only obtained from the OAuth2 server.
        JsonObject authConfig = new JsonObject().put("public-key", KeyProvider.getKey());
        authProvider = JWTAuth.create(vertx, authConfig);

        // The keys url, driver_class, user and password are the config names the Vert.x JDBC
        // client reads; each value comes from the matching jdbc.* entry, and a missing entry gives
        // null.
        dbConfig =
                new JsonObject()
                        .put("url", config.getString("jdbc.url"))
                        .put("driver_class", config.getString("jdbc.driver"))
                        .put("user", config.getString("jdbc.user"))
                        .put("password", config.getString("jdbc.password"));

        sqlClient = JDBCClient.createShared(vertx, dbConfig);
        httpClient = vertx.createHttpClient();
    }

    /**
     * Routes a browser by login state without rendering anything. A session with no clientId is
     * sent straight back to the callback with clientId and code both blank. Otherwise the browser
     * goes to /authCode with the session's clientId, where the code is issued.
     */
    public void checkLogin(RoutingContext context) {

        Session session = context.session();
        logger.info("Session ID: " + session.id());

        String callback = context.request().getParam("callback");

        String clientId = session.get("clientId");
        logger.info("callback: " + callback);
        // clientId enters the session only in checkUser and authCode, so its absence means this
        // browser hasn't logged in.
        if (clientId == null) {
            context.response()
                    .putHeader("Location", callback + "?clientId=&code=")
                    .setStatusCode(302)
                    .end();
        } else {
            try {
                callback = URLEncoder.encode(callback, "UTF-8");
                context.response()
                        .putHeader(
                                "Location", "/authCode?clientId=" + clientId +
                                        "&callback=" +
                                        callback)
                        .setStatusCode(302)
                        .end();
            } catch (Exception e) {
                logger.error(e.getMessage());
                context.fail(400);
            }
        }
    }

    /**
     * Starts a browser login. Without a clientId in the session the browser goes to the login page
     * with the encoded callback as a query parameter. With one, the login page is skipped and
     * checkLogin forwards the browser to /authCode.
     */
    public void login(RoutingContext context) {

        Session session = context.session();
        logger.info("Session ID: " + session.id());

        String callback = context.request().getParam("callback");
        logger.info("callback: " + callback);

        if (session.get("clientId") == null) {
            try {
                // Encoded for the same reason as in checkLogin; a missing callback throws here and
                // ends in a 400 through the catch.
                callback = URLEncoder.encode(callback, "UTF-8");
                context.response()
                        .putHeader("Location", AuthConstants.LOGIN_PAGE + "?callback=" + callback)
                        .setStatusCode(302)
                        .end();
            } catch (Exception e) {
                logger.error(e.getMessage());
                context.fail(400);
            }
        } else {
            // checkLogin reads the session and the callback again from the context, so nothing has
            // to be passed, and it ends the response itself.
            checkLogin(context);
        }
    }

    /**
     * Destroying the session removes its clientId and clientHost, so login shows the login page
     * again and verifySession no longer finds the session. The userStore, tokenStore and codeStore
     * entries for the client stay, so after the next login authCode can still reuse a cached token
     * that verifies.
     */
    public void logout(RoutingContext context) {

        Session session = context.session();
        logger.info("Session ID: " + session.id());

        session.destroy();

        // The callback is used exactly as received; it isn't encoded or decoded here.
        String callback = context.request().getParam("callback");
        context.response()
                .putHeader("Location", callback)
                .setStatusCode(302)
                .end();
    }

    /**
     * Issues a code to a logged-in client and redirects the browser back to its callback. With a
     * cached token that still verifies, the code is made locally and getToken later returns that
     * token for it. Otherwise the browser is sent to the OAuth2 server's authorization URL, and
     * the server's own code reaches the callback and is traded in getToken.
     */
    public void authCode(RoutingContext context) {

        // Saved into the session below so that verifySession can later require that lookups of
        // this session come from the same host.
        String clientHost = context.request().remoteAddress().host();

        Session session = context.session();

        logger.info("Session ID: " + session.id());

        String clientId = context.request().getParam("clientId");
        User user = userStore.get(clientId);
        // Both checks are needed: userStore is shared by all sessions, so only the session
        // comparison ties the request to this browser's login. A missing clientId gives
        // userStore.get(null), which a HashMap answers with null, so the || short-circuits to 401
        // before clientId.equals could throw.
        if (user == null || !clientId.equals(session.get("clientId"))) {
            context.response()
                    .setStatusCode(401)
                    .putHeader("content-type", "application/json")
                    .end(
                            new JsonObject()
                                    .put("error", "Authorization failed")
                                    .put("message", "Cannot find user.(not login)")
                                    .encode());
            return;
        }
        String scope = user.getScope();

        // A user whose scope column is null falls back to AuthConstants.DEFAULT_SCOPE; getToken
        // applies the same fallback, so both requests carry the same scope.
        if (scope == null) {
            scope = AuthConstants.DEFAULT_SCOPE;
        }

        try {
            String callback = URLDecoder.decode(context.request().getParam("callback"), "UTF-8");
            logger.info("callback: " + callback);

            // Built per request because the client id differs per user; only the authorization
            // path is set, since this step builds a URL and sends no request.
            OAuth2Auth oauth2 =
                    OAuth2Auth.create(
                            context.vertx(),
                            OAuth2FlowType.AUTH_CODE,
                            new OAuth2ClientOptions()
                                    .setClientID(clientId)
                                    .setSite(authServer)
                                    .setAuthorizationPath(AuthConstants.AUTHORIZATION_PATH));

            // Built before branching because both the no-token path and the invalid-token path
            // redirect to it. clientId is appended to redirect_uri so the code arrives at the
            // callback together with the client id, and commas in the scope become plus signs,
            // e.g. read,write becomes read+write.
            String authorization_uri =
                    oauth2.authorizeURL(
                            new JsonObject()
                                    .put(
                                            "redirect_uri",
                                            callback + "?clientId=" + clientId)
                                    .put("scope", scope.replace(",", "+")));

            // A cached token saves the trip through the server, but only once authProvider
            // confirms it still verifies.
            if (tokenStore.containsKey(clientId)) {
                String token = tokenStore.get(clientId);

                authProvider.authenticate(new JsonObject().put("jwt", token), res -> {
                    if (res.succeeded()) {
                        // The new code replaces any earlier one for this client, so only the
                        // latest code matches in getToken.
                        String authCode = AuthCodeGen.create(10);
                        codeStore.put(clientId, authCode);

                        // clientId already equals this value, as checked above; clientHost is what
                        // verifySession later compares against.
                        session.put("clientId", clientId);
                        session.put("clientHost", clientHost);

                        logger.info("result callback: " + callback);
                        context.response()
                                .putHeader(
                                        "Location",
                                        callback
                                                + "?clientId=" + clientId
                                                + "&code=" + authCode)
                                .setStatusCode(302)
                                .end();
                    } else {
                        // A cached token that no longer verifies, e.g. an expired one, is dropped
                        // so the next successful getToken stores a fresh one. A code issued
                        // earlier for this client stays in codeStore.
                        tokenStore.remove(clientId);
                        logger.error("invalid token");
                        logger.info("OAuth URI: " + authorization_uri);

                        session.put("clientId", clientId);
                        session.put("clientHost", clientHost);

                        context.response()
                                .putHeader("Location", authorization_uri)
                                .setStatusCode(302)
                                .end();
                    }
                });
            } else {
                // No cached token: the OAuth2 server must authorize, and its code comes back
                // through redirect_uri to the callback.
                logger.info("OAuth URI: " + authorization_uri);

                session.put("clientId", clientId);
                session.put("clientHost", clientHost);

                context.response()
                        .putHeader("Location", authorization_uri)
                        .setStatusCode(302)
                        .end();
            }
        } catch (Exception e) {
            // Catches failures thrown synchronously above, such as a null callback in decode;
            // exceptions inside the authenticate callback happen later and are not caught here.
            logger.error(e.getMessage());
            context.fail(400);
        }

    }

    /**
     * Trades a code for an access token in one of two ways. A code equal to the one authCode
     * stored is answered from tokenStore with no network call. Any other code is taken to come
     * from the OAuth2 server and is exchanged there, with the user's password as client secret,
     * and the token is cached. The reply is JSON with just access_token.
     */
    public void getToken(RoutingContext context) {

        String code = context.request().getParam("code");
        // A missing code goes to the route's failure handler with 400, unlike the JSON 401 replies
        // below.
        if (code == null) {
            context.fail(400);
            return;
        }

        String clientId = context.request().getParam("clientId");

        // Only userStore is checked here, not the session, so this call works without a session as
        // long as the user has logged in.
        User user = userStore.get(clientId);
        if (user == null) {
            context.response()
                    .setStatusCode(401)
                    .putHeader("content-type", "application/json")
                    .end(
                            new JsonObject()
                                    .put("error", "Authorization failed")
                                    .put("message", "Cannot find user.(not login)")
                                    .encode());
            return;
        }

        // The login password doubles as the OAuth2 client secret; updateUser writes a new password
        // into both the user's password and client_secret columns.
        String clientSecret = user.getPassword();
        String scope = user.getScope();

        if (scope == null) {
            scope = AuthConstants.DEFAULT_SCOPE;
        }

        String callback = context.request().getParam("callback");
        logger.info("callback: " + callback);


        // The stored code is removed before comparing, so it can be redeemed once and a wrong code
        // also consumes it; e.g. codeStore {u1: X} and code Y removes X and sends Y to the server.
        String storedCode = null;
        if (codeStore.containsKey(clientId)) {
            storedCode = codeStore.get(clientId);
            codeStore.remove(clientId);
        }

        // With no stored code, storedCode is null and code.equals(null) is false, so the code goes
        // to the server.
        if (code.equals(storedCode)) {
            if (tokenStore.containsKey(clientId)) {
                String accessToken = tokenStore.get(clientId);
                JsonObject result = new JsonObject();
                result.put("access_token", accessToken);
                context.response()
                        .setStatusCode(200)
                        .putHeader("content-type", "application/json")
                        .end(result.encode());
            } else {
                // Reached when the code matches but the token is gone, e.g. authCode found the
                // cached token invalid and removed it while an older code for the client was still
                // stored.
                context.response()
                        .setStatusCode(401)
                        .putHeader("content-type", "application/json")
                        .end(new JsonObject().put("error", "Authorization failed").put("message", "Cannot find token.").encode());
            }
        } else {
            // redirect_uri repeats the value from the authorization request, callback plus
            // ?clientId=, because OAuth2 servers compare the two; scope gets the same
            // comma-to-plus change as in authCode.
            JsonObject tokenConfig =
                    new JsonObject()
                            .put("code", code)
                            .put("scope", scope.replace(",", "+"))
                            .put("redirect_uri", callback + "?clientId=" + clientId);

            // Unlike in authCode, the client secret and token path are set, because this client
            // makes the token request itself.
            OAuth2Auth oauth2 =
                    OAuth2Auth.create(
                            context.vertx(),
                            OAuth2FlowType.AUTH_CODE,
                            new OAuth2ClientOptions()
                                    .setClientID(clientId)
                                    .setClientSecret(clientSecret)
                                    .setSite(authServer)
                                    .setTokenPath(AuthConstants.TOKEN_PATH));

            oauth2.getToken(
                    tokenConfig,
                    res -> {
                        // A rejection by the server and a failed connection both end here as a 401
                        // carrying the cause's message.
                        if (res.failed()) {
                            logger.error("Failed to get access token.");
                            context.response()
                                    .setStatusCode(401)
                                    .putHeader("content-type", "application/json")
                                    .end(
                                            new JsonObject()
                                                    .put("error", "Authorization failed")
                                                    .put("message", res.cause().getMessage())
                                                    .encode());

                        } else {
                            AccessToken token = res.result();
                            // Only the access_token string is taken from the principal; any other
                            // fields in it are neither cached nor returned.
                            String accessToken = token.principal().getString("access_token");

                            // Overwrites any earlier token for the client; authCode then reuses
                            // this one while it verifies.
                            tokenStore.put(clientId, accessToken);

                            JsonObject result = new JsonObject();
                            result.put("access_token", accessToken);
                            context.response()
                                    .setStatusCode(200)
                                    .putHeader("content-type", "application/json")
                                    .end(result.encode());
                        }
                    });
        }
    }

    /**
     * Runs the client-credentials grant with the clientId and clientSecret given as request
     * parameters. Nothing is read from or written to the maps or the session. The whole token
     * principal from the server is returned, whereas getToken returns only access_token.
     */
    public void getClientToken(RoutingContext context) {

        String clientId = context.request().getParam("clientId");
        String clientSecret = context.request().getParam("clientSecret");
        String scope = context.request().getParam("scope");
        if (scope == null) {
            scope = AuthConstants.DEFAULT_SCOPE;
        }

        OAuth2Auth oauth2 =
                OAuth2Auth.create(
                        context.vertx(),
                        OAuth2FlowType.CLIENT,
                        new OAuth2ClientOptions()
                                .setClientID(clientId)
                                .setClientSecret(clientSecret)
                                .setSite(authServer)
                                .setTokenPath(AuthConstants.TOKEN_PATH));

        // Commas become plus signs as in the other token calls, e.g. a,b is sent as a+b.
        JsonObject tokenConfig = new JsonObject().put("scope", scope.replace(",", "+"));

        oauth2.getToken(
                tokenConfig,
                res -> {
                    if (res.failed()) {
                        logger.error("Failed to get access token.");
                        context.response()
                                .setStatusCode(401)
                                .putHeader("content-type", "application/json")
                                .end(
                                        new JsonObject()
                                                .put("error", "Authorization failed")
                                                .put("message", res.cause().getMessage())
                                                .encode());

                    } else {
                        AccessToken token = res.result();

                        JsonObject tokenInfo = token.principal();

                        context.response()
                                .setStatusCode(200)
                                .putHeader("content-type", "application/json")
                                .end(tokenInfo.encode());
                    }
                });
    }

    /**
     * Delegates the check to the OAuth2 server's /oauth/check_token endpoint and relays its status
     * code and body, labelled as JSON whatever the server sent. The request body is taken as the
     * raw token and appended as it is, e.g. body abc gives /oauth/check_token?token=abc;
     * getBodyAsString only has content when a body handler ran on the route.
     */
    public void validateToken(RoutingContext context) {
        String token = context.getBodyAsString();
        logger.debug("validating token");

        String param = "token=" + token;

        // bodyHandler collects the whole server response before replying; if the server can't be
        // reached, the exceptionHandler answers 500 instead.
        httpClient
                .postAbs(
                        authServer + "/oauth/check_token?" + param,
                        res -> res.bodyHandler(
                                        body -> context.response()
                                                .setStatusCode(res.statusCode())
                                                .putHeader(
                                                        "content-type", "application/json")
                                                .end(body.toString())))
                .exceptionHandler(
                        e -> context.response()
                                .setStatusCode(500)
                                .putHeader("content-type", "application/json")
                                .end(
                                        new JsonObject()
                                                .put(
                                                        "error",
                                                        "OAuth2 server connection error")
                                                .put("message", e.getMessage())
                                                .encode()))
                .end();
    }

    /**
     * Verifies the token in the request body with the public key instead of asking the server. On
     * success the token's claims are returned as JSON; on failure a 401 with the library's
     * message.
     */
    public void validateTokenByKey(RoutingContext context) {

        authProvider.authenticate(new JsonObject().put("jwt", context.getBodyAsString()),
                                    res -> {
                                        if (res.succeeded()) {
                                            JsonObject result = res.result().principal();
                                            context.response()
                                                    .setStatusCode(200)
                                                    .putHeader("content-type", "application/json")
                                                    .end(result.encode());
                                        } else {
                                            context.response()
                                                    .setStatusCode(401)
                                                    .putHeader("content-type", "application/json")
                                                    .end(new JsonObject().put("error", res.cause().getMessage()).encode());
                                        }
                                    });
    }

    /**
     * Handles the login form: the posted id and password must match a user row. On a match the
     * User is cached in userStore and the session gets clientId, which login, checkLogin and
     * authCode all test; with no match the reply is a bare 401. A missing id or password field is
     * treated as an empty string.
     */
    public void checkUser( RoutingContext context) {

        JsonObject loginInfo;

        try {
            // Malformed JSON makes getBodyAsJson throw, answered with 400 before any database
            // work.
            loginInfo = context.getBodyAsJson();
        } catch (Exception e) {
            JsonObject errorMsg = new JsonObject().put("message", "Request Body is invalid.");
            context.response().setStatusCode(400).end(errorMsg.encode());
            return;
        }

        String userId = loginInfo.getString("id", "");
        String password = loginInfo.getString("password", "");

        // Both values are bound as parameters; the column order in this SELECT is what
        // result.getString(0) to getString(3) below rely on.
        String sql = "SELECT user_id, user_name, password, scope FROM user WHERE user_id = ? AND password = ?";
        JsonArray authInfo = new JsonArray().add(userId).add(password);

        sqlClient.getConnection(
                conn -> {
                    if (conn.failed()) {
                        context.response().setStatusCode(500)
                                .putHeader("content-type", "application/json")
                                .end(new JsonObject().put("error", "database connection error.").encode());
                    } else {
                        SQLConnection connection = conn.result();

                        connection.queryWithParams(
                                sql, authInfo,
                                rs -> {
                                    if (rs.failed()) {
                                        context.response().setStatusCode(500)
                                                .putHeader("content-type", "application/json")
                                                .end(new JsonObject().put("error", rs.cause().getMessage()).encode());
                                    } else if (rs.result().getNumRows() > 0) {
                                        // Only the first matching row is used; getNumRows above
                                        // guarantees one exists.
                                        JsonArray result = rs.result().getResults().get(0);
                                        User user = new User();
                                        user.setUserId(result.getString(0));
                                        user.setUserName(result.getString(1));
                                        user.setPassword(result.getString(2));
                                        user.setScope(result.getString(3));
                                        // A repeat login replaces the cached User with fresh
                                        // database values, which also refreshes the scope that
                                        // checkHeaderToken reports.
                                        userStore.put(user.getUserId(), user);
                                        // This session value is what authCode compares the
                                        // clientId parameter against.
                                        context.session().put("clientId", user.getUserId());
                                        context.response()
                                                .putHeader("content-type", "application/json")
                                                .end(new JsonObject().put("message", "login success").encode());
                                    } else {
                                        // Wrong credentials get a 401 with no body and leave the
                                        // session untouched.
                                        context.response().setStatusCode(401).end();
                                    }

                                    // Runs after whichever response was sent, returning the
                                    // connection to the pool; a failed getConnection has no
                                    // connection, so that branch has nothing to close.
                                    connection.close();
                                });
                    }
                });
    }

    /**
     * Returns the caller's cached User as JSON once checkHeaderToken accepts the bearer token. The
     * data comes from userStore, that is from the last login or updateUser, not from a fresh
     * database read.
     */
    public void getUserInfo(RoutingContext context) {
        String  authorization = context.request().headers().get(HttpHeaders.AUTHORIZATION);

        checkHeaderToken(authorization, ar -> {
                                            if (ar.succeeded()) {
                                                context.response().setStatusCode(200)
                                                        .putHeader("content-type", "application/json")
                                                        .end(ar.result().encode());
                                            } else {
                                                context.response().setStatusCode(401)
                                                        .putHeader("content-type", "application/json")
                                                        .end(new JsonObject().put("error", ar.cause().getMessage()).encode());
                                            }
        });
    }

    /**
     * Lists all users from the database for an admin caller. The caller's scope is read as a JSON
     * array from the cached User, and a non-admin gets 401 instead of the list. The password
     * column isn't selected, so it never appears in the reply.
     */
    public void getUserList(RoutingContext context) {
        String  authorization = context.request().headers().get(HttpHeaders.AUTHORIZATION);

        checkHeaderToken(authorization, ar -> {
                                            if (ar.succeeded()) {
                                                JsonObject userInfo = ar.result();
                                                JsonArray scope = userInfo.getJsonArray("scope");

                                                if (scope.contains(AuthConstants.ADMIN_SCOPE)) {
                                                    sqlClient.getConnection(
                                                            conn -> {
                                                                if (conn.failed()) {
                                                                    context.response().setStatusCode(500)
                                                                            .putHeader("content-type", "application/json")
                                                                            .end(new JsonObject().put("error", "database connection error.").encode());
                                                                } else {
                                                                    String sql = "SELECT user_id, user_name, scope FROM user";
                                                                    SQLConnection connection = conn.result();

                                                                    connection.query(
                                                                            sql,
                                                                            sqlRes -> {
                                                                                if (sqlRes.succeeded()) {
                                                                                    JsonArray result = new JsonArray();
                                                                                    // getRows gives each row as a JSON object keyed by
                                                                                    // column name, such as user_id, user_name and scope,
                                                                                    // and the rows are collected into one array.
                                                                                    for (JsonObject row : sqlRes.result().getRows()) {
                                                                                        result.add(row);
                                                                                    }
                                                                                    context.response().setStatusCode(200)
                                                                                            .putHeader("content-type", "application/json")
                                                                                            .end(result.encode());
                                                                                } else {
                                                                                    context.response().setStatusCode(500)
                                                                                            .putHeader("content-type", "application/json")
                                                                                            .end(new JsonObject().put("error", sqlRes.cause().getMessage()).encode());
                                                                                }

                                                                                // Closed after either outcome so the pooled
                                                                                // connection is returned.
                                                                                connection.close();
                                                                            });
                                                                }
                                                            });
                                                } else {
                                                    context.response().setStatusCode(401)
                                                            .putHeader("content-type", "application/json")
                                                            .end(new JsonObject().put("error", "not allowed to access user info").encode());
                                                }

                                            } else {
                                                context.response().setStatusCode(401)
                                                        .putHeader("content-type", "application/json")
                                                        .end(new JsonObject().put("error", ar.cause().getMessage()).encode());
                                            }
                                        }
        );
    }

    /**
     * Returns every scope row, ordered by category and then role. Unlike the handlers that change
     * users or scopes, it makes no checkHeaderToken call, so it needs no bearer token.
     */
    public void getScopes(RoutingContext context) {

        sqlClient.getConnection(
                conn -> {
                    if (conn.failed()) {
                        context.response().setStatusCode(500)
                                .putHeader("content-type", "application/json")
                                .end(new JsonObject().put("error", "database connection error.").encode());
                    } else {
                        String sql = "SELECT category, role, description FROM scope ORDER BY category, role ASC";
                        SQLConnection connection = conn.result();

                        connection.query(
                                sql,
                                sqlRes -> {
                                    if (sqlRes.succeeded()) {
                                        JsonArray result = new JsonArray();
                                        for (JsonObject row : sqlRes.result().getRows()) {
                                            result.add(row);
                                        }
                                        context.response().setStatusCode(200)
                                                .putHeader("content-type", "application/json")
                                                .end(result.encode());
                                    } else {
                                        context.response().setStatusCode(500)
                                                .putHeader("content-type", "application/json")
                                                .end(new JsonObject().put("error", sqlRes.cause().getMessage()).encode());
                                    }

                                    connection.close();
                                });
                    }
                });
    }

    /**
     * Creates a user row and its matching oauth_client_details row in one transaction, for an
     * admin caller only. Body checks come before the token check, so a malformed body gets 400
     * even without a token. The new user isn't put in userStore, so its tokens are refused by
     * checkHeaderToken until it logs in through checkUser.
     */
    public void createUser(RoutingContext context) {

        JsonObject userInfo;

        try {
            userInfo = context.getBodyAsJson();
        } catch (Exception e) {
            context.response().setStatusCode(400)
                    .putHeader("content-type", "application/json")
                    .end(new JsonObject().put("error", "Request Body is invalid.").encode());
            return;
        }

        // id, password and scope must be present and, by the next check, non-empty; e.g. a body
        // without scope fails here, and one whose scope is an empty string fails below. name is
        // optional.
        if (!userInfo.containsKey("id") ||
                !userInfo.containsKey("password") ||
                !userInfo.containsKey("scope")) {
            context.response().setStatusCode(400)
                    .putHeader("content-type", "application/json")
                    .end(new JsonObject().put("error", "Parameter is invalid.").encode());
            return;
        }

        if (userInfo.getString("id").length() == 0  ||
                userInfo.getString("password").length() == 0 ||
                userInfo.getString("scope").length() == 0) {
            context.response().setStatusCode(400)
                    .putHeader("content-type", "application/json")
                    .end(new JsonObject().put("error", "Parameter is invalid.").encode());
            return;
        }

        String  authorization = context.request().headers().get(HttpHeaders.AUTHORIZATION);

        checkHeaderToken(authorization, chkRes -> {
                                                            if (chkRes.succeeded()) {
                                                                JsonObject user = chkRes.result();

                                                                JsonArray scope = user.getJsonArray("scope");
                                                                // Only an admin may create users; the check uses the
                                                                // caller's cached scope from the database, not the
                                                                // token's claims.
                                                                if (!scope.contains(AuthConstants.ADMIN_SCOPE)) {
                                                                    context.response().setStatusCode(401)
                                                                            .putHeader("content-type", "application/json")
                                                                            .end(new JsonObject().put("error", "not allowed to create user (only for admin)").encode());
                                                                    return;
                                                                }

                                                                sqlClient.getConnection(
                                                                        conn -> {
                                                                            if (conn.failed()) {
                                                                                context.response().setStatusCode(500)
                                                                                        .putHeader("content-type", "application/json")
                                                                                        .end(new JsonObject().put("error", "database connection error.").encode());
                                                                            } else {
                                                                                SQLConnection connection = conn.result();

                                                                                // userFuture and authFuture each track one insert,
                                                                                // so a single commit or rollback below can decide
                                                                                // for both.
                                                                                Future<Void> userFuture = Future.future();
                                                                                // Positional VALUES: the four parameters must follow
                                                                                // the user table's column order.
                                                                                String userSql = "INSERT INTO user VALUES(?, ?, ?, ?)";
                                                                                JsonArray userParams = new JsonArray();

                                                                                userParams.add(userInfo.getString("id"));
                                                                                userParams.add(userInfo.getString("name"));
                                                                                userParams.add(userInfo.getString("password"));
                                                                                userParams.add(userInfo.getString("scope"));

                                                                                // Auto-commit is turned off on this connection
                                                                                // before the insert, so it stays uncommitted until
                                                                                // the commit below; the second insert does the same
                                                                                // on the same connection, putting both in one
                                                                                // transaction.
                                                                                connection.setAutoCommit(
                                                                                        false,
                                                                                        cRes -> {
                                                                                            if (cRes.succeeded()) {
                                                                                                connection.updateWithParams(
                                                                                                        userSql,
                                                                                                        userParams,
                                                                                                        res -> {
                                                                                                            if (res.succeeded()) {
                                                                                                                userFuture.complete();
                                                                                                            } else {
                                                                                                                userFuture.fail(res.cause());
                                                                                                            }
                                                                                                        });
                                                                                            } else {
                                                                                                userFuture.fail(cRes.cause());
                                                                                            }
                                                                                        });

                                                                                Future<Void> authFuture = Future.future();
                                                                                // Positional insert: each ? and null must line up
                                                                                // with the oauth_client_details columns in table
                                                                                // order; id, password and scope fill three of them
                                                                                // and the rest come from AuthConstants and config.
                                                                                String authSql =
                                                                                        "INSERT INTO oauth_client_details " +
                                                                                                "VALUES(?, null, ?, ?, ?, null, ?, ?, ?, null, ?)";
                                                                                JsonArray authParams = new JsonArray();

                                                                                authParams.add(userInfo.getString("id"));
                                                                                authParams.add(userInfo.getString("password"));
                                                                                authParams.add(userInfo.getString("scope"));
                                                                                authParams.add(AuthConstants.AUTHORIZED_GRANT_TYPES);
                                                                                authParams.add(AuthConstants.AUTHORITIES);
                                                                                // Token validity is stored as a number:
                                                                                // token.expired from config, or
                                                                                // AuthConstants.ACCESS_TOKEN_VALIDITY, is a string
                                                                                // parsed with Integer.parseInt, e.g. 3600 written as
                                                                                // text becomes the integer 3600.
                                                                                authParams.add(Integer.parseInt(config.getString("token.expired", AuthConstants.ACCESS_TOKEN_VALIDITY)));
                                                                                authParams.add(Integer.parseInt(AuthConstants.REFRESH_TOKEN_VALIDITY));
                                                                                authParams.add(AuthConstants.AUTO_APPROVE);

                                                                                connection.setAutoCommit(
                                                                                        false,
                                                                                        cRes -> {
                                                                                            if (cRes.succeeded()) {
                                                                                                connection.updateWithParams(
                                                                                                        authSql,
                                                                                                        authParams,
                                                                                                        res -> {
                                                                                                            if (res.succeeded()) {
                                                                                                                authFuture.complete();
                                                                                                            } else {
                                                                                                                authFuture.fail(res.cause());
                                                                                                            }
                                                                                                        });
                                                                                            } else {
                                                                                                authFuture.fail(cRes.cause());
                                                                                            }
                                                                                        });

                                                                                // all succeeds only if both inserts succeed; a
                                                                                // failure of either, e.g. a constraint violation in
                                                                                // one table, leads to the rollback branch, which
                                                                                // undoes the other insert too.
                                                                                CompositeFuture.all(userFuture, authFuture)
                                                                                        .setHandler(
                                                                                                ar -> {
                                                                                                    if (ar.succeeded()) {
                                                                                                        // The reply waits for the commit, so success is
                                                                                                        // reported only once both rows are stored; the
                                                                                                        // connection is closed after either outcome.
                                                                                                        connection.commit(cRes -> {
                                                                                                            if (cRes.succeeded()) {
                                                                                                                context.response()
                                                                                                                        .putHeader("content-type", "application/json")
                                                                                                                        .end(new JsonObject().put("message", "succeed to create new user").encode());

                                                                                                            } else {
                                                                                                                context.response().setStatusCode(500)
                                                                                                                        .putHeader("content-type", "application/json")
                                                                                                                        .end(new JsonObject().put("error", cRes.cause().getMessage()).encode());
                                                                                                            }

                                                                                                            connection.close();

                                                                                                        });
                                                                                                    } else {

                                                                                                        // After a successful rollback the reply carries the
                                                                                                        // insert's error; if the rollback fails too, its own
                                                                                                        // error is sent instead.
                                                                                                        connection.rollback(cRes -> {
                                                                                                            if (cRes.succeeded()) {
                                                                                                                context.response().setStatusCode(500)
                                                                                                                        .putHeader("content-type", "application/json")
                                                                                                                        .end(new JsonObject().put("error", ar.cause().getMessage()).encode());
                                                                                                            } else {
                                                                                                                context.response().setStatusCode(500)
                                                                                                                        .putHeader("content-type", "application/json")
                                                                                                                        .end(new JsonObject().put("error", cRes.cause().getMessage()).encode());
                                                                                                            }

                                                                                                            connection.close();

                                                                                                        });
                                                                                                    }
                                                                                                });
                                                                            }
                                                                        });
                                                            } else {
                                                                context.response().setStatusCode(401)
                                                                        .putHeader("content-type", "application/json")
                                                                        .end(new JsonObject().put("error", chkRes.cause().getMessage()).encode());
                                                            }
                                                        });
    }

    /**
     * Updates the user row and its oauth_client_details row for the id parameter in one
     * transaction, then refreshes the cache. An admin may change any user; others may change only
     * themselves and never the scope. Only non-empty name, password and scope fields are applied,
     * so an empty value leaves the column unchanged.
     */
    public void updateUser(RoutingContext context) {

        String userId = context.request().getParam("id");

        if (userId == null) {
            context.response().setStatusCode(400)
                    .putHeader("content-type", "application/json")
                    .end(new JsonObject().put("error", "Parameter is invalid.").encode());
            return;
        }

        JsonObject userInfo;

        try {
            userInfo = context.getBodyAsJson();
        } catch (Exception e) {
            context.response().setStatusCode(400)
                    .putHeader("content-type", "application/json")
                    .end(new JsonObject().put("error", "Request Body is invalid.").encode());
            return;
        }

        String  authorization = context.request().headers().get(HttpHeaders.AUTHORIZATION);

        checkHeaderToken(authorization, chkRes -> {
                                                            if (chkRes.succeeded()) {
                                                                JsonObject user = chkRes.result();

                                                                JsonArray userScope = user.getJsonArray("scope");
                                                                // Trace: non-admin u1 updating id u1 with only a
                                                                // password passes; with a non-empty scope, or when
                                                                // updating id u2, the condition is true and the
                                                                // reply is 401. For an admin the first term is
                                                                // false, so the request always passes.
                                                                if (!userScope.contains(AuthConstants.ADMIN_SCOPE) &&
                                                                    (!user.getString("user_id").equals(userId) ||
                                                                     userInfo.getString("scope", "").length() != 0)) {
                                                                    context.response().setStatusCode(401)
                                                                            .putHeader("content-type", "application/json")
                                                                            .end(new JsonObject().put("error", "not allowed to update user (only for admin)").encode());
                                                                    return;
                                                                }

                                                                sqlClient.getConnection(
                                                                        conn -> {
                                                                            if (conn.failed()) {
                                                                                context.response().setStatusCode(500)
                                                                                        .putHeader("content-type", "application/json")
                                                                                        .end(new JsonObject().put("error", "database connection error.").encode());
                                                                            } else {

                                                                                SQLConnection connection = conn.result();

                                                                                // The SET clause is built from the fields given,
                                                                                // each adding "col = ?," and its value in the same
                                                                                // order, and the trailing comma is then cut; e.g.
                                                                                // name and password give user_name = ?,password = ?
                                                                                // with params [name, password, id].
                                                                                String userCond = "";
                                                                                JsonArray userParams = new JsonArray();

                                                                                if (userInfo.containsKey("name")) {
                                                                                    String userName = userInfo.getString("name");
                                                                                    if (userName.length() != 0) {
                                                                                        userCond += "user_name = ?,";
                                                                                        userParams.add(userName);
                                                                                    }
                                                                                }

                                                                                if (userInfo.containsKey("password")) {
                                                                                    String password = userInfo.getString("password");
                                                                                    if (password.length() != 0) {
                                                                                        userCond += "password = ?,";
                                                                                        userParams.add(password);
                                                                                    }
                                                                                }

                                                                                if (userInfo.containsKey("scope")) {
                                                                                    String scope = userInfo.getString("scope");
                                                                                    if (scope.length() != 0) {
                                                                                        userCond += "scope = ?,";
                                                                                        userParams.add(scope);
                                                                                    }
                                                                                }

                                                                                // When no user column changes, userFuture completes
                                                                                // at once, so the statement is skipped and the
                                                                                // CompositeFuture below still fires.
                                                                                Future<Void> userFuture = Future.future();
                                                                                if (userCond.length() > 0) {
                                                                                    userCond = userCond.substring(0, userCond.length() - 1);

                                                                                    String userSql = "UPDATE user SET " + userCond + " WHERE user_id = ?";

                                                                                    // id goes last because it fills the WHERE
                                                                                    // placeholder after all SET values.
                                                                                    userParams.add(userId);

                                                                                    connection.setAutoCommit(
                                                                                            false,
                                                                                            cRes -> {
                                                                                                if (cRes.succeeded()) {
                                                                                                    connection.updateWithParams(
                                                                                                            userSql,
                                                                                                            userParams,
                                                                                                            res -> {
                                                                                                                if (res.succeeded()) {
                                                                                                                    userFuture.complete();
                                                                                                                } else {
                                                                                                                    userFuture.fail(res.cause());
                                                                                                                }
                                                                                                            });
                                                                                                } else {
                                                                                                    userFuture.fail(cRes.cause());
                                                                                                }
                                                                                            });
                                                                                } else {
                                                                                    userFuture.complete();
                                                                                }

                                                                                // oauth_client_details mirrors only password, as
                                                                                // client_secret, and scope; name has no counterpart
                                                                                // there, so a name-only update leaves this table
                                                                                // untouched.
                                                                                String  authCond = "";
                                                                                JsonArray authParams = new JsonArray();

                                                                                if (userInfo.containsKey("password")) {
                                                                                    String password = userInfo.getString("password");
                                                                                    if (password.length() != 0) {
                                                                                        authCond += "client_secret = ?,";
                                                                                        authParams.add(password);
                                                                                    }
                                                                                }

                                                                                if (userInfo.containsKey("scope")) {
                                                                                    String scope = userInfo.getString("scope");
                                                                                    if (scope.length() != 0) {
                                                                                        authCond += "scope = ?,";
                                                                                        authParams.add(scope);
                                                                                    }
                                                                                }

                                                                                Future<Void> authFuture = Future.future();
                                                                                if (authCond.length() > 0) {
                                                                                    authCond = authCond.substring(0, authCond.length() - 1);

                                                                                    String authSql =
                                                                                            "UPDATE oauth_client_details SET " + authCond + " WHERE client_id = ?";

                                                                                    authParams.add(userId);

                                                                                    connection.setAutoCommit(
                                                                                            false,
                                                                                            cRes -> {
                                                                                                if (cRes.succeeded()) {
                                                                                                    connection.updateWithParams(
                                                                                                            authSql,
                                                                                                            authParams,
                                                                                                            res -> {
                                                                                                                if (res.succeeded()) {
                                                                                                                    authFuture.complete();
                                                                                                                } else {
                                                                                                                    authFuture.fail(res.cause());
                                                                                                                }
                                                                                                            });
                                                                                                } else {
                                                                                                    authFuture.fail(cRes.cause());
                                                                                                }
                                                                                            });
                                                                                } else {
                                                                                    authFuture.complete();
                                                                                }

                                                                                // Both updates, or their skips, must succeed before
                                                                                // the commit; otherwise everything is rolled back.
                                                                                CompositeFuture.all(userFuture, authFuture)
                                                                                        .setHandler(
                                                                                                ar -> {
                                                                                                    if (ar.succeeded()) {
                                                                                                        connection.commit(
                                                                                                                cRes -> {
                                                                                                                    if (cRes.succeeded()) {

                                                                                                                        // Only a user already cached is refreshed, by
                                                                                                                        // editing the object from clone() with the same
                                                                                                                        // non-empty fields and putting it back; an uncached
                                                                                                                        // user picks up the new values at the next login.
                                                                                                                        if (userStore.containsKey(userId)) {
                                                                                                                            User userObj = userStore.get(userId).clone();

                                                                                                                            if (userInfo.containsKey("name")) {
                                                                                                                                String userName = userInfo.getString("name");
                                                                                                                                if (userName.length() != 0) {
                                                                                                                                    userObj.setUserName(userName);
                                                                                                                                }
                                                                                                                            }

                                                                                                                            if (userInfo.containsKey("password")) {
                                                                                                                                String password = userInfo.getString("password");
                                                                                                                                if (password.length() != 0) {
                                                                                                                                    userObj.setPassword(password);
                                                                                                                                }
                                                                                                                            }

                                                                                                                            if (userInfo.containsKey("scope")) {
                                                                                                                                String scope = userInfo.getString("scope");
                                                                                                                                if (scope.length() != 0) {
                                                                                                                                    userObj.setScope(scope);
                                                                                                                                }
                                                                                                                            }

                                                                                                                            userStore.put(userId, userObj);
                                                                                                                        }

                                                                                                                        // remove related OAuth token and code
                                                                                                                        tokenStore.remove(userId);
                                                                                                                        // Dropping the token and code sends the next
                                                                                                                        // authCode through the OAuth2 server, so a new token
                                                                                                                        // is obtained with the changed secret or scope.
                                                                                                                        codeStore.remove(userId);

                                                                                                                        context.response()
                                                                                                                                .putHeader("content-type", "application/json")
                                                                                                                                .end(new JsonObject().put("message", "succeed to update user").encode());

                                                                                                                    } else {
                                                                                                                        context.response().setStatusCode(500)
                                                                                                                                .putHeader("content-type", "application/json")
                                                                                                                                .end(new JsonObject().put("error", cRes.cause().getMessage()).encode());
                                                                                                                    }

                                                                                                                    connection.close();

                                                                                                                });
                                                                                                    } else {

                                                                                                        // Same error reporting as in createUser: the
                                                                                                        // update's error after a good rollback, otherwise
                                                                                                        // the rollback's own error.
                                                                                                        connection.rollback(
                                                                                                                cRes -> {
                                                                                                                    if (cRes.succeeded()) {
                                                                                                                        context.response().setStatusCode(500)
                                                                                                                                .putHeader("content-type", "application/json")
                                                                                                                                .end(new JsonObject().put("error", ar.cause().getMessage()).encode());
                                                                                                                    } else {
                                                                                                                        context.response().setStatusCode(500)
                                                                                                                                .putHeader("content-type", "application/json")
                                                                                                                                .end(new JsonObject().put("error", cRes.cause().getMessage()).encode());
                                                                                                                    }

                                                                                                                    connection.close();

                                                                                                                });
                                                                                                    }
                                                                                                });
                                                                            }
                                                                        });
                                                            } else {
                                                                context.response().setStatusCode(401)
                                                                        .putHeader("content-type", "application/json")
                                                                        .end(new JsonObject().put("error", chkRes.cause().getMessage()).encode());
                                                            }
                                                        });
    }

    /**
     * Deletes the user row and its oauth_client_details row in one transaction for an admin
     * caller, then clears the cached entries. An id that matches no row deletes nothing and still
     * reports success, since a DELETE of zero rows is not an error.
     */
    public void deleteUser(RoutingContext context) {

        String userId = context.request().getParam("id");

        // Only a missing id is rejected here; an empty one still reaches the database.
        if (userId == null) {
            context.response().setStatusCode(400)
                    .putHeader("content-type", "application/json")
                    .end(new JsonObject().put("error", "Parameter is invalid.").encode());
            return;
        }

        String  authorization = context.request().headers().get(HttpHeaders.AUTHORIZATION);

        checkHeaderToken(authorization, chkRes -> {
                                                            if (chkRes.succeeded()) {
                                                                JsonObject user = chkRes.result();

                                                                JsonArray scope = user.getJsonArray("scope");
                                                                if (!scope.contains(AuthConstants.ADMIN_SCOPE)) {
                                                                    context.response().setStatusCode(401)
                                                                            .putHeader("content-type", "application/json")
                                                                            .end(new JsonObject().put("error", "not allowed to delete user (only for admin)").encode());
                                                                    return;
                                                                }

                                                                sqlClient.getConnection(
                                                                        conn -> {
                                                                            if (conn.failed()) {
                                                                                context.response().setStatusCode(500)
                                                                                        .putHeader("content-type", "application/json")
                                                                                        .end(new JsonObject().put("error", "database connection error.").encode());
                                                                            } else {

                                                                                SQLConnection connection = conn.result();

                                                                                Future<Void> userFuture = Future.future();
                                                                                String userSql = "DELETE FROM user WHERE user_id = ?";
                                                                                JsonArray userParams = new JsonArray();

                                                                                userParams.add(userId);

                                                                                connection.setAutoCommit(
                                                                                        false,
                                                                                        cRes -> {
                                                                                            if (cRes.succeeded()) {
                                                                                                connection.updateWithParams(
                                                                                                        userSql,
                                                                                                        userParams,
                                                                                                        res -> {
                                                                                                            if (res.succeeded()) {
                                                                                                                userFuture.complete();
                                                                                                            } else {
                                                                                                                userFuture.fail(res.cause());
                                                                                                            }
                                                                                                        });
                                                                                            } else {
                                                                                                userFuture.fail(cRes.cause());
                                                                                            }
                                                                                        });

                                                                                Future<Void> authFuture = Future.future();
                                                                                String authSql =
                                                                                        "DELETE FROM oauth_client_details WHERE client_id = ?";
                                                                                JsonArray authParams = new JsonArray();

                                                                                authParams.add(userId);

                                                                                connection.setAutoCommit(
                                                                                        false,
                                                                                        cRes -> {
                                                                                            if (cRes.succeeded()) {
                                                                                                connection.updateWithParams(
                                                                                                        authSql,
                                                                                                        authParams,
                                                                                                        res -> {
                                                                                                            if (res.succeeded()) {
                                                                                                                authFuture.complete();
                                                                                                            } else {
                                                                                                                authFuture.fail(res.cause());
                                                                                                            }
                                                                                                        });
                                                                                            } else {
                                                                                                authFuture.fail(cRes.cause());
                                                                                            }
                                                                                        });

                                                                                CompositeFuture.all(userFuture, authFuture)
                                                                                        .setHandler(
                                                                                                ar -> {
                                                                                                    if (ar.succeeded()) {
                                                                                                        connection.commit(cRes -> {
                                                                                                            if (cRes.succeeded()) {

                                                                                                                // Removing the cached User makes checkHeaderToken
                                                                                                                // reject this user's tokens at once, even ones that
                                                                                                                // would still verify, with Not allowed access. Need
                                                                                                                // login.
                                                                                                                userStore.remove(userId);

                                                                                                                // remove related OAuth token and code
                                                                                                                tokenStore.remove(userId);
                                                                                                                codeStore.remove(userId);
                                                                                                                context.response()
                                                                                                                        .putHeader("content-type", "application/json")
                                                                                                                        .end(new JsonObject().put("message", "succeed to delete user").encode());

                                                                                                            } else {
                                                                                                                context.response().setStatusCode(500)
                                                                                                                        .putHeader("content-type", "application/json")
                                                                                                                        .end(new JsonObject().put("error", cRes.cause().getMessage()).encode());
                                                                                                            }

                                                                                                            connection.close();

                                                                                                        });
                                                                                                    } else {

                                                                                                        connection.rollback(cRes -> {
                                                                                                            if (cRes.succeeded()) {
                                                                                                                context.response().setStatusCode(500)
                                                                                                                        .putHeader("content-type", "application/json")
                                                                                                                        .end(new JsonObject().put("error", ar.cause().getMessage()).encode());
                                                                                                            } else {
                                                                                                                context.response().setStatusCode(500)
                                                                                                                        .putHeader("content-type", "application/json")
                                                                                                                        .end(new JsonObject().put("error", cRes.cause().getMessage()).encode());
                                                                                                            }

                                                                                                            connection.close();
                                                                                                        });
                                                                                                    }
                                                                                                });
                                                                            }
                                                                        });
                                                            } else {
                                                                context.response().setStatusCode(401)
                                                                        .putHeader("content-type", "application/json")
                                                                        .end(new JsonObject().put("error", chkRes.cause().getMessage()).encode());
                                                            }
                                                        });
    }

    /**
     * Turns an Authorization header into the caller's cached User as JSON, or into a failure with
     * a short message. The header must be a scheme, a space and a token, with the scheme bearer in
     * any case, e.g. Bearer abc gives token abc. A header of just Bearer has no second element, so
     * the array access throws and the result is Invalid token. The verified token's client_id must
     * then be in userStore.
     */
    public void checkHeaderToken(String  authorization, Handler<AsyncResult<JsonObject>> resultHandler) {

        if (authorization == null) {
            resultHandler.handle(Future.failedFuture("Access_token is empty."));
            return;
        }

        String scheme;
        String token;

        try {
            String[]  authValue = authorization.split(" ");
            scheme = authValue[0];
            token = authValue[1];
        } catch (Exception e) {
            resultHandler.handle(Future.failedFuture("Invalid token"));
            return;
        }

        if (!scheme.equalsIgnoreCase("bearer")) {
            resultHandler.handle(Future.failedFuture("Token is not bearer."));
            return;
        }

        authProvider.authenticate(new JsonObject().put("jwt", token), res -> {
            if (res.succeeded()) {
                JsonObject authResult = res.result().principal();
                // The JSON handed back is the cached User's, not the token's claims, so callers
                // check the scope loaded from the database at login rather than any scope inside
                // the token.
                String clientId = authResult.getString("client_id");
                User user = userStore.get(clientId);
                if (user == null) {
                    resultHandler.handle(Future.failedFuture("Not allowed access. Need login."));
                } else {
                    resultHandler.handle(Future.succeededFuture(user.toJsonObject()));
                }
            } else {
                // Every verification failure, including a bad signature, is reported with the same
                // expired message.
                resultHandler.handle(Future.failedFuture("Access token is expired."));
            }
        });
    }


    /**
     * Redirects to the fixed user-management page; the session is only used to log its id.
     */
    public void userMgmt( RoutingContext context) {

        Session session = context.session();
        logger.info("Session ID: " + session.id());

        context.response()
                .putHeader("Location", AuthConstants.USER_MGMT_PAGE)
                .setStatusCode(302)
                .end();
    }

    /**
     * Same as userMgmt but for the scope-management page.
     */
    public void scopeMgmt( RoutingContext context) {

        Session session = context.session();
        logger.info("Session ID: " + session.id());

        context.response()
                .putHeader("Location", AuthConstants.SCOPE_MGMT_PAGE)
                .setStatusCode(302)
                .end();
    }


    /**
     * Redirects to the admin page, carrying over the query string. Splitting on ? keeps only the
     * part between the first and second question mark, e.g. /admin?tab=users gives
     * ADMIN_PAGE/?tab=users, and /admin?a?b gives ADMIN_PAGE/?a.
     */
    public void admin( RoutingContext context) {

        Session session = context.session();
        logger.info("Session ID: " + session.id());
        String adminPage = AuthConstants.ADMIN_PAGE;

        String[] query = context.request().uri().split("\\?");

        if (query.length > 1) {
            System.out.println(query[1]);
            adminPage = adminPage + "/?" + query[1];
        }
        context.response()
                .putHeader("Location", adminPage)
                .setStatusCode(302)
                .end();
    }

    /**
     * Confirms that the session id in the request body exists in the given store and belongs to
     * the calling host. The reply is 200 with id and host on a match, 401 for another host, 404 if
     * there is no session, and 500 if the store lookup fails. A session that never went through
     * authCode has no clientHost, so equals(null) is false and the reply is 401.
     */
    public void verifySession(RoutingContext context, SessionStore store) {

        String clientHost = context.request().remoteAddress().host();

        store.get(context.getBodyAsString(), res -> {
            if (res.succeeded()) {
                Session session = res.result();
                if (session != null) {
                    String host = session.get("clientHost");

                    if (clientHost.equals(host)) {
                        context.response()
                                .putHeader("content-type", "application/json")
                                .end(new JsonObject().put("sessionId", session.id())
                                                        .put("clientHost", clientHost)
                                                        .encode());
                    } else {
                        context.response().setStatusCode(401)
                                .putHeader("content-type", "application/json")
                                .end(new JsonObject().put("error", "invalid session").encode());
                    }
                } else {
                    context.response().setStatusCode(404)
                            .putHeader("content-type", "application/json")
                            .end(new JsonObject().put("error", "not found session").encode());
                }
            } else {
                context.response().setStatusCode(500)
                        .putHeader("content-type", "application/json")
                        .end(new JsonObject().put("error", res.cause().getMessage()).encode());
            }
        });
    }

    /**
     * Adds one scope row for an admin caller from a body scope written as category:role, plus an
     * optional description. The format is only checked after a connection is taken, so the else
     * branch closes that connection before answering 400.
     */
    public void createScope(RoutingContext context) {

        JsonObject scopeInfo;

        try {
            scopeInfo = context.getBodyAsJson();
        } catch (Exception e) {
            context.response().setStatusCode(400)
                    .putHeader("content-type", "application/json")
                    .end(new JsonObject().put("error", "Request Body is invalid.").encode());
            return;
        }

        if (!scopeInfo.containsKey("scope")) {
            context.response().setStatusCode(400)
                    .putHeader("content-type", "application/json")
                    .end(new JsonObject().put("error", "Parameter is invalid.").encode());
            return;
        }

        if (scopeInfo.getString("scope").length() == 0) {
            context.response().setStatusCode(400)
                    .putHeader("content-type", "application/json")
                    .end(new JsonObject().put("error", "Parameter is invalid.").encode());
            return;
        }

        String  authorization = context.request().headers().get(HttpHeaders.AUTHORIZATION);

        checkHeaderToken(authorization, chkRes -> {
                                                        if (chkRes.succeeded()) {
                                                            JsonObject user = chkRes.result();

                                                            JsonArray scope = user.getJsonArray("scope");
                                                            if (!scope.contains(AuthConstants.ADMIN_SCOPE)) {
                                                                context.response().setStatusCode(401)
                                                                        .putHeader("content-type", "application/json")
                                                                        .end(new JsonObject().put("error", "not allowed to create scope (only for admin)").encode());
                                                                return;
                                                            }


                                                            sqlClient.getConnection(
                                                                    conn -> {
                                                                        if (conn.failed()) {
                                                                            context.response().setStatusCode(500)
                                                                                    .putHeader("content-type", "application/json")
                                                                                    .end(new JsonObject().put("error", "database connection error.").encode());
                                                                        } else {
                                                                            // Split on colons: user:read gives category user and
                                                                            // role read; a:b:c stores a and b and drops c; a
                                                                            // value with no colon yields one part and is
                                                                            // rejected.
                                                                            String[] fullScope = scopeInfo.getString("scope").split(":");

                                                                            if (fullScope.length > 1) {
                                                                                SQLConnection connection = conn.result();

                                                                                String sql = "INSERT INTO scope(category, role, description) VALUES(?, ?, ?)";
                                                                                JsonArray params = new JsonArray();

                                                                                params.add(fullScope[0]);
                                                                                params.add(fullScope[1]);
                                                                                params.add(scopeInfo.getString("description"));

                                                                                // A single statement, so no transaction is opened;
                                                                                // the connection is closed after either reply.
                                                                                connection.updateWithParams(sql, params,
                                                                                        res -> {
                                                                                            if (res.succeeded()) {
                                                                                                context.response()
                                                                                                        .putHeader("content-type", "application/json")
                                                                                                        .end(new JsonObject().put("message", "succeed to create new scope").encode());
                                                                                            } else {
                                                                                                context.response().setStatusCode(500)
                                                                                                        .putHeader("content-type", "application/json")
                                                                                                        .end(new JsonObject().put("error", res.cause().getMessage()).encode());
                                                                                            }

                                                                                            connection.close();
                                                                                        });
                                                                            } else {
                                                                                conn.result().close();
                                                                                context.response().setStatusCode(400)
                                                                                        .putHeader("content-type", "application/json")
                                                                                        .end(new JsonObject().put("error", "Scope definition format is wrong.").encode());
                                                                            }
                                                                        }
                                                                    });
                                                        } else {
                                                            context.response().setStatusCode(401)
                                                                    .putHeader("content-type", "application/json")
                                                                    .end(new JsonObject().put("error", chkRes.cause().getMessage()).encode());
                                                        }
        });

    }

    /**
     * Deletes the scope row named by the scope parameter in category:role form, for an admin
     * caller. Parsing follows createScope, and a pair that matches no row still reports success,
     * because a zero-row DELETE is not an error.
     */
    public void deleteScope(RoutingContext context) {

        String scope = context.request().getParam("scope");
        logger.debug("scope: " + scope);

        // Only a missing parameter is refused here; a badly formed value is found only after the
        // token and connection checks.
        if (scope == null) {
            context.response().setStatusCode(400)
                    .putHeader("content-type", "application/json")
                    .end(new JsonObject().put("error", "Parameter is invalid.").encode());
            return;
        }

        String  authorization = context.request().headers().get(HttpHeaders.AUTHORIZATION);

        checkHeaderToken(authorization, chkRes -> {
            if (chkRes.succeeded()) {
                JsonObject user = chkRes.result();

                JsonArray userScope = user.getJsonArray("scope");
                if (!userScope.contains(AuthConstants.ADMIN_SCOPE)) {
                    context.response().setStatusCode(401)
                            .putHeader("content-type", "application/json")
                            .end(new JsonObject().put("error", "not allowed to delete scope (only for admin)").encode());
                    return;
                }


                sqlClient.getConnection(
                        conn -> {
                            if (conn.failed()) {
                                context.response().setStatusCode(500)
                                        .putHeader("content-type", "application/json")
                                        .end(new JsonObject().put("error", "database connection error.").encode());
                            } else {
                                String[] fullScope = scope.split(":");

                                if (fullScope.length > 1) {
                                    SQLConnection connection = conn.result();

                                    String sql = "DELETE FROM scope WHERE category = ? AND role = ?";
                                    JsonArray params = new JsonArray();

                                    params.add(fullScope[0]);
                                    params.add(fullScope[1]);

                                    connection.updateWithParams(sql, params,
                                            res -> {
                                                if (res.succeeded()) {
                                                    context.response()
                                                            .putHeader("content-type", "application/json")
                                                            .end(new JsonObject().put("message", "succeed to delete scope").encode());
                                                } else {
                                                    context.response().setStatusCode(500)
                                                            .putHeader("content-type", "application/json")
                                                            .end(new JsonObject().put("error", res.cause().getMessage()).encode());
                                                }

                                                connection.close();
                                            });
                                } else {
                                    conn.result().close();
                                    context.response().setStatusCode(400)
                                            .putHeader("content-type", "application/json")
                                            .end(new JsonObject().put("error", "Scope definition format is wrong.").encode());
                                }
                            }
                        });
            } else {
                context.response().setStatusCode(401)
                        .putHeader("content-type", "application/json")
                        .end(new JsonObject().put("error", chkRes.cause().getMessage()).encode());
            }
        });

    }

}
