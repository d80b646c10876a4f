/*
 * Tests the WebAuthn stub classes against keys, signatures and attestation objects made by
 * SoftAuthenticator. An ES256 signature over a COSE P-256 key must verify, and must fail for other
 * bytes or another key. A packed attestation must verify against the client data hash it was built
 * with, and fail for any other. A non-empty statement under fmt "none" must be refused, and the
 * Base64 escaping in tools must round-trip.
 */
package demo.webauthn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.authentrend.webauthn.Crypto;
import com.authentrend.webauthn.NoneAttestationStatementVerifier;
import com.authentrend.webauthn.PackedAttestationStatementVerifier;
import com.authentrend.webauthn.WebAuthnCodecs;
import com.authentrend.webauthn.data.AttestationObject;
import com.authentrend.webauthn.data.ByteArray;
import com.authentrend.webauthn.data.COSEAlgorithmIdentifier;
import com.upokecenter.cbor.CBORObject;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;

import org.junit.jupiter.api.Test;

class WebAuthnStubTest {

    @Test
    void es256SignatureOverCoseKeyIsCheckedAndAForgeryRefused() throws Exception {
        SoftAuthenticator authenticator = new SoftAuthenticator();
        PublicKey key = WebAuthnCodecs.importCoseP256PublicKey(CBORObject.DecodeFromBytes(authenticator.coseKey()));
        byte[] data = "signed bytes".getBytes(StandardCharsets.UTF_8);
        ByteArray signature = new ByteArray(authenticator.sign(data));

        assertTrue(Crypto.verifySignature(key, new ByteArray(data), signature, COSEAlgorithmIdentifier.ES256));
        assertFalse(Crypto.verifySignature(key, new ByteArray("other bytes".getBytes(StandardCharsets.UTF_8)),
                signature, COSEAlgorithmIdentifier.ES256));
        // A second SoftAuthenticator is expected to hold its own key pair, so the first
        // authenticator's signature must not verify under this other public key.
        assertFalse(Crypto.verifySignature(new SoftAuthenticator().keys.getPublic(), new ByteArray(data), signature,
                COSEAlgorithmIdentifier.ES256));
    }

    @Test
    void selfAttestationIsVerifiedAndAForgedOrMisformattedOneRefused() throws Exception {
        SoftAuthenticator authenticator = new SoftAuthenticator();
        byte[] authData = authenticator.authData("example.com", 0x45);
        byte[] clientDataHash = SoftAuthenticator.sha256("client data".getBytes(StandardCharsets.UTF_8));
        AttestationObject good = new AttestationObject(new ByteArray(authenticator.attestationObject("packed", authData, clientDataHash)));

        // Named as self attestation: when attStmt has no x5c, PackedAttestationStatementVerifier
        // checks sig against the credential key from authData, and requires that key's COSE alg to
        // equal attStmt.alg.
        assertTrue(new PackedAttestationStatementVerifier().verifyAttestationSignature(good, new ByteArray(clientDataHash)));
        // The signature covers authData with the real clientDataHash, so hashing a different input
        // here makes verification fail with the packed error key, not return false.
        RuntimeException forged = assertThrows(RuntimeException.class, () -> new PackedAttestationStatementVerifier()
                .verifyAttestationSignature(good, new ByteArray(SoftAuthenticator.sha256(new byte[] {1}))));
        assertEquals("error_invalid_Packed_attestation_signature", forged.getMessage());

        // The non-empty packed statement is reused under fmt "none"; the none verifier accepts
        // only an empty attStmt map, so this must throw.
        byte[] noneWithStatement = CBORObject.NewMap().Add("fmt", "none").Add("attStmt", good.getAttestationStatement())
                .Add("authData", authData).EncodeToBytes();
        RuntimeException none = assertThrows(RuntimeException.class, () -> new NoneAttestationStatementVerifier()
                .verifyAttestationSignature(new AttestationObject(new ByteArray(noneWithStatement)), new ByteArray(clientDataHash)));
        assertEquals("error_None_invalid_attestation", none.getMessage());
    }

    @Test
    void escapeAndUnescapeRoundTrip() {
        // Traced: '+' becomes '-', '/' becomes '_' and the "==" padding is dropped, giving
        // "-_8Aab". The round trip expects unescape to add the two padding characters back, taking
        // the six characters to eight.
        String base64 = "+/8Aab==";
        assertEquals("-_8Aab", tools.escape(base64));
        assertEquals(base64, tools.unescape(tools.escape(base64)));
    }
}
