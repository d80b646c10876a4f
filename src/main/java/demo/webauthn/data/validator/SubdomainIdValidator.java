/*
 * Accepts an ID of two underscore-separated parts whose second part is at least 13 digits. Null,
 * empty or any other shape yields false.
 */
package demo.webauthn.data.validator;

import com.google.common.base.Strings;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class SubdomainIdValidator implements ConstraintValidator<IsValidSubdomainId, String> {

    @Override
    public void initialize(IsValidSubdomainId parameters) {}

    @Override
    public boolean isValid(String value, ConstraintValidatorContext cxt) {
        try {
            if (Strings.isNullOrEmpty(value))
                return false;
            // split drops trailing empty strings, so "abc_" gives one part and fails.
            // "_1234567890123" gives an empty first part and passes.
            String[] veri = value.split("_");
            if (veri.length != 2) {
                return false;
            }
            if (veri[1].length() < 13)
                return false;
            if (!veri[1].matches("\\d+")) {
                return false;
            }
            return true;
        } catch (Exception iae) {
            return false;// catch the exception, return false.
        }
    }
}
