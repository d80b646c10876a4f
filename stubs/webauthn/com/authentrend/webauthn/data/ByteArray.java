// Stand-in for the WebAuthn library's byte container (the library is not served).
package com.authentrend.webauthn.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

/** Immutable bytes; in JSON a Base64url string. */
public final class ByteArray {
    private final byte[] bytes;

    public ByteArray(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    /**
     * Bad input gives the decoder's unchecked IllegalArgumentException in this stub, whereas the
     * library's fromBase64Url throws a checked Base64UrlException.
     */
    @JsonCreator
    public static ByteArray fromBase64Url(String base64Url) {
        return new ByteArray(Base64.getUrlDecoder().decode(base64Url));
    }

    @JsonValue
    public String getBase64Url() {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    public String getHex() {
        return HexFormat.of().formatHex(bytes);
    }

    public ByteArray concat(ByteArray other) {
        byte[] out = Arrays.copyOf(bytes, bytes.length + other.bytes.length);
        System.arraycopy(other.bytes, 0, out, bytes.length, other.bytes.length);
        return new ByteArray(out);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArray && Arrays.equals(bytes, ((ByteArray) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
