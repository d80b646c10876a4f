/*
 * Checks a token of the form prefix_tail. It must be 24 to 136 characters long, with a
 * whole-number prefix inside the time window and a tail of 10 to 33 characters drawn from letters,
 * digits, '-' and '_'. Null or empty counts as valid.
 */
package demo.webauthn.data.validator;

import com.google.common.base.Strings;

import java.time.Instant;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenValidator implements ConstraintValidator<IsValidToken, String> {
    private static final Logger logger = LoggerFactory.getLogger(TokenValidator.class);

    @Override
    public void initialize(IsValidToken parameters) {}

    @Override
    public boolean isValid(String token, ConstraintValidatorContext constraintValidatorContext) {
        if (Strings.isNullOrEmpty(token))
            return true;
        String[] detail = token.split("_");
        // A 13-digit prefix, the underscore and a 10-character tail total 24 characters, the
        // minimum length.
        if ((token.length() < 24) || (token.length() > 136) || ((detail.length) < 2))
            return false;

        // the timestamp prefix must be within 15 minutes of now
        long ct = java.time.Instant.now().toEpochMilli();
        Number preToken;
        try {
            // A prefix that is not a whole number, such as one with a decimal point, fails here.
            preToken = Long.valueOf(detail[0]);
        } catch (NumberFormatException e) {
            return false;
        }
        if (Double.isNaN(preToken.doubleValue())) {
            return false;
        } else {
            if (Math.abs(ct - preToken.longValue()) > 900000L) { // 15 minutes
                return false;
            }
        }

        String preToken_ = detail[0] + "_";
        // The prefix plus underscore, taken literally, is split off. The remaining tail must be 10
        // to 33 characters long.
        String postToken = token.split(java.util.regex.Pattern.quote(preToken_))[1];
        if ((postToken.length() < 10) || (postToken.length() > 33))
            return false;

        String regexSubdomainId =
                        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

        // split("") yields one string per character, and the length check above ensures the tail
        // is not empty.
        for (String s : postToken.split("")) {
            if (!(regexSubdomainId.contains(s))) {
                return false;
            }
        }

        return true;
    }
}
