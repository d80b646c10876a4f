/*
 * Checks that a string is base64url text: unescape turns it into padded standard base64, and a
 * regex tests the result. Null counts as valid.
 */
package demo.webauthn.data.validator;

import java.util.regex.Pattern;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class Base64UrlValidator implements ConstraintValidator<IsBase64Url, String> {
        /**
         * Full groups of four alphabet characters, then an optional last group padded with "==" or
         * "=" whose final data character comes from a restricted set.
         */
        private String regexBase64 =
                        "^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/][AQgw]==|[A-Za-z0-9+/]{2}[AEIMQUYcgkosw048]=)?$";
        private Pattern ptnBase64 = Pattern.compile(regexBase64);

        /**
         * Pads to a multiple of four, then maps '-' to '+' and '_' to '/'. A 6-character input
         * gets (6+3)%4=1, so "==" is appended; a 5-character input gets "===", which the regex
         * rejects.
         */
        public static String unescape(String s) {
                return (s + "===".substring((s.length() + 3) % 4)).replaceAll("-", "+").replaceAll("_",
                                "/");
        }

        @Override
        public void initialize(IsBase64Url parameters) {}

        @Override
        public boolean isValid(String value, ConstraintValidatorContext cxt) {
                if (value == null) {
                        return true;
                }
                try {
                        String _value = unescape(value);

                        if (!ptnBase64.matcher(_value).matches()) {
                                return false;
                        }
                        return true;
                } catch (IllegalArgumentException iae) {
                        return false;// catch the exception, return false.
                }
        }
}
