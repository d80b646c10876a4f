// Stand-in for the WebAuthn library's "apple" attestation verifier (the library is not served).
package com.authentrend.webauthn;

import com.authentrend.webauthn.data.AttestationObject;
import com.authentrend.webauthn.data.AttestedCredentialData;
import com.authentrend.webauthn.data.ByteArray;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

/**
 * "apple": the first x5c certificate carries, in extension 1.2.840.113635.100.8.2, the nonce
 * SHA-256(authData || clientDataHash) as its last 32 bytes, and its key is the credential key.
 */
public class AppleAttestationStatementVerifier implements AttestationStatementVerifier {
    private static final String NONCE_EXTENSION = "1.2.840.113635.100.8.2";

    @Override
    public boolean verifyAttestationSignature(AttestationObject attestationObject, ByteArray clientDataHash) {
        List<X509Certificate> certs = AttestationStatementVerifier.certificates(
                attestationObject.getAttestationStatement().get("x5c"), "error_Apple_invalid_attestation");
        if (certs.isEmpty()) {
            throw new RuntimeException("error_Apple_invalid_attestation");
        }
        X509Certificate cert = certs.get(0);
        try {
            cert.checkValidity();
        } catch (CertificateException e) {
            throw new RuntimeException("error_Apple_X509_invalid_time_period");
        }
        byte[] nonce = Crypto.sha256(attestationObject.getAuthenticatorData().getBytes().concat(clientDataHash)).getBytes();
        byte[] extension = cert.getExtensionValue(NONCE_EXTENSION);
        // In this stub only the last 32 bytes of the extension value are compared with the nonce,
        // and the ASN.1 around them is not parsed, so any bytes before them pass; WebAuthn's apple
        // format takes the nonce out of that extension's structure.
        if (extension == null || extension.length < 32
                || !Arrays.equals(Arrays.copyOfRange(extension, extension.length - 32, extension.length), nonce)) {
            throw new RuntimeException("error_Apple_invalid_attestation");
        }
        AttestedCredentialData credential = attestationObject.getAuthenticatorData().getAttestedCredentialData()
                .orElseThrow(() -> new RuntimeException("error_Apple_invalid_attestation"));
        try {
            if (!Arrays.equals(WebAuthnCodecs.importCosePublicKey(credential.getCredentialPublicKey()).getEncoded(),
                    cert.getPublicKey().getEncoded())) {
                throw new RuntimeException("error_Apple_invalid_attestation");
            }
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("error_Apple_invalid_attestation");
        }
        return true;
    }
}
