// Stand-in for the WebAuthn library's client extension outputs (the library is not served).
// No extension output is read by the server, so none is kept.
package com.authentrend.webauthn.data;

public final class ClientAssertionExtensionOutputs {
}
