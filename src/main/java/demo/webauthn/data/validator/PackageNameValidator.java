/*
 * Validates a JSON object that maps Android package names to arrays of certificate fingerprints.
 * isValid checks each key with checkHostName, then every fingerprint with checkAndroidFPAvaliable,
 * and stops at the first failure with a message of its own. A null object, or one whose structure
 * makes a call throw, is reported as a wrong content type; an empty object passes.
 */
package demo.webauthn.data.validator;

import com.google.common.net.InternetDomainName;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.glassfish.jersey.internal.guava.InetAddresses;
import org.json.JSONObject;

public class PackageNameValidator
                implements ConstraintValidator<IsValidPackageName, JSONObject> {

        @Override
        public void initialize(IsValidPackageName parameters) {}

        private boolean isValidHostname(String name) {
                // accepts an IP address literal or a valid domain name
                return (InetAddresses.isUriInetAddress(name) || InternetDomainName.isValid(name));
        }

        /**
         * A fingerprint must be two-hex-digit pairs joined by colons, in either case. "AB:0c:12"
         * passes, while "AB12", "ABC:12", ":AB" and "AB:" fail.
         */
        private boolean checkAndroidFPAvaliable(String fp) {
                // Both patterns are compiled on every call. FP first limits the whole string to
                // hex digits and colons.
                Pattern FP = Pattern.compile("^[a-f0-9:]+$", Pattern.CASE_INSENSITIVE);
                Pattern TWO_DIGITS_HEX = Pattern.compile("^[0-9a-f]{2}", Pattern.CASE_INSENSITIVE);
                if (!FP.matcher(fp).matches()) {
                        return false;
                }
                // With no colon, a lone pair such as "AB" is rejected, so at least two pairs are
                // needed.
                if (!fp.contains(":")) {
                        return false;
                }
                // The -1 limit keeps empty pieces, so "AB:" yields a trailing "" that fails the
                // length test, and "::" gives only empty pieces.
                String[] _fp = fp.trim().split(":", -1);
                for (String f : _fp) {
                        if (!(f.length() == 2)) {
                                return false;
                        }
                        if (!TWO_DIGITS_HEX.matcher(f).matches()) {
                                return false;
                        }
                }
                return true;
        }

        private boolean checkHostName(String host) {
                try {
                        // Accepts dotted labels of 1 to 63 characters that neither begin nor end
                        // with a hyphen, followed by a final label of 2 to 6 letters. A name the
                        // regex rejects still passes if Guava's InternetDomainName accepts it.
                        String regex = "^((?!-)[A-Za-z0\u20139-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6}$";
                        Pattern regHostName = Pattern.compile(regex);
                        if (regHostName.matcher(host).matches()) {
                                return true;
                        }
                        return InternetDomainName.isValid(host);
                } catch (Exception e) {
                        return false;
                }
        }

        @Override
        public boolean isValid(JSONObject value, ConstraintValidatorContext cxt) {
                try {
                        // Null is reported while the default violation is still enabled, so the
                        // annotation's own message is reported as well.
                        if (value == null) {
                                cxt.buildConstraintViolationWithTemplate(
                                                "error_wrong_android_package_names_content_type")
                                                .addConstraintViolation();
                                return false;
                        }
                        // An empty object means no package names are configured, and it passes.
                        if (value.length() == 0) {
                                return true;
                        }
                        // From here on, only the specific messages built below are reported.
                        cxt.disableDefaultConstraintViolation();

                        Iterator<String> packageNameArray = value.keys();
                        while (packageNameArray.hasNext()) {
                                String pkgName = packageNameArray.next();
                                // check host name
                                if (!checkHostName(pkgName)) {
                                        cxt.buildConstraintViolationWithTemplate(
                                                        "error_wrong_android_package_name")
                                                        .addConstraintViolation();
                                        return false;
                                }
                                // check fingerprints
                                List<String> fp = value.getJSONArray(pkgName).toList().stream()
                                                .map(Object::toString).collect(Collectors.toList());
                                for (String f : fp) {
                                        if (!this.checkAndroidFPAvaliable(f)) {
                                                cxt.buildConstraintViolationWithTemplate(
                                                                "error_wrong_android_sha256_cert_fingerprints")
                                                                .addConstraintViolation();
                                                return false;
                                        }
                                }
                        }


                        return true;
                } catch (Exception iae) {
                        // such as a package whose fingerprints are not an array
                        cxt.buildConstraintViolationWithTemplate(
                                        "error_wrong_android_package_names_content_type")
                                        .addConstraintViolation();
                        return false;
                }
        }
}
