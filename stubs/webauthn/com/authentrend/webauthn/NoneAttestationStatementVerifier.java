// Stand-in for the WebAuthn library's "none" attestation verifier (the library is not served).
package com.authentrend.webauthn;

import com.authentrend.webauthn.data.AttestationObject;
import com.authentrend.webauthn.data.ByteArray;

/** "none": the statement must be empty. */
public class NoneAttestationStatementVerifier implements AttestationStatementVerifier {
    @Override
    public boolean verifyAttestationSignature(AttestationObject attestationObject, ByteArray clientDataHash) {
        if (attestationObject.getAttestationStatement().size() != 0) {
            throw new RuntimeException("error_None_invalid_attestation");
        }
        return true;
    }
}
