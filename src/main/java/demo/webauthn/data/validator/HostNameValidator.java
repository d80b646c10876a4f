/*
 * Accepts ASCII host names, first by a simple dotted-label regex and otherwise by Guava's
 * InternetDomainName.isValid. Null, which makes codePoints throw, or any other exception yields
 * false.
 */
package demo.webauthn.data.validator;

import com.google.common.net.InternetDomainName;

import java.util.regex.Pattern;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class HostNameValidator implements ConstraintValidator<IsValidHostname, String> {

    @Override
    public void initialize(IsValidHostname parameters) {}

    @Override
    public boolean isValid(String value, ConstraintValidatorContext cxt) {
        try {
            boolean allASCII = value.codePoints().allMatch(c -> c < 128);
            if (!allASCII) {
                return false;
            }
            // Needs at least one dot, with labels that start with a letter and go on with letters,
            // digits or underscores. "my-host.example" fails here because of the hyphen and is
            // left to Guava.
            String regex = "^([A-Za-z]{1}[A-Za-z\\d_]*\\.)+[A-Za-z][A-Za-z\\d_]*$";
            Pattern regHostName = Pattern.compile(regex);
            if (regHostName.matcher(value).matches()) {
                return true;
            }
            return InternetDomainName.isValid(value);
        } catch (Exception iae) {
            return false;// catch the exception, return false.
        }
    }
}
