/*
 * Exposes deployRP, the deployment's host taken from SERVER_URL with a fixed fallback when unset.
 * writeDescription only calls WebAuthnServer.getInstance() and ignores the result.
 */
package demo.webauthn;

import com.authentrend.webauthn.extension.appid.InvalidAppIdException;

import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class writeDescription {
  private writeDescription() {}
  private static final Logger logger = LoggerFactory.getLogger(writeDescription.class);
  public static final String deployRP =
      System.getenv("SERVER_URL") == null ? "rp-host.example" : System.getenv("SERVER_URL");

  public static void writeDescription() throws InvalidAppIdException, CertificateException {
    WebAuthnServer.getInstance();
  }

}
