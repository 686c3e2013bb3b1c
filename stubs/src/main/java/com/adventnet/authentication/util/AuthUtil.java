// Stand-in for the maker's authentication framework (not served): keeps the credential of the request's thread.
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;

public class AuthUtil {
    private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<>();

    public static void setUserCredential(Credential credential) {
        CREDENTIAL.set(credential);
    }

    public static Credential getUserCredential() {
        return CREDENTIAL.get();
    }

    public static void flushCredentials() {
        CREDENTIAL.remove();
    }
}
