// Stand-in for the Facebook SDK's class of the same name: sign-in is not rebuilt here.
package com.facebook;

/** A login that the login screen refused. */
public class FacebookAuthorizationException extends FacebookException {
    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
