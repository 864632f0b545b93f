/*
 * Drives the running service over HTTP through the ServiceTestBase helpers, covering the routes
 * that need no token: login through /checkUser, the /getScopes listing, the /checkLogin, /login
 * and /logout redirects, /verifySession, and the page routes and static pages under /web. A test
 * takes a new browser whenever it needs a session of its own, so one browser's login cannot leak
 * into another's checks. Rows a test depends on are written straight into the database first.
 */
package com.sk.bds.core.oauth.client.verticle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.vertx.core.json.JsonObject;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.Test;

public class OAuthClientVerticleTest extends ServiceTestBase {

    @Test
    public void checkUserLogsInWithTheRightPasswordOnly() throws Exception {
        // addUser deletes before inserting, so reruns against the same database start from a known
        // row.
        addUser("t_check", "secret", "sso:user");
        HttpClient client = browser();
        HttpResponse<String> ok = login(client, "t_check", "secret");
        assertEquals(200, ok.statusCode());
        assertEquals("login success", new JsonObject(ok.body()).getString("message"));
        // A wrong password gets 401 even on a browser that has just logged in as the same user.
        assertEquals(401, login(client, "t_check", "wrong").statusCode());
        // A body that is not JSON is refused with 400, not 401.
        assertEquals(400, send(client, "POST", "/checkUser", "not json", null).statusCode());
    }

    @Test
    public void getScopesListsTheRows() throws Exception {
        // Clearing the category first keeps a rerun from inserting the same row twice.
        sql("DELETE FROM scope WHERE category = ?", "t_cat");
        sql("INSERT INTO scope VALUES(?, ?, ?)", "t_cat", "reader", "reads");
        String scopes = get(browser(), "/getScopes").body();
        // The body is the failure message, so a miss shows the whole listing; the match also
        // depends on the fields coming out in the order category, role, description.
        assertTrue(scopes, scopes.contains("{\"category\":\"t_cat\",\"role\":\"reader\",\"description\":\"reads\"}"));
    }

    @Test
    public void checkLoginWithoutLoginGoesBackWithEmptyCode() throws Exception {
        HttpResponse<String> response = get(browser(), "/checkLogin?callback=http://app/cb");
        assertEquals(302, response.statusCode());
        // Without a login the service still redirects to the callback, with both clientId and code
        // present but empty.
        assertEquals("http://app/cb?clientId=&code=", location(response));
    }

    @Test
    public void loginAndLogoutRedirect() throws Exception {
        HttpClient client = browser();
        HttpResponse<String> login = get(client, "/login?callback=http%3A%2F%2Fapp%2Fcb");
        assertEquals(302, login.statusCode());
        // The callback is passed on to the login page still URL-encoded, exactly as it arrived.
        assertEquals("/web/login.html?callback=http%3A%2F%2Fapp%2Fcb", location(login));
        addUser("t_again", "pw", "sso:user");
        login(client, "t_again", "pw");
        // Once this browser has logged in, /login skips the page and sends it to /authCode with
        // the logged-in id as clientId.
        assertEquals("/authCode?clientId=t_again&callback=http%3A%2F%2Fapp%2Fcb",
                location(get(client, "/login?callback=http%3A%2F%2Fapp%2Fcb")));
        HttpResponse<String> logout = get(client, "/logout?callback=http://app/bye");
        assertEquals(302, logout.statusCode());
        assertEquals("http://app/bye", location(logout));
    }

    @Test
    public void verifySessionRejectsUnknownAndNotLoggedInSessions() throws Exception {
        HttpClient client = browser();
        // An id the service has no session for gives 404.
        assertEquals(404, send(client, "POST", "/verifySession", "no-such-session-id-0000000000", null).statusCode());
        // The id comes from a real session whose browser never logged in, so it exists but is
        // refused with 401; a fresh browser sends it, so only the posted body carries it.
        assertEquals(401, send(browser(), "POST", "/verifySession", sessionId(get(client, "/getScopes")), null).statusCode());
    }

    @Test
    public void pageRoutesRedirectToTheirPages() throws Exception {
        HttpClient client = browser();
        assertEquals("/web/userMgmt.html", location(get(client, "/userMgmt")));
        assertEquals("/web/scopeMgmt.html", location(get(client, "/scopeMgmt")));
        HttpResponse<String> admin = get(client, "/admin?x=y");
        assertEquals(302, admin.statusCode());
        // The query string is carried over, placed after a trailing slash on the page path.
        assertEquals("/web/admin.html/?x=y", location(admin));
    }

    @Test
    public void webPagesAreServed() throws Exception {
        HttpClient client = browser();
        // The admin page is also asked for with a query, to show the query does not stop it being
        // served.
        for (String page : new String[] {"login.html", "admin.html/?clientId=a&code=b", "userMgmt.html", "scopeMgmt.html"}) {
            HttpResponse<String> response = get(client, "/web/" + page);
            assertEquals(page, 200, response.statusCode());
            // Looking for a script tag tells the real page apart from a short error body that
            // would also be text.
            assertTrue(page, response.body().contains("<script"));
        }
    }
}
