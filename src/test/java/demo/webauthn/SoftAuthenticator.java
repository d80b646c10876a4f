/*
 * Produces WebAuthn registration and assertion responses in JSON from one P-256 key pair and a
 * random 16-byte credential id, both made at construction. register builds clientData and authData
 * with the attested-credential flag, wraps them in an attestation object and leaves counter
 * unchanged. assertion first increments counter, then signs authData followed by the SHA-256 of
 * clientData. Every binary field is sent as unpadded base64url.
 */
package demo.webauthn;

import com.authentrend.webauthn.WebAuthnCodecs;
import com.upokecenter.cbor.CBORObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;

/** A software FIDO2 authenticator for the tests: one ES256 credential, "none" or "packed" self attestation. */
final class SoftAuthenticator {
    final KeyPair keys;
    final byte[] credentialId = new byte[16];
    /**
     * Signature counter written into every authData. Only assertion advances it, so registration
     * reports 0 and the first assertion reports 1.
     */
    int counter;

    SoftAuthenticator() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        keys = generator.generateKeyPair();
        new SecureRandom().nextBytes(credentialId);
    }

    static String b64url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static byte[] sha256(byte[] bytes) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(bytes);
    }

    String credentialIdText() {
        return b64url(credentialId);
    }

    byte[] coseKey() {
        // The COSE EC2 map holds kty 2, alg -7 (ES256), crv 1 (P-256), then x and y. The slices
        // take bytes 1–32 and 33–64 of the raw point, skipping its first byte.
        byte[] point = WebAuthnCodecs.ecPublicKeyToRaw((ECPublicKey) keys.getPublic()).getBytes();
        CBORObject cose = CBORObject.NewMap();
        cose.Add(1, 2);
        cose.Add(3, -7);
        cose.Add(-1, 1);
        cose.Add(-2, Arrays.copyOfRange(point, 1, 33));
        cose.Add(-3, Arrays.copyOfRange(point, 33, 65));
        return cose.EncodeToBytes();
    }

    /** flags: 0x01 UP, 0x04 UV, 0x40 AT (attested credential data follows). */
    byte[] authData(String rpId, int flags) throws Exception {
        // Layout: the 32-byte SHA-256 of rpId, one flag byte and a 4-byte big-endian counter. With
        // AT, 16 zero bytes in the AAGUID position follow, then a 2-byte id length (16), the id
        // and the COSE key.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(sha256(rpId.getBytes(StandardCharsets.UTF_8)));
        out.write(flags);
        out.write(ByteBuffer.allocate(4).putInt(counter).array());
        if ((flags & 0x40) != 0) {
            out.write(new byte[16]);
            out.write(ByteBuffer.allocate(2).putShort((short) credentialId.length).array());
            out.write(credentialId);
            out.write(coseKey());
        }
        return out.toByteArray();
    }

    byte[] sign(byte[] data) throws Exception {
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(keys.getPrivate());
        signer.update(data);
        return signer.sign();
    }

    /** The attestation object of format fmt ("none" or "packed" self attestation). */
    byte[] attestationObject(String fmt, byte[] authData, byte[] clientDataHash) throws Exception {
        CBORObject attStmt = CBORObject.NewMap();
        if (fmt.equals("packed")) {
            // Packed self attestation signs authData followed by the client data hash with the
            // credential key itself, so attStmt holds alg and sig but no certificate. For none,
            // attStmt stays an empty map.
            byte[] signed = Arrays.copyOf(authData, authData.length + clientDataHash.length);
            System.arraycopy(clientDataHash, 0, signed, authData.length, clientDataHash.length);
            attStmt.Add("alg", -7);
            attStmt.Add("sig", sign(signed));
        }
        CBORObject object = CBORObject.NewMap();
        object.Add("fmt", fmt);
        object.Add("attStmt", attStmt);
        object.Add("authData", authData);
        return object.EncodeToBytes();
    }

    static byte[] clientData(String type, String challenge, String origin) {
        return new JSONObject().put("type", type).put("challenge", challenge).put("origin", origin)
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The registration result for options from createAttestationOptions, made at origin. */
    JSONObject register(JSONObject options, String fmt, String origin, int flags) throws Exception {
        byte[] clientData = clientData("webauthn.create", options.getString("challenge"), origin);
        // 0x40 is ORed in so attested credential data is always present, and the caller's flags
        // decide UP and UV.
        byte[] authData = authData(options.getJSONObject("rp").getString("id"), flags | 0x40);
        JSONObject response = new JSONObject()
                .put("clientDataJSON", b64url(clientData))
                .put("attestationObject", b64url(attestationObject(fmt, authData, sha256(clientData))));
        return new JSONObject().put("id", credentialIdText()).put("rawId", credentialIdText())
                .put("type", "public-key").put("response", response);
    }

    /** The assertion for options from createAssertionOptions, made at origin; the counter moves on. */
    JSONObject assertion(JSONObject options, String origin, int flags) throws Exception {
        counter++;
        byte[] clientData = clientData("webauthn.get", options.getString("challenge"), origin);
        byte[] authData = authData(options.getString("rpId"), flags);
        // The signed bytes are authData followed by the 32-byte hash of clientData.
        byte[] signed = Arrays.copyOf(authData, authData.length + 32);
        System.arraycopy(sha256(clientData), 0, signed, authData.length, 32);
        JSONObject response = new JSONObject()
                .put("clientDataJSON", b64url(clientData))
                .put("authenticatorData", b64url(authData))
                .put("signature", b64url(sign(signed)));
        return new JSONObject().put("id", credentialIdText()).put("rawId", credentialIdText())
                .put("type", "public-key").put("response", response);
    }
}
