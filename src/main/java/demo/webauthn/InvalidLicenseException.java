package demo.webauthn;

/**
 * Checked exception, so callers must catch or declare it. The message is passed to Exception
 * unchanged.
 */
class InvalidLicenseException extends Exception {
    public InvalidLicenseException(String str) {
        // Calling constructor of parent Exception
        super(str);
    }
}
