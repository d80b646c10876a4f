// Stand-in for the WebAuthn library's COSE key codecs (the library is not served).
package com.authentrend.webauthn;

import com.authentrend.webauthn.data.ByteArray;
import com.upokecenter.cbor.CBORObject;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

/** Turns COSE_Key maps (RFC 8152) into java.security keys. */
public final class WebAuthnCodecs {
    private WebAuthnCodecs() {}

    private static final byte[] ED25519_X509_PREFIX = {0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00};

    private static byte[] bytes(CBORObject cose, int label) {
        CBORObject value = cose.get(CBORObject.FromObject(label));
        if (value == null) {
            throw new IllegalArgumentException("COSE key lacks label " + label);
        }
        return value.GetByteString();
    }

    /** kty 2 (EC2), crv 1 (P-256): x at -2, y at -3. */
    public static PublicKey importCoseP256PublicKey(CBORObject cose) throws GeneralSecurityException {
        AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
        params.init(new ECGenParameterSpec("secp256r1"));
        ECPoint point = new ECPoint(new BigInteger(1, bytes(cose, -2)), new BigInteger(1, bytes(cose, -3)));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, params.getParameterSpec(ECParameterSpec.class)));
    }

    /** kty 3 (RSA): n at -1, e at -2. */
    public static PublicKey importCoseRsaPublicKey(CBORObject cose) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, bytes(cose, -1)), new BigInteger(1, bytes(cose, -2))));
    }

    /** kty 1 (OKP), crv 6 (Ed25519): x at -2. */
    public static PublicKey importCoseEdDsaPublicKey(CBORObject cose) throws GeneralSecurityException {
        byte[] x = bytes(cose, -2);
        byte[] encoded = Arrays.copyOf(ED25519_X509_PREFIX, ED25519_X509_PREFIX.length + x.length);
        System.arraycopy(x, 0, encoded, ED25519_X509_PREFIX.length, x.length);
        return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(encoded));
    }

    /** Any of the three key types above, from the CBOR bytes of a COSE_Key. */
    public static PublicKey importCosePublicKey(ByteArray coseKey) throws GeneralSecurityException {
        CBORObject cose = CBORObject.DecodeFromBytes(coseKey.getBytes());
        // Only the kty label is read here: an EC2 key is always built as P-256 and an OKP key as
        // Ed25519 without reading crv, while the library reads crv and rejects curves it does not
        // support.
        switch (cose.get(CBORObject.FromObject(1)).AsInt32()) {
            case 1:
                return importCoseEdDsaPublicKey(cose);
            case 2:
                return importCoseP256PublicKey(cose);
            case 3:
                return importCoseRsaPublicKey(cose);
            default:
                throw new GeneralSecurityException("unsupported COSE key type");
        }
    }

    /** The uncompressed point 0x04 || x || y of a P-256 key, as FIDO U2F signs it. */
    public static ByteArray ecPublicKeyToRaw(ECPublicKey key) {
        // Each coordinate takes a fixed 32 bytes in this stub, whereas the library sizes the
        // coordinates from the key's curve.
        byte[] out = new byte[65];
        out[0] = 0x04;
        copyUnsigned(key.getW().getAffineX(), out, 1);
        copyUnsigned(key.getW().getAffineY(), out, 33);
        return new ByteArray(out);
    }

    private static void copyUnsigned(BigInteger value, byte[] out, int offset) {
        byte[] raw = value.toByteArray();
        int length = Math.min(raw.length, 32);
        System.arraycopy(raw, raw.length - length, out, offset + 32 - length, length);
    }
}
