package com.zenrenix.taxophone.provider.auth_provider.internal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

import links.LinkProvider;

/**
 * Reads the taxi server's answers to the signed-in client's requests and turns the sign-in
 * refusals into their own errors, which start-up shows as their own screens: the token is no
 * longer valid, the app may not work for the client, or the client's account is blocked (the
 * server then names a page that tells more, kept by {@link LinkProvider}).
 */
public final class AuthProvider {
    public static final int CODE_BAD_TOKEN = 401;
    public static final int CODE_ACCESS_DENIED = 403;
    public static final int CODE_ACCOUNT_BLOCKED = 423;

    /** The sign-in token was refused: the user must sign in again. */
    public static class TokenException extends IOException {
        public TokenException(String message) {
            super(message);
        }
    }

    /** The server refuses this app access. */
    public static class AccessException extends IOException {
        public AccessException(String message) {
            super(message);
        }
    }

    /** The client's account is blocked. */
    public static class AccountException extends IOException {
        public AccountException(String message) {
            super(message);
        }
    }

    private AuthProvider() {
    }

    /**
     * Throws the matching error for a refused answer ({"code":N,"descr":...,"data":...}), and
     * IOException for any other non-zero code; returns the answer's data (null without any).
     */
    public static JsonObject check(JsonObject body, String what) throws IOException {
        int code = body.has("code") ? body.get("code").getAsInt() : -1;
        String message = what + ": " + code + " " + (body.has("descr") ? body.get("descr").getAsString() : "");
        JsonElement data = body.get("data");
        switch (code) {
            case 0:
                return data != null && data.isJsonObject() ? data.getAsJsonObject() : null;
            case CODE_BAD_TOKEN:
                throw new TokenException(message);
            case CODE_ACCESS_DENIED:
                throw new AccessException(message);
            case CODE_ACCOUNT_BLOCKED:
                if (data != null && data.isJsonObject() && data.getAsJsonObject().has("redirect_url")) {
                    LinkProvider.getInstance().setRedirectUrl(data.getAsJsonObject().get("redirect_url").getAsString());
                }
                throw new AccountException(message);
            default:
                throw new IOException(message);
        }
    }
}
