/*
 * Starts the HTTP server for the SSO service. It builds a Vert.x router whose catch-all handlers
 * run in registration order: body parsing, CORS, cookies, then sessions. It serves static pages
 * under /web and binds each endpoint path to a method on one shared AuthHandler. The session store
 * created here is also passed to the verifySession endpoint, so that handler sees the same
 * in-memory sessions the session handler writes. The start future completes or fails only once the
 * listen result arrives.
 */
package com.sk.bds.core.oauth.client.verticle;

import com.sk.bds.core.oauth.client.constant.AuthConstants;
import com.sk.bds.core.oauth.client.handler.AuthHandler;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.http.HttpMethod;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.handler.BodyHandler;
import io.vertx.ext.web.handler.CookieHandler;
import io.vertx.ext.web.handler.CorsHandler;
import io.vertx.ext.web.handler.SessionHandler;
import io.vertx.ext.web.handler.StaticHandler;
import io.vertx.ext.web.sstore.LocalSessionStore;
import io.vertx.ext.web.sstore.SessionStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthClientVerticle extends AbstractVerticle {
    private static final Logger logger = LoggerFactory.getLogger(OAuthClientVerticle.class);

    @Override
    public void start(Future<Void> future) throws Exception {

        Router router = Router.router(vertx);

        // 모든 요청에 대해서 Body Handler 추가
        router.route().handler(BodyHandler.create());

        // Exception Handler 설정
        vertx.exceptionHandler(throwable -> {
            // Logs the failure at error level, then logs at debug level only the stack frames from
            // classes under com.sk.bds.core.
            logger.error("SEVERE: " + throwable.toString());
            StackTraceElement[] elements = throwable.getStackTrace();
            for (StackTraceElement element : elements) {
                if (element.getClassName().startsWith("com.sk.bds.core")) {
                    logger.debug("Stack Trace: " + element.toString());
                }
            }
        });

        // CORS Handler 설정
        router.route().handler(CorsHandler.create("*")
                .allowedMethod(HttpMethod.GET)
                .allowedMethod(HttpMethod.POST)
                .allowedMethod(HttpMethod.PUT)
                .allowedMethod(HttpMethod.DELETE)
                .allowedHeader("Authorization")
                .allowedHeader("Content-Type"));

        // Cookie Handler 설정
        router.route().handler(CookieHandler.create());

        // Session Handler 설정
        SessionStore store = LocalSessionStore.create(vertx);
        SessionHandler sessionHandler = SessionHandler.create(store);
        // The config value and its default are in seconds, and multiplying by 1000 gives
        // milliseconds, so the default 1800 becomes 1800000. A non-numeric value throws
        // NumberFormatException and aborts start.
        sessionHandler.setSessionTimeout(Long.parseLong(config().getString("session.timeout", AuthConstants.DEFAULT_SESSION_TIMEOUT)) * 1000L);
        // Registered after the cookie handler because the session handler relies on the session
        // cookie that handler parses.
        router.route().handler(sessionHandler);

        // Default Static Handler 설정
        router.route("/web/*").handler(StaticHandler.create());

        // Authorization Handler 설정
        AuthHandler authHandler = new AuthHandler(vertx);
        // Routes registered with route() accept any HTTP method, while the get, post, put and
        // delete routes accept only that method.
        router.route("/checkLogin").handler(authHandler::checkLogin);
        router.route("/login").handler(authHandler::login);
        router.route("/userMgmt").handler(authHandler::userMgmt);
        router.route("/scopeMgmt").handler(authHandler::scopeMgmt);
        router.route("/admin").handler(authHandler::admin);
        router.route("/logout").handler(authHandler::logout);
        router.route("/authCode").handler(authHandler::authCode);
        router.get("/getToken").handler(authHandler::getToken);
        router.get("/getClientToken").handler(authHandler::getClientToken);
        router.post("/validateToken").handler(authHandler::validateToken);
        router.post("/validateTokenByKey").handler(authHandler::validateTokenByKey);
        router.route("/checkUser").handler(authHandler::checkUser);
        // A lambda rather than a method reference, because verifySession also needs the session
        // store.
        router.post("/verifySession").handler(context -> authHandler.verifySession(context, store));
        router.get("/getUserInfo").handler(authHandler::getUserInfo);
        router.get("/getUserList").handler(authHandler::getUserList);
        router.get("/getScopes").handler(authHandler::getScopes);

        // Create API Handler 설정
        router.post("/user").handler(authHandler::createUser);
        // The :id and :scope segments become path parameters on the routing context.
        router.put("/user/:id").handler(authHandler::updateUser);
        router.delete("/user/:id").handler(authHandler::deleteUser);
        router.post("/scope").handler(authHandler::createScope);
        router.delete("/scope/:scope").handler(authHandler::deleteScope);

        String httpHost = config().getString("http.host");
        // Neither setting has a default; a missing port makes parseInt throw, so start fails
        // before the server is created.
        int httpPort = Integer.parseInt(config().getString("http.port"));

        // Http Server 시작
        vertx.createHttpServer()
                .requestHandler(router::accept)
                .listen(httpPort, httpHost, ar -> {
                    // Completing or failing the future tells Vert.x whether the deployment
                    // succeeded.
                    if (ar.succeeded()) {
                        future.complete();
                        logger.info("SSO Server [" + Thread.currentThread().getName() + "] is running on port : " + httpPort);
                    } else {
                        future.fail(ar.cause());
                        logger.error(ar.cause().getMessage());
                    }
                });
    }
}
