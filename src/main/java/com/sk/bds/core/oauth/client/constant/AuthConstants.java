/*
 * Holds the string constants for the OAuth client. They cover request paths, web page locations
 * and client registration defaults: grant types, authority, token validity periods and session
 * timeout, all in seconds. Numeric values are kept as strings, so callers must parse them, as the
 * verticle does for the session timeout.
 */
package com.sk.bds.core.oauth.client.constant;

public class AuthConstants {
    /* Http Handler Url */
    public static final String AUTHORIZATION_PATH = "/oauth/authorize";
    public static final String TOKEN_PATH = "/oauth/token";
    public static final String DEFAULT_SCOPE = "none";
    public static final String ADMIN_SCOPE = "sso:admin";
    public static final String LOGIN_PAGE = "/web/login.html";
    public static final String USER_MGMT_PAGE = "/web/userMgmt.html";
    public static final String SCOPE_MGMT_PAGE = "/web/scopeMgmt.html";
    public static final String ADMIN_PAGE = "/web/admin.html";

    /* Client Id */
    public static final String AUTHORIZED_GRANT_TYPES = "authorization_code,password,client_credentials,implicit,refresh_token";
    public static final String AUTHORITIES = "ROLE_MY_CLIENT";
    public static final String ACCESS_TOKEN_VALIDITY = "36000"; /* 10 hours */
    public static final String REFRESH_TOKEN_VALIDITY = "2592000"; /* 30 days */
    public static final String AUTO_APPROVE = "true";
    public static final String DEFAULT_SESSION_TIMEOUT = "1800"; /* 30 min */

}
