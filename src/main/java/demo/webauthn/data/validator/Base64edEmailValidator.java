/*
 * Accepts a string whose base64url decoding is a valid email address according to Hibernate
 * Validator's EmailValidator. Null counts as valid, and any decoding or checking failure yields
 * false.
 */
package demo.webauthn.data.validator;

import java.util.Base64;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.hibernate.validator.internal.constraintvalidators.bv.EmailValidator;

public class Base64edEmailValidator implements ConstraintValidator<IsBase64EncodedEmail, String> {

    @Override
    public void initialize(IsBase64EncodedEmail parameters) {}

    @Override
    public boolean isValid(String value, ConstraintValidatorContext cxt) {
        try {
            if (value == null) {
                return true;
            }
            // The bytes become text in the platform default charset, and the text is trimmed
            // before the email check, which is called without a context.
            String email = new String(Base64.getUrlDecoder().decode(value));
            EmailValidator validator = new EmailValidator();
            return validator.isValid(email.trim(), null);
        } catch (IllegalArgumentException iae) {
            return false;// catch the exception, return false.
        } catch (Exception e) { // catch the exception, return false.
            return false;
        }
    }
}
