/*
 * Immutable scheme-and-realm pair with value equality. Both fields may be null and are compared
 * null-safely.
 */
package c.g.a;

import com.squareup.okhttp.internal.Util;

public final class AuthChallenge {
    public final String scheme;
    public final String realm;

    public AuthChallenge(String scheme, String realm) {
        this.scheme = scheme;
        this.realm = realm;
    }

    @Override public boolean equals(Object o) {
        return o instanceof AuthChallenge
                && Util.equal(scheme, ((AuthChallenge) o).scheme)
                && Util.equal(realm, ((AuthChallenge) o).realm);
    }

    @Override public int hashCode() {
        // Starts at 899, so when both fields are null the result is 31 * 899 = 27869. The realm is
        // folded in before the scheme.
        int result = 899 + (realm != null ? realm.hashCode() : 0);
        return 31 * result + (scheme != null ? scheme.hashCode() : 0);
    }

    @Override public String toString() {
        // For scheme Basic and realm x this gives Basic realm="x". A null part prints as null.
        return scheme + " realm=\"" + realm + "\"";
    }
}
