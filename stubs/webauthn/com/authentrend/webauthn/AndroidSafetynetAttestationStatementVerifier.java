// Stand-in for the WebAuthn library's "android-safetynet" attestation verifier (the library is not
// served).
package com.authentrend.webauthn;

import com.authentrend.webauthn.data.AttestationObject;
import com.authentrend.webauthn.data.ByteArray;
import com.authentrend.webauthn.data.COSEAlgorithmIdentifier;
import com.upokecenter.cbor.CBORObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.json.JSONObject;

/**
 * "android-safetynet": attStmt.response is a compact JWS whose x5c chain is signed link by link,
 * whose leaf is issued to attest.android.com and signs the JWS, and whose payload carries
 * nonce = Base64(SHA-256(authData || clientDataHash)) and ctsProfileMatch true.
 */
public class AndroidSafetynetAttestationStatementVerifier implements AttestationStatementVerifier {

    @Override
    public boolean verifyAttestationSignature(AttestationObject attestationObject, ByteArray clientDataHash) {
        // In this stub attStmt.ver is never read, and only the response entry is used, whereas the
        // WebAuthn android-safetynet steps check that the response is a valid SafetyNet response
        // of that version.
        CBORObject response = attestationObject.getAttestationStatement().get("response");
        String[] jws;
        JSONObject header;
        JSONObject payload;
        try {
            jws = new String(response.GetByteString(), StandardCharsets.UTF_8).split("\\.");
            header = new JSONObject(new String(Base64.getUrlDecoder().decode(jws[0]), StandardCharsets.UTF_8));
            payload = new JSONObject(new String(Base64.getUrlDecoder().decode(jws[1]), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new RuntimeException("error_AndroidSafetyNet_response_is_not_base64url_encode");
        }
        COSEAlgorithmIdentifier alg;
        switch (header.optString("alg")) {
            case "RS256":
                alg = COSEAlgorithmIdentifier.RS256;
                break;
            case "ES256":
                alg = COSEAlgorithmIdentifier.ES256;
                break;
            default:
                throw new RuntimeException("error_AndroidSafetyNet_invalid_JOSE_header_alg");
        }
        String expectedNonce = Base64.getEncoder().encodeToString(
                Crypto.sha256(attestationObject.getAuthenticatorData().getBytes().concat(clientDataHash)).getBytes());
        if (!expectedNonce.equals(payload.optString("nonce"))) {
            throw new RuntimeException("error_AndroidSafetyNet_nonce_is_not_valid_attToBeSigned");
        }
        if (!payload.optBoolean("ctsProfileMatch", false)) {
            throw new RuntimeException("error_AndroidSafetyNet_invalid_ctsProfileMatch");
        }
        CBORObject x5c = CBORObject.NewArray();
        header.optJSONArray("x5c", new org.json.JSONArray()).forEach(cert -> x5c.Add(cert.toString()));
        List<X509Certificate> certs = AttestationStatementVerifier.certificates(x5c, "error_AndroidSafetyNet_invalid_X509");
        if (certs.isEmpty()) {
            throw new RuntimeException("error_AndroidSafetyNet_JWS_missing_certificate_chain_root");
        }
        try {
            for (int i = 0; i + 1 < certs.size(); i++) {
                certs.get(i).verify(certs.get(i + 1).getPublicKey());
            }
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("error_AndroidSafetyNet_invalid_certificate_chain");
        }
        if (!"attest.android.com".equals(commonName(certs.get(0)))) {
            throw new RuntimeException("error_AndroidSafetyNet_certificate_invalid_issued_hostname");
        }
        byte[] signedBytes = (jws[0] + "." + jws[1]).getBytes(StandardCharsets.US_ASCII);
        byte[] signature = jws.length > 2 ? Base64.getUrlDecoder().decode(jws[2]) : new byte[0];
        if (alg == COSEAlgorithmIdentifier.ES256) {
            signature = joseToDer(signature);
        }
        if (!Crypto.verifySignature(certs.get(0).getPublicKey(), new ByteArray(signedBytes), new ByteArray(signature), alg)) {
            throw new RuntimeException("error_AndroidSafetyNet_signature_can_not_be_verified");
        }
        return true;
    }

    private static String commonName(X509Certificate cert) {
        try {
            for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
                if (rdn.getType().equalsIgnoreCase("CN")) {
                    return rdn.getValue().toString();
                }
            }
        } catch (javax.naming.InvalidNameException e) {
            return null;
        }
        return null;
    }

    /** A JWS ES256 signature is r || s; java.security wants DER. */
    private static byte[] joseToDer(byte[] rs) {
        if (rs.length != 64) {
            return rs;
        }
        byte[] r = new java.math.BigInteger(1, java.util.Arrays.copyOfRange(rs, 0, 32)).toByteArray();
        byte[] s = new java.math.BigInteger(1, java.util.Arrays.copyOfRange(rs, 32, 64)).toByteArray();
        byte[] der = new byte[6 + r.length + s.length];
        der[0] = 0x30;
        der[1] = (byte) (4 + r.length + s.length);
        der[2] = 0x02;
        der[3] = (byte) r.length;
        System.arraycopy(r, 0, der, 4, r.length);
        der[4 + r.length] = 0x02;
        der[5 + r.length] = (byte) s.length;
        System.arraycopy(s, 0, der, 6 + r.length, s.length);
        return der;
    }
}
