/*
 * Value wrapper whose equality, hash and text form all come from a single token string, compared
 * with the null-aware helpers of Play services' Objects.
 */
package auth;

import com.google.android.gms.common.internal.Objects;

/**
 * Domain class that holds an auth token.
 */
public class AuthToken {
    private String token;

    public AuthToken(String token) {
        this.token = token;
    }

    @Override
    public boolean equals(Object object) {
        // instanceof is false for null, so equals(null) returns false; two tokens that are both
        // null compare equal.
        if (!(object instanceof AuthToken)) {
            return false;
        }
        AuthToken other = (AuthToken) object;
        return Objects.equal(token, other.token);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(token);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("token", token)
                .toString();
    }
}
