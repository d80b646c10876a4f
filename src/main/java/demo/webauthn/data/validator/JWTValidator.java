/*
 * Accepts a string that parses as a signed JWT under an HMAC key built from the JWT_SECRET
 * environment variable; null or empty counts as valid. Parsing checks both signature and expiry,
 * and each failure is logged under its exception type and answered with false.
 */
package demo.webauthn.data.validator;

import com.google.common.base.Strings;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.UnsupportedJwtException;
import io.jsonwebtoken.security.Keys;
import io.jsonwebtoken.security.SignatureException;

import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKey;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JWTValidator implements ConstraintValidator<IsJWT, String> {
    @Override
    public void initialize(IsJWT parameters) {}

    private static final Logger logger = LoggerFactory.getLogger(JWTValidator.class);

    @Override
    public boolean isValid(String value, ConstraintValidatorContext cxt) {
        // check by jwt valid
        boolean ret = false;
        try {
            if (Strings.isNullOrEmpty(value))
                return true;
            if (value != null) {
                // The key is read and built on every call. If JWT_SECRET is unset, getBytes throws
                // NullPointerException, which the final catch turns into false.
                String key_raw = System.getenv("JWT_SECRET");
                // hmacShaKeyFor rejects secrets shorter than 256 bits by throwing, so a short
                // secret also ends in a catch and false.
                SecretKey key = Keys.hmacShaKeyFor(key_raw.getBytes(StandardCharsets.UTF_8));
                // An expired token raises ExpiredJwtException, and an unsigned token raises
                // UnsupportedJwtException, instead of returning claims.
                Claims claims = Jwts.parserBuilder().setSigningKey(key).build().parseClaimsJws(value)
                                .getBody();
                if (claims != null) {
                    ret = true;
                }
                return ret;
            } else {
                logger.error("error_require_login");
                return false;
            }
        } catch (SignatureException e) {
            logger.error("requireAuth SignatureException");
            ret = false;
            return ret;
        } catch (MalformedJwtException e) {
            logger.error("requireAuth MalformedJwtException");
            ret = false;
            return ret;
        } catch (ExpiredJwtException e) {
            logger.error("requireAuth ExpiredJwtException");
            ret = false;
            return ret;
        } catch (UnsupportedJwtException e) {
            logger.error("requireAuth UnsupportedJwtException");
            ret = false;
            return ret;
        } catch (IllegalArgumentException e) {
            logger.error("requireAuth IllegalArgumentException");
            ret = false;
            return ret;
        } catch (Exception e) {
            logger.error("requireAuth Exception {}", e.getMessage());
            ret = false;
            return ret;
        }
    }
}
