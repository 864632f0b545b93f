-- Tables that AuthHandler's SQL reads and writes.
CREATE TABLE IF NOT EXISTS user (
    user_id   VARCHAR(100) NOT NULL PRIMARY KEY,
    user_name VARCHAR(100),
    password  VARCHAR(255) NOT NULL,
    scope     VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS scope (
    category    VARCHAR(100) NOT NULL,
    role        VARCHAR(100) NOT NULL,
    description VARCHAR(255),
    PRIMARY KEY (category, role)
);

-- The OAuth2 clients of the authorization server: createUser adds one row a user.
CREATE TABLE IF NOT EXISTS oauth_client_details (
    client_id               VARCHAR(100) NOT NULL PRIMARY KEY,
    resource_ids            VARCHAR(255),
    client_secret           VARCHAR(255),
    scope                   VARCHAR(1000),
    authorized_grant_types  VARCHAR(255),
    web_server_redirect_uri VARCHAR(255),
    authorities             VARCHAR(255),
    access_token_validity   INTEGER,
    refresh_token_validity  INTEGER,
    additional_information  VARCHAR(4096),
    autoapprove             VARCHAR(255)
);
