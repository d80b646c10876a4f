// Stand-in for the WebAuthn library's attestation object parser (the library is not served).
package com.authentrend.webauthn.data;

import com.upokecenter.cbor.CBORException;
import com.upokecenter.cbor.CBORObject;
import com.upokecenter.cbor.CBORType;

import java.io.IOException;

/** The CBOR map {fmt, authData, attStmt} that an authenticator returns on registration. */
public final class AttestationObject {
    private final String format;
    private final AuthenticatorData authenticatorData;
    private final CBORObject attestationStatement;

    public AttestationObject(ByteArray bytes) throws IOException {
        try {
            CBORObject map = CBORObject.DecodeFromBytes(bytes.getBytes());
            CBORObject fmt = map.get("fmt");
            CBORObject authData = map.get("authData");
            CBORObject attStmt = map.get("attStmt");
            if (fmt == null || fmt.getType() != CBORType.TextString || authData == null
                    || authData.getType() != CBORType.ByteString || attStmt == null || attStmt.getType() != CBORType.Map) {
                throw new IOException("error_attestation_invalid_attestationObject");
            }
            format = fmt.AsString();
            authenticatorData = new AuthenticatorData(new ByteArray(authData.GetByteString()));
            attestationStatement = attStmt;
        } catch (CBORException | IllegalArgumentException | IllegalStateException e) {
            throw new IOException("error_attestation_invalid_attestationObject", e);
        }
    }

    public String getFormat() {
        return format;
    }

    public AuthenticatorData getAuthenticatorData() {
        return authenticatorData;
    }

    /** The attStmt map. */
    public CBORObject getAttestationStatement() {
        return attestationStatement;
    }
}
