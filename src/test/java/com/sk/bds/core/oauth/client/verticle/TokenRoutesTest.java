/*
 * Tests the routes that involve tokens end to end, with the service talking to the
 * authorization-server verticle deployed by ServiceTestBase, which checks clients and codes
 * against the same database and signs JWTs. Most tests seed a user through addUser or
 * loggedInToken and pass the resulting token as a bearer header or as a raw request body. The
 * code-flow test walks /authCode, the server's authorize redirect, the callback and /getToken by
 * hand, since the browser does not follow redirects. Ids such as t_admin and t_plain are reused
 * across tests, which relies on addUser resetting their rows each time.
 */
package com.sk.bds.core.oauth.client.verticle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import io.vertx.core.json.JsonObject;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.Test;

/** The jobs that need a token, through the service and the authorization-server stand-in. */
public class TokenRoutesTest extends ServiceTestBase {
    /**
     * Sent raw in most queries; where a test expects the service to echo it back, the test spells
     * out its URL-encoded form.
     */
    private static final String CALLBACK = "http://app.test/cb";

    /** A user with that scope, logged in, and a client token of theirs. */
    private static String loggedInToken(String id, String scope) throws Exception {
        addUser(id, "pw-" + id, scope);
        // The browser is thrown away at once, yet the login still counts: a token of a user who
        // never logged in is refused by /getUserInfo, so this call is what makes the token usable.
        login(browser(), id, "pw-" + id);
        // The password doubles as clientSecret, as addUser wrote it, and the scope goes into the
        // query unencoded, so a list such as "sso:user,app:reader" is passed as it stands.
        return new JsonObject(get(browser(), "/getClientToken?clientId=" + id + "&clientSecret=pw-" + id + "&scope=" + scope)
                .body()).getString("access_token");
    }

    private static String codeOf(String location) {
        return location.substring(location.indexOf("&code=") + 6);
    }

    @Test
    public void authCodeAndGetTokenFollowTheServerThenKeepTheToken() throws Exception {
        addUser("t_flow", "pw", "sso:user");
        HttpClient client = browser();
        login(client, "t_flow", "pw");
        String authCode = "/authCode?clientId=t_flow&callback=http%3A%2F%2Fapp.test%2Fcb";
        // The first /authCode on a session sends the browser to the server's authorize endpoint
        // rather than to the callback.
        String authorize = location(get(client, authCode));
        assertTrue(authorize, authorize.startsWith("http://localhost:18080/oauth/authorize?"));
        // The Location is absolute, so send uses it as is; the server appends "&code=" because the
        // redirect_uri it received already holds "?clientId=t_flow", which is what the startsWith
        // check below proves.
        String back = location(get(client, authorize));
        assertTrue(back, back.startsWith(CALLBACK + "?clientId=t_flow&code="));
        // Here the callback goes in raw, unlike in the /authCode path, and must equal the
        // redirect_uri the server recorded for this code.
        HttpResponse<String> token = get(client, "/getToken?code=" + codeOf(back) + "&clientId=t_flow&callback=" + CALLBACK);
        assertEquals(200, token.statusCode());
        String accessToken = new JsonObject(token.body()).getString("access_token");

        // With a token already held, a second /authCode on the same session goes straight to the
        // callback with a code, without the server.
        String own = location(get(client, authCode));
        assertTrue(own, own.startsWith(CALLBACK + "?clientId=t_flow&code="));
        String kept = get(client, "/getToken?code=" + codeOf(own) + "&clientId=t_flow&callback=" + CALLBACK).body();
        // That code yields the token kept from the first exchange, not a newly signed one.
        assertEquals(accessToken, new JsonObject(kept).getString("access_token"));
        // An empty code is refused with 401 even on the logged-in session.
        assertEquals(401, get(client, "/getToken?code=&clientId=t_flow&callback=" + CALLBACK).statusCode());
    }

    @Test
    public void authCodeIsOnlyForTheSessionsOwnLogin() throws Exception {
        addUser("t_own", "pw", "sso:user");
        HttpClient client = browser();
        login(client, "t_own", "pw");
        // Only the browser that logged in as t_own gets the redirect.
        assertEquals(302, get(client, "/authCode?clientId=t_own&callback=" + CALLBACK).statusCode());
        // A fresh browser asking for the same id is refused, so the id alone is not enough.
        assertEquals(401, get(browser(), "/authCode?clientId=t_own&callback=" + CALLBACK).statusCode());
        assertEquals(401, get(browser(), "/authCode?clientId=t_nobody&callback=" + CALLBACK).statusCode());
    }

