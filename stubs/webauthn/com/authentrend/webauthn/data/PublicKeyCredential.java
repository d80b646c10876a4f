// Stand-in for the WebAuthn library's credential wrapper (the library is not served).
package com.authentrend.webauthn.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class PublicKeyCredential<R, E> {
    private final R response;

    @JsonCreator
    public PublicKeyCredential(@JsonProperty("id") ByteArray id, @JsonProperty("response") R response,
            @JsonProperty("clientExtensionResults") E clientExtensionResults, @JsonProperty("type") String type) {
        if (id == null || response == null || !"public-key".equals(type)) {
            throw new IllegalArgumentException("error_assertion_response_missing");
        }
        // Only the response is kept here, whereas the library also offers getters for id, type and
        // client extension results.
        this.response = response;
    }

    public R getResponse() {
        return response;
    }
}
