/*
 * Accepts any string that ZoneId.of parses as a time-zone ID, such as a region like "Asia/Tokyo"
 * or an offset like "+02:00". Anything else, null included, yields false.
 */
package demo.webauthn.data.validator;

import java.time.ZoneId;
import java.time.zone.ZoneRulesException;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class CountryNameValidator implements ConstraintValidator<IsValidCountryName, String> {
    @Override
    public void initialize(IsValidCountryName parameters) {}

    @Override
    public boolean isValid(String value, ConstraintValidatorContext cxt) {
        try {
            // ZoneId.of throws NullPointerException on null and DateTimeException on a malformed
            // ID; both reach the general catch.
            ZoneId.of(value);
            return true;
        } catch (ZoneRulesException iae) {
            return false;// catch the exception, return false.
        } catch (Exception e) { // catch the exception, return false.
            return false;
        }
    }
}
