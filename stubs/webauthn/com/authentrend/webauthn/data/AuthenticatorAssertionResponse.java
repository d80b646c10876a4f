// Stand-in for the WebAuthn library's assertion response (the library is not served).
package com.authentrend.webauthn.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * This stub neither takes nor keeps the optional userHandle that the library's assertion response
 * carries.
 */
public final class AuthenticatorAssertionResponse {
    private final ByteArray authenticatorData;
    private final ByteArray clientDataJSON;
    private final ByteArray signature;
    private final AuthenticatorData parsedAuthenticatorData;

    @JsonCreator
    public AuthenticatorAssertionResponse(@JsonProperty("authenticatorData") ByteArray authenticatorData,
            @JsonProperty("clientDataJSON") ByteArray clientDataJSON,
            @JsonProperty("signature") ByteArray signature) {
        if (authenticatorData == null || clientDataJSON == null || signature == null) {
            throw new IllegalArgumentException("error_assertion_response_missing");
        }
        this.authenticatorData = authenticatorData;
        this.clientDataJSON = clientDataJSON;
        this.signature = signature;
        this.parsedAuthenticatorData = new AuthenticatorData(authenticatorData);
    }

    public ByteArray getAuthenticatorData() {
        return authenticatorData;
    }

    public ByteArray getClientDataJSON() {
        return clientDataJSON;
    }

    public ByteArray getSignature() {
        return signature;
    }

    public AuthenticatorData getParsedAuthenticatorData() {
        return parsedAuthenticatorData;
    }
}
