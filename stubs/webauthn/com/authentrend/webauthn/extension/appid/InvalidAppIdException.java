// Stand-in for the WebAuthn library's exception of the same name (the library is not served).
package com.authentrend.webauthn.extension.appid;

public class InvalidAppIdException extends Exception {
    public InvalidAppIdException(String message) {
        super(message);
    }
}
