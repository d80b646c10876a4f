// Stand-in for the WebAuthn library's Jackson helper (the library is not served).
package com.authentrend.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class JacksonCodecs {
    private JacksonCodecs() {}

    /** A JSON mapper that skips members the data classes do not hold. */
    public static ObjectMapper json() {
        return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
}
