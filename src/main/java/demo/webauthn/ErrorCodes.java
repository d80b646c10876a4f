/*
 * Translates internal error message strings into the numeric codes the API returns.
 * getResponseByMessage maps a message to an HTTP status plus an application error code,
 * getLicenseResponseByMessage maps license messages to the negative ids of the nested license
 * enum, and fidoTimeoutErrorCode exposes the timeout code. All members are static and hold no
 * mutable state. Messages that match no case fall back to defaults rather than failing, but a null
 * message throws NullPointerException because both mapping methods switch on the string.
 */
package demo.webauthn;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds only static members, so it is final and its constructor throws. The int constants are
 * package-private, so code outside demo.webauthn sees these values only through the returned
 * results and fidoTimeoutErrorCode.
 */
public final class ErrorCodes {
    /**
     * The 1000 range covers access and parameter problems. INVALID_ACCESS is paired with 401 for
     * most messages, 403 for error_access_mismatch and 400 for error_invalid_user.
     */
    static final int INVALID_ACCESS = 1000;
    static final int ACCESS_FORBIDDEN = 1001;
    static final int WRONG_PARAMETER = 1002;

    /**
     * Produced only for error_user_suspend, with status 400.
     */
    static final int BLOCK_BY_RP = 2000;
    /**
     * In getResponseByMessage, TRIAL_LIMITATION comes from error_rp_user_limit,
     * DEVICE_NUMBER_LIMITATION from error_device_reach_max_size and LICENSE_INVALID from the
     * message "UNKNOWN_LICENSE_ERROR", all with status 400.
     */
    static final int TRIAL_LIMITATION = 3000;
    static final int DEVICE_NUMBER_LIMITATION = 3001;
    static final int LICENSE_LIMITATION = 3002;
    static final int LICENSE_MISSED = 3003;
    static final int TRIAL_EXPIRATION = 3004;
    static final int LICENSE_INVALID = 3005;
    /**
     * Generic attestation failures use 3100. Format-specific failures each get their own hundred,
     * which lets a client tell U2F, packed, TPM, SafetyNet and Apple problems apart by code alone.
     */
    static final int ATTESTATION_ERROR = 3100;
    static final int ATTESTATION_FORMAT_ERROR = 3200;
    static final int ATTESTATION_U2F_FORMAT_ERROR = 3300;
    static final int ATTESTATION_PACKED_FORMAT_ERROR = 3400;
    static final int ATTESTATION_TPM_FORMAT_ERROR = 3500;
    static final int ATTESTATION_ANDROID_SAFETYNET_FORMAT_ERROR = 3600;
    static final int ATTESTATION_APPLE_FORMAT_ERROR = 3800;
    static final int ASSERTION_ERROR = 3900;
    static final int CLIENT_DATA_ERROR = 4000;
    static final int AUTH_DATA_ERROR = 4100;
    static final int FIDO_FLAG_ERROR = 4200;
    /**
     * Paired with status 503 for the six register, login and verify timeout messages, and also
     * returned directly by fidoTimeoutErrorCode.
     */
    static final int REQUEST_HANDLE_TIMEOUT = 5000;
    /**
     * Each QR code and user-match code is produced by exactly one message, always with status 400.
     */
    static final int QRCODE_NOT_EXIST = 5100;
    static final int QRCODE_EXPIRES = 5101;
    static final int QRCODE_USED = 5102;
    static final int QRCODE_NOT_LIMITED_USER = 5103;
    static final int USER_NOT_MATCH_BETWEEN_PC_AND_APP = 5104;
    /**
     * Always reported with status 500, because its switch branch leaves statusCode at the default.
     */
    static final int SERVER_DATA_ERROR = 7000;
    /**
     * Fallback code for any message that matches no case in getResponseByMessage.
     */
    static final int UNKNOWN_SERVER_ERROR = 8000;

    /**
     * Throwing here, rather than only keeping the constructor private, also stops instantiation
     * through reflection.
     */
    private ErrorCodes() {
        //not called
        throw new UnsupportedOperationException(
                "This is a utility class and cannot be instantiated");
    }

    /**
     * Outcomes of a license check: 0 for OK, and -990 to -995 or -999 for failures. These negative
     * ids are what both mapping methods return for license messages, so they cannot collide with
     * the positive codes above.
     */
    public enum license_error_value {
        LICENSE_OK(0),
        LICENSE_ISSUED_DATE_PRIOR_TO_SAVED(-990),
        LICENSE_EXPIRED_DATE_PRIOR_TO_NOW(-991),
        LICENSE_MAX_USERS_SMALLER_THAN_CURRENT(-992),
        LICENSE_ILLEGAL_FORMAT(-993),
        LICENSE_INFO_MISSED(-994),
        LICENSE_MAX_AUTHENTICATION(-995),
        UNKNOWN_LICENSE_ERROR(-999);

