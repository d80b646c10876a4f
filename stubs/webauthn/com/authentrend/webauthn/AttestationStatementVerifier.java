// Stand-in for the WebAuthn library's attestation verifier interface (the library is not served).
package com.authentrend.webauthn;

import com.authentrend.webauthn.data.AttestationObject;
import com.authentrend.webauthn.data.ByteArray;
import com.upokecenter.cbor.CBORObject;
import com.upokecenter.cbor.CBORType;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks the attestation statement of one format. A failed check throws a RuntimeException whose
 * message is the format's error key; true means the statement holds.
 */
public interface AttestationStatementVerifier {

    boolean verifyAttestationSignature(AttestationObject attestationObject, ByteArray clientDataHash);

    /** The DER certificates of attStmt.x5c, or of a list of Base64 strings; none when it is absent. */
    static List<X509Certificate> certificates(CBORObject x5c, String errorKey) {
        List<X509Certificate> certs = new ArrayList<>();
        if (x5c == null) {
            return certs;
        }
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (CBORObject cert : x5c.getValues()) {
                byte[] der = cert.getType() == CBORType.ByteString ? cert.GetByteString()
                        : java.util.Base64.getDecoder().decode(cert.AsString());
                certs.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der)));
            }
        } catch (CertificateException | IllegalArgumentException | IllegalStateException e) {
            throw new RuntimeException(errorKey);
        }
        return certs;
    }
}
