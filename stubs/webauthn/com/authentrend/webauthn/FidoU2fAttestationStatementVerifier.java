// Stand-in for the WebAuthn library's "fido-u2f" attestation verifier (the library is not served).
package com.authentrend.webauthn;

import com.authentrend.webauthn.data.AttestationObject;
import com.authentrend.webauthn.data.AttestedCredentialData;
import com.authentrend.webauthn.data.AuthenticatorData;
import com.authentrend.webauthn.data.ByteArray;
import com.authentrend.webauthn.data.COSEAlgorithmIdentifier;
import com.upokecenter.cbor.CBORObject;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.List;

/**
 * "fido-u2f": one certificate in x5c, whose key signs
 * 0x00 || rpIdHash || clientDataHash || credentialId || 0x04 || x || y.
 */
public class FidoU2fAttestationStatementVerifier implements AttestationStatementVerifier {
    private static final String ERROR = "error_U2F_attestation_signature_can_not_be_verified";

    @Override
    public boolean verifyAttestationSignature(AttestationObject attestationObject, ByteArray clientDataHash) {
        CBORObject attStmt = attestationObject.getAttestationStatement();
        List<X509Certificate> certs = AttestationStatementVerifier.certificates(attStmt.get("x5c"), "error_U2F_x5c_size_not_correct");
        // WebAuthn's fido-u2f steps also reject a certificate key that is not EC P-256. This stub
        // checks no key type or curve: an RSA key fails only because verifySignature returns
        // false, and an EC key on another curve is tried as it is.
        if (certs.size() != 1) {
            throw new RuntimeException("error_U2F_x5c_size_not_correct");
        }
        AuthenticatorData authData = attestationObject.getAuthenticatorData();
        AttestedCredentialData credential = authData.getAttestedCredentialData()
                .orElseThrow(() -> new RuntimeException(ERROR));
        CBORObject sig = attStmt.get("sig");
        try {
            ECPublicKey key = (ECPublicKey) WebAuthnCodecs.importCosePublicKey(credential.getCredentialPublicKey());
            ByteArray signed = new ByteArray(new byte[] {0}).concat(authData.getRpIdHash()).concat(clientDataHash)
                    .concat(credential.getCredentialId()).concat(WebAuthnCodecs.ecPublicKeyToRaw(key));
            if (sig == null || !Crypto.verifySignature(certs.get(0).getPublicKey(), signed,
                    new ByteArray(sig.GetByteString()), COSEAlgorithmIdentifier.ES256)) {
                throw new RuntimeException(ERROR);
            }
        } catch (GeneralSecurityException | ClassCastException | IllegalStateException e) {
            throw new RuntimeException(ERROR);
        }
        return true;
    }
}
