// Stand-in for the WebAuthn library's "packed" attestation verifier (the library is not served).
package com.authentrend.webauthn;

import com.authentrend.webauthn.data.AttestationObject;
import com.authentrend.webauthn.data.AttestedCredentialData;
import com.authentrend.webauthn.data.ByteArray;
import com.authentrend.webauthn.data.COSEAlgorithmIdentifier;
import com.upokecenter.cbor.CBORObject;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * "packed": sig over authData || clientDataHash, made by the first x5c certificate (full
 * attestation, with the certificate rules of WebAuthn 8.2.1) or by the credential key itself
 * (self attestation, where alg must be the credential's own).
 */
public class PackedAttestationStatementVerifier implements AttestationStatementVerifier {
    private static final String ERROR = "error_invalid_Packed_attestation_signature";

    @Override
    public boolean verifyAttestationSignature(AttestationObject attestationObject, ByteArray clientDataHash) {
        CBORObject attStmt = attestationObject.getAttestationStatement();
        CBORObject algValue = attStmt.get("alg");
        COSEAlgorithmIdentifier alg = algValue == null ? null : COSEAlgorithmIdentifier.fromId(algValue.AsInt64Value());
        if (alg == null) {
            throw new RuntimeException("error_Packed_not_support_algorithm");
        }
        CBORObject sig = attStmt.get("sig");
        if (sig == null) {
            throw new RuntimeException(ERROR);
        }
        ByteArray signed = attestationObject.getAuthenticatorData().getBytes().concat(clientDataHash);
        List<X509Certificate> certs = AttestationStatementVerifier.certificates(attStmt.get("x5c"), "error_invalid_Packed_type");
        PublicKey key;
        if (!certs.isEmpty()) {
            X509Certificate cert = certs.get(0);
            checkCertificate(cert);
            key = cert.getPublicKey();
        } else {
            AttestedCredentialData credential = attestationObject.getAuthenticatorData().getAttestedCredentialData()
                    .orElseThrow(() -> new RuntimeException(ERROR));
            try {
                CBORObject cose = CBORObject.DecodeFromBytes(credential.getCredentialPublicKey().getBytes());
                if (cose.get(CBORObject.FromObject(3)).AsInt64Value() != alg.getId()) {
                    throw new RuntimeException("error_invalid_Packed_attStmt_algorithm");
                }
                key = WebAuthnCodecs.importCosePublicKey(credential.getCredentialPublicKey());
            } catch (GeneralSecurityException | IllegalStateException | NullPointerException e) {
                throw new RuntimeException(ERROR);
            }
        }
        if (!Crypto.verifySignature(key, signed, new ByteArray(sig.GetByteString()), alg)) {
            throw new RuntimeException(ERROR);
        }
        return true;
    }

    private static void checkCertificate(X509Certificate cert) {
        if (cert.getVersion() != 3) {
            throw new RuntimeException("error_invalid_Packed_X509_version");
        }
        try {
            cert.checkValidity();
        } catch (CertificateException e) {
            throw new RuntimeException("error_invalid_Packed_X509_time_period");
        }
        Map<String, String> subject = new HashMap<>();
        try {
            for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
                subject.put(rdn.getType().toUpperCase(), rdn.getValue().toString());
            }
        } catch (InvalidNameException e) {
            throw new RuntimeException("error_Packed_X509_CN_missing");
        }
        // In this stub C, O and CN are only checked to be present, and the id-fido-gen-ce-aaguid
        // extension is never read. WebAuthn 8.2.1 wants C to be an ISO 3166 code, and when that
        // extension is present, its value must match the AAGUID in authData.
        if (!subject.containsKey("C")) {
            throw new RuntimeException("error_Packed_X509_country_missing");
        }
        if (!subject.containsKey("O")) {
            throw new RuntimeException("error_Packed_X509_vendor_missing");
        }
        if (!"Authenticator Attestation".equals(subject.get("OU"))) {
            throw new RuntimeException("error_Packed_X509_OU_missing");
        }
        if (!subject.containsKey("CN")) {
            throw new RuntimeException("error_Packed_X509_CN_missing");
        }
        if (cert.getBasicConstraints() != -1) {
            throw new RuntimeException("error_invalid_Packed_X509_extension_CA");
        }
    }
}
