// Stand-in for Google Sign-In's options: what the sign-in asks for (ID token, server auth code, email).
package com.google.android.gms.auth.api.signin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().requestScope("openid").requestScope("profile").build();

    private final Set<String> scopes;
    private final String serverClientId;
    private final boolean idTokenRequested;
    private final boolean serverAuthCodeRequested;

    private GoogleSignInOptions(Builder builder) {
        this.scopes = Collections.unmodifiableSet(new LinkedHashSet<String>(builder.scopes));
        this.serverClientId = builder.serverClientId;
        this.idTokenRequested = builder.idTokenRequested;
        this.serverAuthCodeRequested = builder.serverAuthCodeRequested;
    }

    List<String> getScopes() {
        return new ArrayList<String>(scopes);
    }

    String getServerClientId() {
        return serverClientId;
    }

    boolean isIdTokenRequested() {
        return idTokenRequested;
    }

    boolean isServerAuthCodeRequested() {
        return serverAuthCodeRequested;
    }

    public static final class Builder {
        private final Set<String> scopes = new LinkedHashSet<String>();
        private String serverClientId;
        private boolean idTokenRequested;
        private boolean serverAuthCodeRequested;

        private Builder() {
        }

        public Builder(GoogleSignInOptions options) {
            scopes.addAll(options.scopes);
            serverClientId = options.serverClientId;
            idTokenRequested = options.idTokenRequested;
            serverAuthCodeRequested = options.serverAuthCodeRequested;
        }

        private Builder requestScope(String scope) {
            scopes.add(scope);
            return this;
        }

        public Builder requestEmail() {
            return requestScope("email");
        }

        public Builder requestIdToken(String serverClientId) {
            idTokenRequested = true;
            checkServerClientId(serverClientId);
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            serverAuthCodeRequested = true;
            checkServerClientId(serverClientId);
            return this;
        }

        /**
         * Like the real library, one sign-in serves one server client id.
         */
        private void checkServerClientId(String id) {
            // Unlike the library, which also rejects a null or empty id, a null id passes here
            // when none was set before, so requestIdToken(null) still marks a token as requested.
            if (serverClientId != null && !serverClientId.equals(id)) {
                throw new IllegalArgumentException("two different server client ids provided");
            }
            serverClientId = id;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(this);
        }
    }
}
