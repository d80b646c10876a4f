// Stand-in for the WebAuthn library's crypto helpers (the library is not served).
package com.authentrend.webauthn;

import com.authentrend.webauthn.data.ByteArray;
import com.authentrend.webauthn.data.COSEAlgorithmIdentifier;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;

public final class Crypto {
    private Crypto() {}

    public static ByteArray sha256(ByteArray bytes) {
        try {
            return new ByteArray(MessageDigest.getInstance("SHA-256").digest(bytes.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when signature is a valid signature of signedBytes under key; a malformed one is false. */
    public static boolean verifySignature(PublicKey key, ByteArray signedBytes, ByteArray signature, COSEAlgorithmIdentifier alg) {
        try {
            Signature verifier = Signature.getInstance(alg.getJavaAlgorithmName());
            verifier.initVerify(key);
            verifier.update(signedBytes.getBytes());
            return verifier.verify(signature.getBytes());
        } catch (GeneralSecurityException e) {
            return false;
        }
    }
}