        /**
         * Assigned only in the constructor, so each constant's id stays fixed.
         */
        private int id;

        license_error_value(int id) { this.id = id; }
        public int getId() { return id; }
        /**
         * Does a linear scan over values(). Because the ids are distinct, at most one constant
         * matches. For example, fromId(-993) gives LICENSE_ILLEGAL_FORMAT, but fromId(-996) falls
         * through the loop and returns null, so callers must check for null.
         */
        public static license_error_value fromId(int id) {
            for (license_error_value type : license_error_value.values()) {
                if (type.getId() == id) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Accepts both the enum-style name and the lowercase error_ message for each license failure
     * and returns the id as a decimal string. For example, "error_lic_expire" gives "-991".
     * Anything unmatched gives "-999", including the message "UNKNOWN_LICENSE_ERROR", which
     * getResponseByMessage instead maps to 3005. No case yields LICENSE_OK's "0".
     */
    public static String getLicenseResponseByMessage(String message) {
        // The switch has no default branch, so this starting value is the result for every
        // unmatched message.
        int errorCode = license_error_value.UNKNOWN_LICENSE_ERROR.getId();
        switch (message) {
            case "LICENSE_INFO_MISSED":
            case "error_lic_missed":
                errorCode = license_error_value.LICENSE_INFO_MISSED.getId();
                break;
            case "LICENSE_ISSUED_DATE_PRIOR_TO_SAVED":
            case "error_issued_date_error":
                errorCode = license_error_value.LICENSE_ISSUED_DATE_PRIOR_TO_SAVED.getId();
                break;
            case "LICENSE_ILLEGAL_FORMAT":
            case "error_lic_format":
                errorCode = license_error_value.LICENSE_ILLEGAL_FORMAT.getId();
                break;
            case "LICENSE_MAX_USERS_SMALLER_THAN_CURRENT":
            case "error_lic_user_limit":
                errorCode = license_error_value.LICENSE_MAX_USERS_SMALLER_THAN_CURRENT.getId();
                break;
            case "LICENSE_MAX_AUTHENTICATION":
            case "error_lic_authn_limit":
                errorCode = license_error_value.LICENSE_MAX_AUTHENTICATION.getId();
                break;
            case "LICENSE_EXPIRED_DATE_PRIOR_TO_NOW":
            case "error_lic_expire":
                errorCode = license_error_value.LICENSE_EXPIRED_DATE_PRIOR_TO_NOW.getId();
                break;
        }
        // Returns the id as a string, not a number.
        return String.valueOf(errorCode);
    }


    /**
     * Returns a two-element list: index 0 is the HTTP status and index 1 is the application error
     * code. For example, "error_access_mismatch" gives [403, 1000], and an unrecognised message
     * gives [500, 8000].
     */
    public static ArrayList<Integer> getResponseByMessage(String message) {
        // These defaults survive for unmatched messages, and the status also survives for the
        // final branch, which sets only errorCode.
        int statusCode = 500, errorCode = UNKNOWN_SERVER_ERROR;

        // Java rejects duplicate case labels at compile time, so each message belongs to exactly
        // one branch. When adding a message, put it under a single group.
        switch (message) {
            // Problems with the caller's access or relying-party identity all map to 401 with
            // INVALID_ACCESS.
            case "error_missing_access":
            case "error_no_rp_id":
            case "error_not_find_rp":
            case "error_invalid_rp":
            case "error_apikey_mismatch":
            case "error_delete_key_failed":
                statusCode = 401;
                errorCode = INVALID_ACCESS;
                break;
            // The only message that yields 403.
            case "error_access_mismatch":
                statusCode = 403;
                errorCode = INVALID_ACCESS;
                break;
            // Expired or suspended access uses ACCESS_FORBIDDEN but keeps status 401, not 403.
            case "error_apikey_expired":
            case "error_rp_subscription_expired":
            case "error_key_assigned":
            case "error_rp_suspend":
                statusCode = 401;
                errorCode = ACCESS_FORBIDDEN;
                break;
            // Missing or malformed request fields and unknown users, keys or QR tokens all
            // collapse to 400 with WRONG_PARAMETER. The client cannot tell them apart by code.
            case "error_wrong_parameter_page":
            case "error_wrong_parameter_size":
            case "error_wrong_parameter_status":
            case "error_wrong_parameter_type":
            case "error_user_out_of_index":
            case "error_not_find_user":
            case "error_wrong_user_state":
            case "error_not_find_key":
            case "error_invalid_subscription_date":
            case "error_invalid_user_id":
            case "error_invalid_key_id":
            case "error_invalid_key_name":
            case "error_key_not_exist":
            case "error_missing_parameters":
            case "error_missing_user_data":
            case "error_missing_user_name":
            case "error_wrong_company_name":
            case "error_wrong_country":
            case "error_wrong_URL":
            case "error_wrong_assertion_meta":
            case "error_wrong_assertion_meta_content":
            case "error_wrong_user_name":
            case "error_mobile_register_path":
            case "error_missing_mobile_register_path":
            case "error_mobile_verify_path":
            case "error_missing_mobile_verify_path":
            case "error_missing_qrcode_token":
            case "error_wrong_qrcode_token":
            case "error_wrong_display_name":
            case "error_missing_authenticator_selection":
            case "error_wrong_authenticator_selection_attachment":
            case "error_wrong_authenticator_selection_residentkey":
            case "error_wrong_authenticator_selection_user_verification":
            case "error_wrong_authenticator_selection_require_residentkey":
            case "error_wrong_attestation":
            case "error_wrong_verification_residentkey":
            case "error_wrong_authenticator_selection_serial":
            case "error_wrong_serial_format":
            case "error_missing_op":
            case "error_missing_keyIds":
            case "error_missing_keysn":
            case "error_missing_status":
            case "error_missing_verification_residentkey":
                statusCode = 400;
                errorCode = WRONG_PARAMETER;
                break;
            case "error_user_suspend":
                statusCode = 400;
                errorCode = BLOCK_BY_RP;
                break;
            case "error_invalid_user":
                statusCode = 400;
                errorCode = INVALID_ACCESS;
                break;
            case "error_rp_user_limit":
                statusCode = 400;
                errorCode = TRIAL_LIMITATION;
                break;
            case "error_device_reach_max_size":
                statusCode = 400;
                errorCode = DEVICE_NUMBER_LIMITATION;
                break;
            // Attestation failures not tied to one attestation format use the generic
            // ATTESTATION_ERROR. Format-specific messages follow in their own groups.
            case "error_credential_id_already_exist":
            case "error_missing_fido_register_response":
            case "error_attestation_id_missing":
            case "error_attestation_invalid_id_type":
            case "error_attestation_rawId_missing":
            case "error_attestation_invalid_rawId_type":
            case "error_attestation_type_missing":
            case "error_attestation_invalid_type_type":
            case "error_attestation_invalid_type":
            case "error_attestation_response_missing":
            case "error_attestation_clientDataJSON_missing":
            case "error_attestation_attestationObject_missing":
            case "error_attestation_invalid_clientDataJSON":
            case "error_attestation_challenge_expired":
            case "error_attestation_invalid_challenge":
            case "error_attestation_invalid_attestationObject":
            case "error_unknown_public_key_algorithm":
            case "error_decode_COSE_key_fail":
            case "error_attestation_credentialData_missing":
            case "error_attestation_authenticatorData_RPID_hash_not_match":
            case "error_security_key_not_support":
            case "error_attestation_chain_certificate_failed":
            case "error_attestation_CA_expired":
                statusCode = 400;
                errorCode = ATTESTATION_ERROR;
                break;
            case "error_unknown_fido_attestation_format":
            case "error_not_support_COSE_alg":
            case "error_None_invalid_attestation":
                statusCode = 400;
                errorCode = ATTESTATION_FORMAT_ERROR;
                break;
            case "error_U2F_x5c_size_not_correct":
            case "error_U2F_attestation_signature_can_not_be_verified":
                statusCode = 400;
                errorCode = ATTESTATION_U2F_FORMAT_ERROR;
                break;
            case "error_invalid_Packed_type":
            case "error_Packed_not_support_algorithm":
            case "error_invalid_Packed_attestation_signature":
            case "error_invalid_Packed_X509_time_period":
            case "error_invalid_Packed_X509_version":
            case "error_Packed_X509_country_missing":
            case "error_Packed_X509_vendor_missing":
            case "error_Packed_X509_OU_missing":
            case "error_Packed_X509_CN_missing":
            case "error_invalid_Packed_X509_extension_CA":
            case "error_invalid_Packed_X509_algorithm":
            case "error_invalid_Packed_attStmt_algorithm":
                statusCode = 400;
                errorCode = ATTESTATION_PACKED_FORMAT_ERROR;
                break;
            case "error_TPM_not_support_algorithm":
            case "error_TPM_signature_missing":
            case "error_TPM_certInfo_missing":
            case "error_TPM_pubArea_missing":
            case "error_TPM_parse_certInfo_failed":
            case "error_not_support_TPM_pubArea_alg_type":
            case "error_TPM_parse_pubArea_failed":
            case "error_TPM_RSA_public_exponent_is_longer_than_4_bytes":
            case "error_TPM_RSA_exponent_not_matched":
            case "error_TPM_RSA_authDataMod_not_matched":
            case "error_TPM_EC_curve_not_matched":
            case "error_TPM_EC_point_not_matched":
            case "error_not_support_TPM_attestation_algorithm":
            case "error_not_support_TPM_EC_curve":
            case "error_invalid_TPM_certInfo_magic":
            case "error_invalid_TPM_certInfo_type":
            case "error_TPM_certInfo_extraData_not_match":
            case "error_invalid_TPM_certInfo_attested":
            case "error_invalid_TPM_signature":
            case "error_invalid_TPM_X509":
            case "error_TPM_SubjectAlternativeName_missing":
            case "error_not_support_TPM_nameAlg":
            case "error_invalid_TPM_attestation":
            case "error_invalid_TPM_format_attestation":
                statusCode = 400;
                errorCode = ATTESTATION_TPM_FORMAT_ERROR;
                break;
            case "error_AndroidSafetyNet_response_is_not_base64url_encode":
            case "error_AndroidSafetyNet_invalid_JOSE_header_alg":
            case "error_AndroidSafetyNet_invalid_JWS_payload_timestamp":
            case "error_AndroidSafetyNet_wrong_APK_digest_SHA":
            case "error_AndroidSafetyNet_apkDigestSha256_is_not_bse64_encode":
            case "error_AndroidSafetyNet_nonce_is_not_base64_encode":
            case "error_AndroidSafetyNet_nonce_is_not_valid_attToBeSigned":
            case "error_AndroidSafetyNet_invalid_X509":
            case "error_AndroidSafetyNet_JWS_missing_certificate_chain_root":
            case "error_AndroidSafetyNet_invalid_certificate_chain":
            case "error_AndroidSafetyNet_not_support_algorithm":
            case "error_AndroidSafetyNet_signature_can_not_be_verified":
            case "error_AndroidSafetyNet_certificate_invalid_issued_hostname":
            case "error_AndroidSafetyNet_invalid_ctsProfileMatch":
                statusCode = 400;
                errorCode = ATTESTATION_ANDROID_SAFETYNET_FORMAT_ERROR;
                break;
            case "error_Apple_invalid_attestation":
            case "error_Apple_X509_invalid_time_period":
            case "error_Apple_invalid_CA":
            case "error_Apple_not_support_EC_curve":
            case "error_Apple_not_support_EC_format":
            case "error_Apple_not_support_RSA":
            case "error_Apple_attestation_invalid_certificat_chain":
                statusCode = 400;
                errorCode = ATTESTATION_APPLE_FORMAT_ERROR;
                break;
            // Failures while checking a login assertion, from missing fields through signature and
            // counter checks, share ASSERTION_ERROR.
            case "error_no_registered_authenticator":
            case "error_missing_fido_auth_response":
            case "error_missing_fido_login_response":
            case "error_assertion_invalid_keyStatus":
            case "error_assertion_id_missing":
            case "error_assertion_invalid_id_type":
            case "error_assertion_rawId_missing":
            case "error_assertion_invalid_rawId_type":
            case "error_assertion_type_missing":
            case "error_assertion_invalid_type_type":
            case "error_assertion_invalid_type":
            case "error_assertion_response_missing":
            case "error_assertion_clientDataJSON_missing":
            case "error_assertion_authenticatorData_missing":
            case "error_assertion_invalid_authenticatorData":
            case "error_assertion_signature_missing":
            case "error_assertion_userHandle_missing":
            case "error_assertion_invalid_userHandle":
            case "error_assertion_not_find_credential":
            case "error_assertion_invalid_clientDataJSON":
            case "error_assertion_challenge_expired":
            case "error_assertion_invalid_challenge":
            case "error_assertion_credential_not_found":
            case "error_assertion_invalid_RPID":
            case "error_assertion_not_support_RSA_algorithm":
            case "error_assertion_not_support_EC_algorithm":
            case "error_assertion_not_suport_cipher":
            case "error_assertion_invalid_signature":
            case "error_assertion_invalid_counter":
                statusCode = 400;
                errorCode = ASSERTION_ERROR;
                break;
            case "error_clientData_invalid_type":
            case "error_clientData_invalid_androidPackageName":
            case "error_clientData_invalid_origin":
            case "error_clientData_invalid_origin_protocol":
            case "error_clientData_not_allowed_APK":
            case "error_clientData_not_rp_allowed_APK":
            case "error_clientData_no_assetlinks_found":
            case "error_clientData_invalid_challenge":
                statusCode = 400;
                errorCode = CLIENT_DATA_ERROR;
                break;
            case "error_invalid_authData_size":
            case "error_authData_parse_attestation_fail":
            case "error_authData_parse_extensions_fail":
            case "error_invalid_authData":
                statusCode = 400;
                errorCode = AUTH_DATA_ERROR;
                break;
            // Missing user-presence or user-verification flags in either ceremony map to
            // FIDO_FLAG_ERROR.
            case "error_attestation_UP_and_UV_not_set":
            case "error_attestation_UV_not_set":
            case "error_assertion_UV_not_set":
                statusCode = 400;
                errorCode = FIDO_FLAG_ERROR;
                break;
            // Timeouts are the only 5xx status set explicitly, 503, with REQUEST_HANDLE_TIMEOUT.
            case "error_register_option_timeout":
            case "error_register_result_timeout":
            case "error_login_option_timeout":
            case "error_login_result_timeout":
            case "error_verify_option_timeout":
            case "error_verify_result_timeout":
                statusCode = 503;
                errorCode = REQUEST_HANDLE_TIMEOUT;
                break;
            case "error_user_data_not_match":
                statusCode = 400;
                errorCode = USER_NOT_MATCH_BETWEEN_PC_AND_APP;
                break;
            case "error_qrcode_user_info_missing":
                statusCode = 400;
                errorCode = QRCODE_NOT_LIMITED_USER;
                break;
            case "error_qrcode_used":
                statusCode = 400;
                errorCode = QRCODE_USED;
                break;
            case "error_qrcode_expired":
                statusCode = 400;
                errorCode = QRCODE_EXPIRES;
                break;
            case "error_not_find_qrcode":
                statusCode = 400;
                errorCode = QRCODE_NOT_EXIST;
                break;
            // This message maps to the positive LICENSE_INVALID. The license messages below
            // instead put the enum's negative ids in index 1, for example "error_lic_expire" gives
            // [400, -991], so callers may receive negative codes.
            case "UNKNOWN_LICENSE_ERROR":
                statusCode = 400;
                errorCode = LICENSE_INVALID;
                break;
            case "error_lic_missed":
            case "LICENSE_INFO_MISSED":
                statusCode = 400;
                errorCode = license_error_value.LICENSE_INFO_MISSED.getId();
                break;
            case "error_issued_date_error":
            case "LICENSE_ISSUED_DATE_PRIOR_TO_SAVED":
                statusCode = 400;
                errorCode = license_error_value.LICENSE_ISSUED_DATE_PRIOR_TO_SAVED.getId();
                break;
            case "error_lic_format":
            case "LICENSE_ILLEGAL_FORMAT":
                statusCode = 400;
                errorCode = license_error_value.LICENSE_ILLEGAL_FORMAT.getId();
                break;
            case "error_lic_user_limit":
            case "LICENSE_MAX_USERS_SMALLER_THAN_CURRENT":
                statusCode = 400;
                errorCode = license_error_value.LICENSE_MAX_USERS_SMALLER_THAN_CURRENT.getId();
                break;
            case "error_lic_authn_limit":
            case "LICENSE_MAX_AUTHENTICATION":
                statusCode = 400;
                errorCode = license_error_value.LICENSE_MAX_AUTHENTICATION.getId();
                break;
            case "error_lic_expire":
            case "LICENSE_EXPIRED_DATE_PRIOR_TO_NOW":
                statusCode = 400;
                errorCode = license_error_value.LICENSE_EXPIRED_DATE_PRIOR_TO_NOW.getId();
                break;
            // Duplicate records and userVerification mismatches leave statusCode untouched, so
            // they return [500, 7000].
            case "error_apikey_duplicate":
            case "error_rp_duplicate":
            case "error_rp_state_unknown":
            case "error_user_duplicate":
            case "error_key_id_duplicate":
            case "error_key_sn_duplicate":
            case "error_attestation_invalid_userVerification":
            case "error_assertion_invalid_userVerification":
                errorCode = SERVER_DATA_ERROR;
                break;
        }

        // Arrays.asList autoboxes both ints into a fixed-size view. Copying it into a new
        // ArrayList gives the caller a list it can resize.
        return new ArrayList<Integer>(Arrays.asList(statusCode, errorCode));
    }

    /**
     * Public accessor for the package-private timeout constant; it always returns 5000.
     */
    public static int fidoTimeoutErrorCode() {
        return REQUEST_HANDLE_TIMEOUT;
    }
}
