// Stand-in for Google Sign-In's signed-in account: what the sign-in screen returned.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInAccount {

    private final String id;
    private final String idToken;
    private final String email;
    private final String displayName;
    private final Uri photoUrl;
    private final Set<String> grantedScopes;

    public GoogleSignInAccount(String id, String idToken, String email, String displayName, Uri photoUrl, Set<String> grantedScopes) {
        this.id = id;
        this.idToken = idToken;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.grantedScopes = Collections.unmodifiableSet(
                grantedScopes != null ? new LinkedHashSet<String>(grantedScopes) : new LinkedHashSet<String>());
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    /**
     * The library returns Set<Scope>; this stub gives the scope strings, and an empty set rather
     * than null when none were passed.
     */
    public Set<String> getGrantedScopes() {
        return grantedScopes;
    }
}
