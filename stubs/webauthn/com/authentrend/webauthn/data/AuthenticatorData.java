// Stand-in for the WebAuthn library's authenticator data parser (the library is not served).
package com.authentrend.webauthn.data;

import com.upokecenter.cbor.CBORObject;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Optional;

/**
 * rpIdHash (32 bytes), flags (1), signature counter (4, big endian), then, when the AT flag is set,
 * AAGUID (16), credential id length (2), credential id and the CBOR public key.
 */
public final class AuthenticatorData {
    private final ByteArray bytes;
    private final ByteArray rpIdHash;
    private final Flags flags;
    private final long signatureCounter;
    private final AttestedCredentialData attestedCredentialData;

    public static final class Flags {
        public final boolean UP;
        public final boolean UV;
        public final boolean AT;
        public final boolean ED;

        Flags(byte value) {
            UP = (value & 0x01) != 0;
            UV = (value & 0x04) != 0;
            AT = (value & 0x40) != 0;
            ED = (value & 0x80) != 0;
        }
    }

    public AuthenticatorData(ByteArray bytes) {
        byte[] raw = bytes.getBytes();
        if (raw.length < 37) {
            throw new IllegalArgumentException("authenticator data is shorter than 37 bytes");
        }
        this.bytes = bytes;
        ByteBuffer buffer = ByteBuffer.wrap(raw);
        rpIdHash = new ByteArray(Arrays.copyOfRange(raw, 0, 32));
        flags = new Flags(raw[32]);
        signatureCounter = Integer.toUnsignedLong(buffer.getInt(33));
        // The ED flag is read, but extension data is never parsed, and bytes after the credential
        // key are ignored, whereas the library parses the extensions and exposes them.
        if (flags.AT) {
            ByteArray aaguid = new ByteArray(Arrays.copyOfRange(raw, 37, 53));
            int idLength = Short.toUnsignedInt(buffer.getShort(53));
            ByteArray credentialId = new ByteArray(Arrays.copyOfRange(raw, 55, 55 + idLength));
            ByteArrayInputStream rest = new ByteArrayInputStream(raw, 55 + idLength, raw.length - 55 - idLength);
            int start = 55 + idLength;
            CBORObject.Read(rest);
            int end = raw.length - rest.available();
            attestedCredentialData = new AttestedCredentialData(aaguid, credentialId,
                    new ByteArray(Arrays.copyOfRange(raw, start, end)));
        } else {
            attestedCredentialData = null;
        }
    }

    public ByteArray getBytes() {
        return bytes;
    }

    public ByteArray getRpIdHash() {
        return rpIdHash;
    }

    public Flags getFlags() {
        return flags;
    }

    public long getSignatureCounter() {
        return signatureCounter;
    }

    public Optional<AttestedCredentialData> getAttestedCredentialData() {
        return Optional.ofNullable(attestedCredentialData);
    }
}
