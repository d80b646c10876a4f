// Stand-in for the WebAuthn library's COSE algorithm list (the library is not served).
package com.authentrend.webauthn.data;

public enum COSEAlgorithmIdentifier {
    ES256(-7, "SHA256withECDSA"),
    EdDSA(-8, "Ed25519"),
    RS256(-257, "SHA256withRSA"),
    RS1(-65535, "SHA1withRSA");

    private final long id;
    private final String javaName;

    COSEAlgorithmIdentifier(long id, String javaName) {
        this.id = id;
        this.javaName = javaName;
    }

    public long getId() {
        return id;
    }

    /** The name of the matching java.security.Signature algorithm. */
    public String getJavaAlgorithmName() {
        return javaName;
    }

    /** The algorithm with the given COSE id, or null when it is not supported. */
    public static COSEAlgorithmIdentifier fromId(long id) {
        for (COSEAlgorithmIdentifier alg : values()) {
            if (alg.id == id) {
                return alg;
            }
        }
        return null;
    }
}