    @Test
    public void getTokenNeedsACodeAndALoggedInClient() throws Exception {
        // Without code or callback the request is malformed and gets 400 before any login check.
        assertEquals(400, get(browser(), "/getToken?clientId=t_flow").statusCode());
        // A code with a client that has never logged in gets 401.
        assertEquals(401, get(browser(), "/getToken?code=abc&clientId=t_nobody&callback=" + CALLBACK).statusCode());
    }

    @Test
    public void checkLoginAndVerifySessionAfterLogin() throws Exception {
        addUser("t_sess", "pw", "sso:user");
        HttpClient client = browser();
        // The login answer is this browser's first, so it carries the Set-Cookie header that
        // sessionId reads.
        String sessionId = sessionId(login(client, "t_sess", "pw"));
        get(client, "/authCode?clientId=t_sess&callback=" + CALLBACK);
        // Once logged in, /checkLogin sends the browser to /authCode with the callback
        // URL-encoded, instead of back to the callback.
        assertEquals("/authCode?clientId=t_sess&callback=http%3A%2F%2Fapp.test%2Fcb",
                location(get(client, "/checkLogin?callback=" + CALLBACK)));
        // A different browser posts the bare session id as the body, so verification does not
        // depend on the cookie.
        HttpResponse<String> verified = send(browser(), "POST", "/verifySession", sessionId, null);
        assertEquals(200, verified.statusCode());
        assertEquals(sessionId, new JsonObject(verified.body()).getString("sessionId"));
    }

    @Test
    public void getClientTokenChecksTheSecret() throws Exception {
        addUser("t_client", "pw", "sso:user");
        JsonObject token = new JsonObject(get(browser(), "/getClientToken?clientId=t_client&clientSecret=pw&scope=sso:user").body());
        // The answer's scope string equals the requested single scope, since that scope is in the
        // client row.
        assertEquals("sso:user", token.getString("scope"));
        // A wrong secret gets 401; no scope is needed to reach that check.
        assertEquals(401, get(browser(), "/getClientToken?clientId=t_client&clientSecret=bad").statusCode());
    }

    @Test
    public void validateTokenAsksTheServer() throws Exception {
        String token = loggedInToken("t_valid", "sso:user");
        // The token is posted as the raw body, not wrapped in JSON.
        HttpResponse<String> good = send(browser(), "POST", "/validateToken", token, null);
        assertEquals(200, good.statusCode());
        // The answer carries the token's claims, including client_id.
        assertEquals("t_valid", new JsonObject(good.body()).getString("client_id"));
        HttpResponse<String> bad = send(browser(), "POST", "/validateToken", "garbage", null);
        assertEquals(400, bad.statusCode());
        // The same 400 status and invalid_token error the server's check_token gives for a token
        // it cannot decode.
        assertEquals("invalid_token", new JsonObject(bad.body()).getString("error"));
    }

    @Test
    public void validateTokenByKeyChecksTheSignature() throws Exception {
        String token = loggedInToken("t_key", "sso:user");
        HttpResponse<String> good = send(browser(), "POST", "/validateTokenByKey", token, null);
        assertEquals(200, good.statusCode());
        // Here scope comes back as a JSON array of claims rather than a space-separated string.
        assertEquals("sso:user", new JsonObject(good.body()).getJsonArray("scope").getString(0));
        // Keeps header and payload up to the last dot and replaces only the signature with "AAAA",
        // so the claims still decode but the signature check fails.
        String forged = token.substring(0, token.lastIndexOf('.') + 1) + "AAAA";
        assertEquals(401, send(browser(), "POST", "/validateTokenByKey", forged, null).statusCode());
    }

    @Test
    public void getUserInfoNeedsABearerToken() throws Exception {
        // The stored scope "sso:user,app:reader" splits on the comma into two entries in the user
        // info answer.
        String token = loggedInToken("t_info", "sso:user,app:reader");
        JsonObject user = new JsonObject(send(browser(), "GET", "/getUserInfo", null, token).body());
        assertEquals("t_info", user.getString("user_id"));
        assertEquals(2, user.getJsonArray("scope").size());
        // The password must never appear in the user info answer.
        assertTrue(!user.containsKey("password"));
        // No bearer token gives 401.
        assertEquals(401, get(browser(), "/getUserInfo").statusCode());
        addUser("t_nolog", "pw", "sso:user");
        // t_nolog gets a valid token, but since it never logged in the token is refused below.
        String notLoggedIn = new JsonObject(get(browser(), "/getClientToken?clientId=t_nolog&clientSecret=pw").body())
                .getString("access_token");
        assertEquals(401, send(browser(), "GET", "/getUserInfo", null, notLoggedIn).statusCode());
    }

    @Test
    public void getUserListIsForAdminsOnly() throws Exception {
        String admin = loggedInToken("t_admin", "sso:admin");
        // An admin's list includes its own row.
        assertTrue(send(browser(), "GET", "/getUserList", null, admin).body().contains("\"user_id\":\"t_admin\""));
        String user = loggedInToken("t_plain", "sso:user");
        // A plain sso:user token is refused.
        assertEquals(401, send(browser(), "GET", "/getUserList", null, user).statusCode());
    }

