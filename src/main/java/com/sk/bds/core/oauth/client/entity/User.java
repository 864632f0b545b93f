/*
 * Holds one account's id, name, password and comma-separated scope as a mutable bean, with a
 * shallow copy through clone and a JSON view that turns the scope string into an array.
 */
package com.sk.bds.core.oauth.client.entity;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Arrays;

public class User implements Cloneable {
    private String userId;
    private String userName;
    private String password;
    private String scope;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    @Override
    public User clone() {
        try {
            return (User) super.clone();
        } catch (CloneNotSupportedException e) {
            // Object.clone throws this only for a class that is not Cloneable, so it cannot happen
            // here; wrapping it spares callers a checked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The password is left out: /getUserInfo returns this object to the caller.
     */
    public JsonObject toJsonObject() {
        JsonArray scopes = new JsonArray();
        // A null scope gives an empty array rather than a null field.
        if (scope != null) {
            // Example: "sso:user, app:reader,," gives ["sso:user","app:reader"]; trim drops the
            // space, and the filter drops empty pieces, so "" also yields an empty array.
            Arrays.stream(scope.split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(scopes::add);
        }
        return new JsonObject()
                .put("user_id", userId)
                .put("user_name", userName)
                .put("scope", scopes);
    }
}
