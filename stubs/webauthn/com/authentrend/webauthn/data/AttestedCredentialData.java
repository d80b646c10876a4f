// Stand-in for the WebAuthn library's attested credential data (the library is not served).
package com.authentrend.webauthn.data;

public final class AttestedCredentialData {
    private final ByteArray aaguid;
    private final ByteArray credentialId;
    private final ByteArray credentialPublicKey;

    AttestedCredentialData(ByteArray aaguid, ByteArray credentialId, ByteArray credentialPublicKey) {
        this.aaguid = aaguid;
        this.credentialId = credentialId;
        this.credentialPublicKey = credentialPublicKey;
    }

    public ByteArray getAaguid() {
        return aaguid;
    }

    public ByteArray getCredentialId() {
        return credentialId;
    }

    /** The COSE_Key of the credential, CBOR encoded. */
    public ByteArray getCredentialPublicKey() {
        return credentialPublicKey;
    }
}