    @Test
    public void createdUserCanLogIn() throws Exception {
        String admin = loggedInToken("t_admin", "sso:admin");
        // Removes t_new from both tables so the create below succeeds on every run.
        sql("DELETE FROM user WHERE user_id = ?", "t_new");
        sql("DELETE FROM oauth_client_details WHERE client_id = ?", "t_new");
        String body = "{\"id\":\"t_new\",\"name\":\"New\",\"password\":\"pw\",\"scope\":\"sso:user\"}";
        assertEquals(200, send(browser(), "POST", "/user", body, admin).statusCode());
        // The new user can log in with the password, so its user row was written.
        assertTrue(login(browser(), "t_new", "pw").body().contains("login success"));
        // The same password works as client secret, so its oauth_client_details row was written
        // too.
        assertEquals(200, get(browser(), "/getClientToken?clientId=t_new&clientSecret=pw").statusCode());
        // A body without name and scope is refused with 400.
        assertEquals(400, send(browser(), "POST", "/user", "{\"id\":\"t_new2\",\"password\":\"pw\"}", admin).statusCode());
    }

    @Test
    public void updateUserIsForSelfOrAdmin() throws Exception {
        String self = loggedInToken("t_self", "sso:user");
        // A user may change their own password with their own token.
        assertEquals(200, send(browser(), "PUT", "/user/t_self", "{\"password\":\"changed\"}", self).statusCode());
        assertTrue(login(browser(), "t_self", "changed").body().contains("login success"));
        // Raising one's own scope is refused with 401.
        assertEquals(401, send(browser(), "PUT", "/user/t_self", "{\"scope\":\"sso:admin\"}", self).statusCode());
        // The client secret followed the password change, since "changed" now gets a client token.
        assertEquals(200, get(browser(), "/getClientToken?clientId=t_self&clientSecret=changed").statusCode());
        String other = loggedInToken("t_other", "sso:user");
        // Another plain user cannot edit t_self.
        assertEquals(401, send(browser(), "PUT", "/user/t_self", "{\"name\":\"x\"}", other).statusCode());
        String admin = loggedInToken("t_admin", "sso:admin");
        assertEquals(200, send(browser(), "PUT", "/user/t_self", "{\"name\":\"Renamed\"}", admin).statusCode());
        // The admin's rename shows through t_self's earlier token, so user info is read fresh
        // rather than taken from the token.
        assertEquals("Renamed", new JsonObject(send(browser(), "GET", "/getUserInfo", null, self).body()).getString("user_name"));
    }

    @Test
    public void deleteUserRemovesTheRowsForAdminsOnly() throws Exception {
        addUser("t_gone", "pw", "sso:user");
        String user = loggedInToken("t_plain", "sso:user");
        // A plain user's token cannot delete anyone.
        assertEquals(401, send(browser(), "DELETE", "/user/t_gone", null, user).statusCode());
        String admin = loggedInToken("t_admin", "sso:admin");
        assertEquals(200, send(browser(), "DELETE", "/user/t_gone", null, admin).statusCode());
        // After deletion neither login nor client token works, so both rows are gone.
        assertEquals(401, login(browser(), "t_gone", "pw").statusCode());
        assertEquals(401, get(browser(), "/getClientToken?clientId=t_gone&clientSecret=pw").statusCode());
    }

    @Test
    public void scopesAreCreatedAndDeletedAsCategoryAndRole() throws Exception {
        String admin = loggedInToken("t_admin", "sso:admin");
        sql("DELETE FROM scope WHERE category = ?", "t_app");
        String row = "{\"category\":\"t_app\",\"role\":\"writer\",\"description\":\"writes\"}";
        // "t_app:writer" is stored as category t_app and role writer, the row checked for below.
        assertEquals(200, send(browser(), "POST", "/scope", "{\"scope\":\"t_app:writer\",\"description\":\"writes\"}", admin).statusCode());
        assertTrue(get(browser(), "/getScopes").body().contains(row));
        // A scope without a colon is refused with 400 when creating.
        assertEquals(400, send(browser(), "POST", "/scope", "{\"scope\":\"t_appwriter\"}", admin).statusCode());
        // The same check applies to deletion, so nothing is removed.
        assertEquals(400, send(browser(), "DELETE", "/scope/t_appwriter", null, admin).statusCode());
        assertEquals(200, send(browser(), "DELETE", "/scope/t_app:writer", null, admin).statusCode());
        // Written as assertNotEquals(true, ...), this asserts the row is no longer listed.
        assertNotEquals(true, get(browser(), "/getScopes").body().contains(row));
    }
}
