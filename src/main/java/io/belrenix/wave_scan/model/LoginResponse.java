/*
 * Parses the login reply, where the session token sits one level down, inside the secret_token
 * object.
 */
package io.belrenix.wave_scan.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a successful login: {"secret_token": {"token": "..."}}
 */
public class LoginResponse {

    /**
     * The JSON key differs from the field name, so the annotation maps secret_token onto this
     * field.
     */
    @SerializedName("secret_token")
    private SecretToken secretTokenObj;

    public SecretToken getSecretTokenObj() {
        return secretTokenObj;
    }

    public static class SecretToken {
        private String token;

        public String getToken() {
            return token;
        }
    }
}
