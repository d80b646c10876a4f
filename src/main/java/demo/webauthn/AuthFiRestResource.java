/*
 * Serves three Jersey route families that share one pattern: each handler passes its work to
 * answer. answer turns the returned Document, collection, JSON value or null into a 200 JSON body,
 * and turns any exception into the status and code that error finds for the exception's message.
 * RP routes first pass rpAccess (API version, RP by apiPath, AT-X-KEY and RP status), app routes
 * are admitted by an unused, unexpired QR token, and console routes resolve the AT-X-TOKEN login
 * through consoleUser and scope their work with isOperator and consoleRpAccess. Registration and
 * authentication results on the RP and app routes go through loggedResult, so each attempt leaves
 * an authlogs record.
 */
package demo.webauthn;

import com.google.common.base.Strings;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.result.InsertOneResult;

import demo.webauthn.data.ConfigurationRpPatch;
import demo.webauthn.data.OperationApikeyPatch;
import demo.webauthn.data.OperationRpDelete;
import demo.webauthn.data.RpAllowedSubdomainsPost;
import demo.webauthn.data.validator.AttachmentPredefinedValidator;
import demo.webauthn.data.validator.Base64UrlValidator;
import demo.webauthn.data.validator.Base64edEmailValidator;
import demo.webauthn.data.validator.CountryNameValidator;
import demo.webauthn.data.validator.HostNameValidator;
import demo.webauthn.data.validator.JWTValidator;
import demo.webauthn.data.validator.MongoIdValidator;
import demo.webauthn.data.validator.SubdomainIdValidator;
import demo.webauthn.data.validator.TokenValidator;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.inject.Provider;
import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PATCH;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.bson.Document;
import org.glassfish.grizzly.http.server.Request;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The HTTP API: the RP API under /api/{apiVersion}/{apiPath}, the app API under /api/app/{token}
 * and the console API under /api/console. Each route is a thin call of the service classes; a
 * failure is answered with the status and code that ErrorCodes gives for its message.
 */
@Path("/api")
public class AuthFiRestResource {
    private static final Logger logger = LoggerFactory.getLogger(AuthFiRestResource.class);

    /**
     * Service calls are given the explicit id, not the ordinal. fromId maps a number back and
     * fails with error_invalid_rp_state when no constant has it.
     */
    public enum rp_state {
        RP_STATE_TRIAL(0),
        RP_STATE_ACTIVE(1),
        RP_STATE_APPLYING(2),
        RP_STATE_INACTIVE(3),
        RP_STATE_DELETE(4);

        private final int id;

        rp_state(int id) { this.id = id; }
        public int getId() { return id; }
        public static rp_state fromId(int id) {
            for (rp_state state : values()) {
                if (state.id == id) {
                    return state;
                }
            }
            throw new RuntimeException("error_invalid_rp_state");
        }
    }

    /**
     * The ids are compared with the numeric authority field of user documents (see isOperator and
     * loginOptions). The constant names, by contrast, are passed as text to user lookups such as
     * endUser.
     */
    public enum user_authority {
        USER_AUTHORITY_ROOT(0),
        USER_AUTHORITY_MANAGER(1),
        USER_AUTHORITY_CUSTOMER(2),
        USER_AUTHORITY_END_USER(3),
        USER_AUTHORITY_MAX(4);

        private final int id;

        user_authority(int id) { this.id = id; }
        public int getId() { return id; }
    }

    /**
     * checkNotSuspended compares a user document's numeric state with these ids.
     */
    public enum user_state {
        USER_STATE_ACTIVE(0),
        USER_STATE_INACTIVE(1),
        USER_STATE_DELETE(2);

        private final int id;

        user_state(int id) { this.id = id; }
        public int getId() { return id; }
    }

    /**
     * fromId fails with error_wrong_key_meta for any number outside the ids 0 to 5 listed here.
     */
    public enum metadataService {
        FIDO2_ONLY_ATKEY_ALLOWED(0),
        FIDO2_ATKEY_AND_MOBILE_ALLOWED(1),
        FIDO2_CERTIFICATED_KEYS_ALLOWED(2),
        FIDO2_CERTIFICATED_KEYS_AND_MOBILE_ALLOWED(3),
        FIDO2_ALL_KEYS_ALLOWED(4),
        FIDO2_ALL_KEYS_AND_MOBILE_ALLOWED(5);

        private final int id;

        metadataService(int id) { this.id = id; }
        public int getId() { return id; }
        public static metadataService fromId(int id) {
            for (metadataService type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            throw new RuntimeException("error_wrong_key_meta");
        }
    }

    /**
     * The id of FIDO2_ALL_KEYS_AND_MOBILE_ALLOWED, that is 5.
     */
    public static final int DEFAULT_ALLOWED_KEY_TYPE = metadataService.FIDO2_ALL_KEYS_AND_MOBILE_ALLOWED.getId();

    /**
     * Built once and shared by all requests; validated uses it for the request classes from data/.
     */
    private static final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
    /**
     * 10 * 60 * 1000 = 600000 ms, ten minutes. sendCode stores now plus this as the code's
     * expires, and newestTemp ignores records past it.
     */
    private static final long CODE_VALID_PERIOD = 10 * 60 * 1000L;
    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes, used both as the login JWT's expiration and as the
     * expires of its tokens record.
     */
    private static final long LOGIN_VALID_PERIOD = 5 * 60 * 1000L;
    /**
     * Numbers written to the action field of authlogs records by loggedResult.
     */
    private static final int ACTION_REGISTRATION = 3;
    private static final int ACTION_AUTHENTICATION = 5;

    /**
     * Jersey injects a provider rather than the request itself; authLog reads the current
     * request's remote address through it.
     */
    @Context
    private Provider<Request> request;

    /** A route's work; what it returns is answered as JSON. */
    private interface Call {
        Object run() throws Exception;
    }

    /**
     * Every route funnels through here, so a handler reports any failure, checked or runtime, by
     * throwing with an error code as its message. A null result is answered as an empty JSON
     * object.
     */
    private static Response answer(Call call) {
        try {
            return Response.ok(json(call.run()).toString(), MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            return error(e.getMessage());
        }
    }

    /**
     * Converts recursively. A Document goes through its extended JSON text, and a Collection is
     * converted element by element, so a list of Documents becomes an array of objects. null
     * becomes {}, and anything else, such as a JSONObject or JSONArray, is returned as is.
     */
    private static Object json(Object value) {
        if (value instanceof Document) {
            return new JSONObject(((Document) value).toJson());
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            ((Collection<?>) value).forEach(item -> array.put(json(item)));
            return array;
        }
        return value == null ? new JSONObject() : value;
    }

    /**
     * A null or empty request body is read as {}, so routes meet missing fields instead of a parse
     * error. Text that is not a JSON object, such as an array or malformed JSON, fails with
     * error_wrong_parameter_type.
     */
    private static JSONObject body(String text) {
        try {
            return new JSONObject(Strings.isNullOrEmpty(text) ? "{}" : text);
        } catch (JSONException e) {
            throw new RuntimeException("error_wrong_parameter_type");
        }
    }

    /**
     * The guard used throughout: the message thrown is the error code that error later maps to a
     * status.
     */
    private static void check(boolean valid, String message) {
        if (!valid) {
            throw new RuntimeException(message);
        }
    }

    /** Checks a request class from data/ and fails with its first violation's message. */
    private static <T> T validated(T requestObject) {
        // Only one violation is reported; when several constraints fail, the set's iteration order
        // decides which message is answered.
        Set<ConstraintViolation<T>> violations = validator.validate(requestObject);
        if (!violations.isEmpty()) {
            throw new RuntimeException(violations.iterator().next().getMessage());
        }
        return requestObject;
    }

    /**
     * False for an absent key, a JSON null or a number, so a caller that checked it can call
     * getString without a JSONException.
     */
    private static boolean isString(JSONObject object, String key) {
        return object.opt(key) instanceof String;
    }

    /** The fields fido.createAttestationOptions reads from a registration request. */
    private static void checkRegistrationRequest(JSONObject body, String apiVersion) {
        // Fields are checked in this order and each has its own code, so the first bad field names
        // the error. residentKey is demanded only for v2_1. For example, a requireResidentKey
        // given as the string "true" fails with
        // error_wrong_authenticator_selection_require_residentkey, because it must be a JSON
        // boolean.
        JSONObject selection = body.optJSONObject("authenticatorSelection");
        check(selection != null, "error_missing_authenticator_selection");
        check(isString(selection, "authenticatorAttachment")
                && new AttachmentPredefinedValidator().isValid(selection.getString("authenticatorAttachment"), null),
                "error_wrong_authenticator_selection_attachment");
        check(selection.opt("requireResidentKey") instanceof Boolean, "error_wrong_authenticator_selection_require_residentkey");
        check(isString(selection, "userVerification"), "error_wrong_authenticator_selection_user_verification");
        check(!apiVersion.equals("v2_1") || isString(selection, "residentKey"), "error_wrong_authenticator_selection_residentkey");
        check(isString(body, "attestation"), "error_wrong_attestation");
        check(isString(body, "serial") && !body.getString("serial").isEmpty(), "error_wrong_authenticator_selection_serial");
    }

    /**
     * Keys are looked up by the user document's id field, and only the keys array of the answer is
     * kept.
     */
    private static JSONArray userKeys(String rpId, Document u) throws Exception {
        return securityKey.getUserKeys(rpId, u.getString("id")).getJSONArray("keys");
    }

    private static void checkNotSuspended(Document u) {
        // Only the INACTIVE state, id 1, is refused here.
        check(u.get("state", Number.class).intValue() != user_state.USER_STATE_INACTIVE.getId(), "error_user_suspend");
    }

    /** Writes the authlogs record of a registration (3) or authentication (5) result. */
    private void authLog(String rpId, JSONObject credential, int action, JSONObject result, String note) throws Exception {
        // After a failure result is null, so fidoResult is empty: uid and serviceURL are written
        // as empty strings and result as false. cid takes the credential's rawId and falls back to
        // its id.
        JSONObject fidoResult = result == null ? new JSONObject() : result.optJSONObject("fidoResult", new JSONObject());
        Document log = new Document("ip", request.get().getRemoteAddr())
                .append("time", Instant.now().toEpochMilli())
                .append("rpId", rpId)
                .append("cid", credential.optString("rawId", credential.optString("id")))
                .append("action", action)
                .append("result", result != null)
                .append("uid", fidoResult.optString("uid"))
                .append("note", Strings.nullToEmpty(note))
                .append("serviceURL", result == null ? "" : result.optString("serviceUrl"));
        // The insert is awaited, so the record is written before the route answers.
        SubScriberHelpers.OperationSubscriber<InsertOneResult> subscriber = new SubScriberHelpers.OperationSubscriber<>();
        WebAuthnServer.getInstance().mongoStorage.authlogs.insertOne(log).subscribe(subscriber);
        subscriber.await();
    }

    /** Runs a registration or authentication result and logs it, success or failure. */
    private JSONObject loggedResult(JSONObject rp, JSONObject credential, int action, Call work) throws Exception {
        // The work's answer is cast to JSONObject. A failure is logged with its message as the
        // note and rethrown unchanged, so answer still maps it to an error; a success is logged
        // with an empty note.
        JSONObject result;
        try {
            result = (JSONObject) work.run();
        } catch (Exception e) {
            authLog(rp.getString("_id"), credential, action, null, e.getMessage());
            throw e;
        }
        authLog(rp.getString("_id"), credential, action, result, "");
        return result;
    }

    // ---- RP API -------------------------------------------------------------------------

    private static JSONObject rpAccess(String apiVersion, String apiPath, String apiKey) throws Exception {
        // Checked in this order: an unknown version fails before any storage access, then the RP
        // is found by apiPath, the key is checked against that RP, and finally the RP's status.
        // The RP is answered only if none of these calls throws.
        check(apiVersion.equals("v1") || apiVersion.equals("v2") || apiVersion.equals("v2_1"), "error_wrong_parameter_type");
        JSONObject rp = relyingParty.getRpInfoByApiPath(apiPath);
        relyingParty.checkAPIKey(rp.getString("_id"), apiKey);
        relyingParty.apiAccessCheckStatus(rp.getString("_id"));
        return rp;
    }

    private static Document endUser(String rpId, String name) throws Exception {
        // Looks a user up by name within the RP, filtered by the END_USER authority name.
        return user.getRpUserInfoByName(rpId, name, user_authority.USER_AUTHORITY_END_USER.name());
    }

    @POST
    @Path("{apiVersion}/{apiPath}/registration/options")
    public Response registrationOptions(@PathParam("apiVersion") String apiVersion, @PathParam("apiPath") String apiPath,
            @HeaderParam("AT-X-KEY") String apiKey, String text) {
        return answer(() -> {
            JSONObject rp = rpAccess(apiVersion, apiPath, apiKey);
            String rpId = rp.getString("_id");
            JSONObject body = body(text);
            JSONObject requestUser = body.optJSONObject("user");
            check(requestUser != null && isString(requestUser, "name") && !requestUser.getString("name").isEmpty(),
                    "error_missing_user_name");
            // The request is validated before any lookup, so a malformed request never creates a
            // user.
            checkRegistrationRequest(body, apiVersion);
            String name = requestUser.getString("name");
            Document u;
            // With a pin string in the body, the user is found through the desktop-tool lookup
            // using the serial; otherwise as an end user by name. Only error_not_find_user leads
            // to a new user, after the RP's user limit is checked. Any other lookup failure is
            // rethrown with its own message.
            try {
                u = isString(body, "pin") ? user.getRpUserInfoFromDesktopTool(rpId, name, body.getString("serial"), null)
                        : endUser(rpId, name);
            } catch (RuntimeException e) {
                check("error_not_find_user".equals(e.getMessage()), e.getMessage());
                relyingParty.checkUserLimitation(rpId);
                u = user.createNewRpUser(rp, name, user_authority.USER_AUTHORITY_END_USER);
            }
            checkNotSuspended(u);
            return fido.createAttestationOptions(rp, u, body, userKeys(rpId, u), apiVersion);
        });
    }

    @POST
    @Path("{apiVersion}/{apiPath}/registration/result")
    public Response registrationResult(@PathParam("apiVersion") String apiVersion, @PathParam("apiPath") String apiPath,
            @HeaderParam("AT-X-KEY") String apiKey, String text) {
        return answer(() -> {
            JSONObject rp = rpAccess(apiVersion, apiPath, apiKey);
            JSONObject body = body(text);
            // The parsed body serves as both the credential written to authlogs and the
            // attestation to verify.
            return loggedResult(rp, body, ACTION_REGISTRATION, () -> fido.handleAttestationResult(rp, body));
        });
    }

    @POST
    @Path("{apiVersion}/{apiPath}/authentication/options")
    public Response authenticationOptions(@PathParam("apiVersion") String apiVersion, @PathParam("apiPath") String apiPath,
            @HeaderParam("AT-X-KEY") String apiKey, String text) {
        return answer(() -> {
            JSONObject rp = rpAccess(apiVersion, apiPath, apiKey);
            JSONObject body = body(text);
            JSONObject requestUser = body.optJSONObject("user");
            // Without a user name, u stays null and an empty key list goes to
            // createAssertionOptions. With a name, the user must exist, must not be suspended and
            // must have at least one key.
            Document u = null;
            JSONArray keys = new JSONArray();
            if (requestUser != null && isString(requestUser, "name")) {
                u = endUser(rp.getString("_id"), requestUser.getString("name"));
                checkNotSuspended(u);
                keys = userKeys(rp.getString("_id"), u);
                check(!keys.isEmpty(), "error_no_registered_authenticator");
            }
            return fido.createAssertionOptions(rp, u, body, keys);
        });
    }

    @POST
    @Path("{apiVersion}/{apiPath}/authentication/result")
    public Response authenticationResult(@PathParam("apiVersion") String apiVersion, @PathParam("apiPath") String apiPath,
            @HeaderParam("AT-X-KEY") String apiKey, String text) {
        return answer(() -> {
            JSONObject rp = rpAccess(apiVersion, apiPath, apiKey);
            JSONObject body = body(text);
            // handleAssertionResult gets the raw request text as well as the parsed body.
            return loggedResult(rp, body, ACTION_AUTHENTICATION, () -> fido.handleAssertionResult(rp, body, text));
        });
    }

    @GET
    @Path("{apiVersion}/{apiPath}/users")
    public Response users(@PathParam("apiVersion") String apiVersion, @PathParam("apiPath") String apiPath,
            @HeaderParam("AT-X-KEY") String apiKey, @QueryParam("page") Integer page, @QueryParam("size") Integer size,
            @QueryParam("email") String email, @QueryParam("begin") Long begin, @QueryParam("end") Long end,
            @QueryParam("sortKey") String sortKey, @QueryParam("sortAsc") Boolean sortAsc) {
        return answer(() -> {
            JSONObject rp = rpAccess(apiVersion, apiPath, apiKey);
            // page counts from 0 and size must be at least 1. An absent query value arrives as
            // null and fails here.
            check(page != null && page >= 0, "error_wrong_parameter_page");
            check(size != null && size > 0, "error_wrong_parameter_size");
            return user.findRpUsers(rp.getString("_id"), page, size, email, begin, end, sortKey, sortAsc);
        });
    }

    @PATCH
    @Path("{apiVersion}/{apiPath}/users/{userId}")
    public Response userStatus(@PathParam("apiVersion") String apiVersion, @PathParam("apiPath") String apiPath,
            @HeaderParam("AT-X-KEY") String apiKey, @PathParam("userId") String userId, String text) {
        return answer(() -> {
            JSONObject rp = rpAccess(apiVersion, apiPath, apiKey);
            JSONObject body = body(text);
            // has accepts any JSON value, including null; the value is passed to updateUserStatus
            // as a plain Object.
            check(body.has("status"), "error_missing_status");
            return user.updateUserStatus(rp.getString("_id"), userId, body.get("status"));
        });
    }

    @DELETE
    @Path("{apiVersion}/{apiPath}/users/{userId}")
    public Response deleteUser(@PathParam("apiVersion") String apiVersion, @PathParam("apiPath") String apiPath,
            @HeaderParam("AT-X-KEY") String apiKey, @PathParam("userId") String userId) {
        // The RP id from rpAccess scopes the call, which also carries the END_USER authority name.
        return answer(() -> user.markUserAsDelete(rpAccess(apiVersion, apiPath, apiKey).getString("_id"), userId,
                user_authority.USER_AUTHORITY_END_USER.name()));
    }

    @GET
    @Path("{apiVersion}/{apiPath}/users/{userId}/keys")
    public Response keys(@PathParam("apiVersion") String apiVersion, @PathParam("apiPath") String apiPath,
            @HeaderParam("AT-X-KEY") String apiKey, @PathParam("userId") String userId) {
        return answer(() -> securityKey.getUserKeys(rpAccess(apiVersion, apiPath, apiKey).getString("_id"), userId));
    }

    @PATCH
    @Path("{apiVersion}/{apiPath}/users/{userId}/keys/{keyId}")
    public Response updateKey(@PathParam("apiVersion") String apiVersion, @PathParam("apiPath") String apiPath,
            @HeaderParam("AT-X-KEY") String apiKey, @PathParam("userId") String userId, @PathParam("keyId") String keyId,
            String text) {
        return answer(() -> {
            String rpId = rpAccess(apiVersion, apiPath, apiKey).getString("_id");
            // keyId must be base64url text before anything changes.
            check(new Base64UrlValidator().isValid(keyId, null), "error_invalid_key_id");
            JSONObject body = body(text);
            // A name in the body renames the key and any status is ignored; status is required
            // only when no name is given.
            if (isString(body, "name")) {
                return securityKey.updateFriendlyName(rpId, userId, keyId, body.getString("name"));
            }
            check(isString(body, "status"), "error_missing_parameters");
            // The status change is keyed on the RP and keyId; userId is not passed.
            return securityKey.updateRpUserKeyStatus(rpId, keyId, body.getString("status"));
        });
    }

    @DELETE
    @Path("{apiVersion}/{apiPath}/users/{userId}/keys/{keyId}")
    public Response deleteKey(@PathParam("apiVersion") String apiVersion, @PathParam("apiPath") String apiPath,
            @HeaderParam("AT-X-KEY") String apiKey, @PathParam("userId") String userId, @PathParam("keyId") String keyId) {
        return answer(() -> {
            String rpId = rpAccess(apiVersion, apiPath, apiKey).getString("_id");
            check(new Base64UrlValidator().isValid(keyId, null), "error_invalid_key_id");
            return securityKey.deleteUserKey(rpId, userId, keyId);
        });
    }

    @DELETE
    @Path("{apiVersion}/{apiPath}/users/{userId}/keys")
    public Response deleteKeys(@PathParam("apiVersion") String apiVersion, @PathParam("apiPath") String apiPath,
            @HeaderParam("AT-X-KEY") String apiKey, @PathParam("userId") String userId) {
        // deleteUserKeys's answer is returned wrapped under deleteKeys.
        return answer(() -> new JSONObject().put("deleteKeys",
                securityKey.deleteUserKeys(rpAccess(apiVersion, apiPath, apiKey).getString("_id"), userId)));
    }

    @GET
    @Path("{apiVersion}/{apiPath}/keys")
    public Response keysBySerial(@PathParam("apiVersion") String apiVersion, @PathParam("apiPath") String apiPath,
            @HeaderParam("AT-X-KEY") String apiKey, @QueryParam("sn") String sn) {
        return answer(() -> {
            String rpId = rpAccess(apiVersion, apiPath, apiKey).getString("_id");
            check(!Strings.isNullOrEmpty(sn), "error_missing_keysn");
            return securityKey.getRpKeyListBySn(rpId, sn);
        });
    }

    @DELETE
    @Path("{apiVersion}/{apiPath}/keys")
    public Response deleteKeysBySerial(@PathParam("apiVersion") String apiVersion, @PathParam("apiPath") String apiPath,
            @HeaderParam("AT-X-KEY") String apiKey, @QueryParam("sn") String sn) {
        return answer(() -> {
            String rpId = rpAccess(apiVersion, apiPath, apiKey).getString("_id");
            check(!Strings.isNullOrEmpty(sn), "error_missing_keysn");
            return new JSONObject().put("deleteKeys", securityKey.deleteRpUserKeywithSn(rpId, sn));
        });
    }

    @POST
    @Path("{apiVersion}/{apiPath}/qrcode")
    public Response createQRCode(@PathParam("apiVersion") String apiVersion, @PathParam("apiPath") String apiPath,
            @HeaderParam("AT-X-KEY") String apiKey, String text) {
        return answer(() -> {
            JSONObject rp = rpAccess(apiVersion, apiPath, apiKey);
            JSONObject body = body(text);
            // action must be registration or verification, and the error code for a missing path
            // depends on which of the two it is.
            String action = body.optString("action");
            check(action.equals("registration") || action.equals("verification"), "error_missing_op");
            check(isString(body, "path") && !body.getString("path").isEmpty(),
                    action.equals("registration") ? "error_missing_mobile_register_path" : "error_missing_mobile_verify_path");
            check(isString(body, "userId"), "error_invalid_user_id");
            // If this lookup throws for a userId not found in this RP, no QR code is created.
            user.getRpUserInfoById(rp.getString("_id"), body.getString("userId"), null);
            // expires and subdomain are optional and are passed as null when absent.
            Long expires = body.has("expires") ? body.getLong("expires") : null;
            return appQRCodeInfo.createQRCode(rp, body.getString("userId"), action, body.getString("path"), expires,
                    body.optString("subdomain", null));
        });
    }

    @GET
    @Path("{apiVersion}/{apiPath}/qrcode/{token}")
    public Response qrCodeState(@PathParam("apiVersion") String apiVersion, @PathParam("apiPath") String apiPath,
            @HeaderParam("AT-X-KEY") String apiKey, @PathParam("token") String token, @QueryParam("action") String action) {
        return answer(() -> {
            JSONObject rp = rpAccess(apiVersion, apiPath, apiKey);
            // The action query value is passed unchanged to findQRCodeByToken. A code that belongs
            // to another RP is answered as not found, the same as a missing one.
            check(new TokenValidator().isValid(token, null), "error_wrong_qrcode_token");
            Document qr = appQRCodeInfo.findQRCodeByToken(token, action);
            check(qr != null && rp.getString("_id").equals(qr.getString("rpId")), "error_not_find_qrcode");
            return new JSONObject().put("result", qr.getString("result")).put("message", qr.getString("message"))
                    .put("credential_id", qr.getString("credential_id"));
        });
    }

    // ---- App API (the phone that scanned a QR code) ---------------------------------------

    /** The unused, unexpired QR code of token for mode m (registration or verification). */
    private static Document appQRCode(String token, String m) throws Exception {
        check(new TokenValidator().isValid(token, null), "error_wrong_qrcode_token");
        check("registration".equals(m) || "verification".equals(m), "error_missing_op");
        // Mode registration looks for the record stored with action make, verification for the one
        // with get.
        Document qr = appQRCodeInfo.findQRCodeByToken(token, m.equals("registration") ? "make" : "get");
        check(qr != null, "error_not_find_qrcode");
        // Expiry is inclusive: a code whose expires equals the current millisecond is still
        // accepted.
        check(Instant.now().toEpochMilli() <= qr.get("expires", Number.class).longValue(), "error_qrcode_expired");
        // Only a record whose result is still init passes. Once appResult sets it to success,
        // later calls fail with error_qrcode_used.
        check("init".equals(qr.getString("result")), "error_qrcode_used");
        return qr;
    }

    @POST
    @Path("app/{token}/options")
    public Response appOptions(@PathParam("token") String token, @QueryParam("m") String m, String text) {
        return answer(() -> {
            Document qr = appQRCode(token, m);
            // The RP and user come from the QR record, not from the request, so the phone needs no
            // API key.
            JSONObject rp = relyingParty.getRpInfo(qr.getString("rpId"));
            Document u = user.getRpUserInfoById(rp.getString("_id"), qr.getString("uid"), null);
            checkNotSuspended(u);
            JSONObject body = body(text);
            // The QR user's name is forced into the body and the version fixed at v2_1, so
            // checkRegistrationRequest also demands residentKey.
            if (m.equals("registration")) {
                body.put("user", new JSONObject().put("name", u.getString("name")));
                checkRegistrationRequest(body, "v2_1");
                return fido.createAttestationOptions(rp, u, body, userKeys(rp.getString("_id"), u), "v2_1");
            }
            return fido.createAssertionOptions(rp, u, body, userKeys(rp.getString("_id"), u));
        });
    }

    @POST
    @Path("app/{token}/result")
    public Response appResult(@PathParam("token") String token, @QueryParam("m") String m, String text) {
        return answer(() -> {
            // The token is checked again, so a code that expired or was used between options and
            // result is refused before verification.
            Document qr = appQRCode(token, m);
            JSONObject rp = relyingParty.getRpInfo(qr.getString("rpId"));
            JSONObject body = body(text);
            JSONObject result = m.equals("registration")
                    ? loggedResult(rp, body, ACTION_REGISTRATION, () -> fido.handleAttestationResult(rp, body))
                    : loggedResult(rp, body, ACTION_AUTHENTICATION, () -> fido.handleAssertionResult(rp, body, text));
            JSONObject fidoResult = result.getJSONObject("fidoResult");
            // This runs after loggedResult, so the authlogs record is already written. On a uid
            // mismatch the QR record stays at init.
            check(qr.getString("uid").equals(fidoResult.getString("uid")), "error_user_data_not_match");
            // updateQRCode takes a filter and a payload. Here the record of this token is marked
            // success and stores the credential id that qrCodeState later reports.
            appQRCodeInfo.updateQRCode(new JSONObject().put("filter", new JSONObject().put("token", token))
                    .put("payload", new JSONObject().put("result", "success")
                            .put("credential_id", fidoResult.getJSONObject("key_info").getString("credential_id"))));
            return result;
        });
    }


    // ---- Console API ----------------------------------------------------------------------

    private static JSONObject consoleRp() throws Exception {
        // Looked up anew on each call by SERVER_URL, the same origin App uses to create this RP at
        // startup.
        return relyingParty.getRpInfoByOrigin(System.getenv("SERVER_URL"));
    }

    /** The logged-in console user of token, or error_missing_access. */
    private static Document consoleUser(String token) throws Exception {
        // The token must be present and pass JWTValidator before storage is consulted.
        // getLoginedUserInfo is then asked within the console RP, and a null answer is refused
        // with the same error_missing_access.
        check(!Strings.isNullOrEmpty(token) && new JWTValidator().isValid(token, null), "error_missing_access");
        Document u = user.getLoginedUserInfo(consoleRp().getString("_id"), token);
        check(u != null, "error_missing_access");
        return u;
    }

    private static boolean isOperator(Document u) {
        // ROOT (0) and MANAGER (1) count as operators; CUSTOMER and END_USER do not.
        int authority = u.get("authority", Number.class).intValue();
        return authority == user_authority.USER_AUTHORITY_ROOT.getId() || authority == user_authority.USER_AUTHORITY_MANAGER.getId();
    }

    private static void requireOperator(Document u) {
        check(isOperator(u), "error_access_mismatch");
    }

    /** The RP of rpId, when u may act on it: an operator, or staff of the RP's company. */
    private static JSONObject consoleRpAccess(Document u, String rpId) throws Exception {
        // An rpId that fails MongoIdValidator is refused before any lookup.
        check(new MongoIdValidator().isValid(rpId, null), "error_invalid_rp_id");
        JSONObject rp = relyingParty.getRpInfo(rpId);
        // Operators may act on any RP. Others pass only when the RP's company equals the name of
        // the company found for their own user id.
        check(isOperator(u) || rp.getString("company").equals(companies.getCompanyByUid(u.getString("id")).getString("name")),
                "error_access_mismatch");
        return rp;
    }

    private static Document newestTemp(String email, int code) throws Exception {
        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        // Takes the newest record for this email and code whose expires is not yet past. Older
        // unexpired codes for the same email still match.
        WebAuthnServer.getInstance().mongoStorage.temp.find(Filters.and(Filters.eq("email", email), Filters.eq("code", code),
                Filters.gte("expires", Instant.now().toEpochMilli()))).sort(Sorts.descending("time")).limit(1).subscribe(subscriber);
        subscriber.await();
        // A wrong, expired or unknown code all fail with the same error_wrong_parameter_type.
        check(!subscriber.get().isEmpty(), "error_wrong_parameter_type");
        return subscriber.get().get(0);
    }

    @POST
    @Path("console/code")
    public Response sendCode(@HeaderParam("AT-X-TOKEN") String token, String text) {
        return answer(() -> {
            JSONObject body = body(text);
            String type = body.optString("type");
            String email = body.optString("email");
            check(!email.isEmpty(), "error_wrong_user_name");
            String company = body.optString("company");
            // nextInt(900000) gives 0 to 899999, so the code lies in 100000..999999 and always has
            // six digits.
            int code = 100000 + new SecureRandom().nextInt(900000);
            // Each type checks its own precondition before anything is stored. signup needs an
            // unused company name and a valid country, and rescue looks the email up among console
            // users. admin needs an operator's token, and manager needs a token whose user owns
            // their company, whose name then replaces the body's company.
            switch (type) {
                case "signup":
                    check(!company.isEmpty() && !companies.checkCompanyExist(company), "error_wrong_company_name");
                    check(new CountryNameValidator().isValid(body.optString("country"), null), "error_wrong_country");
                    break;
                case "rescue":
                    user.getRpUserInfoByName(consoleRp().getString("_id"), email, null);
                    break;
                case "admin":
                    requireOperator(consoleUser(token));
                    break;
                case "manager":
                    Document owner = consoleUser(token);
                    Document ownCompany = companies.getCompanyByUid(owner.getString("id"));
                    check(owner.getString("id").equals(ownCompany.getString("owner")), "error_access_mismatch");
                    company = ownCompany.getString("name");
                    break;
                default:
                    throw new RuntimeException("error_missing_op");
            }
            long now = Instant.now().toEpochMilli();
            // expires and time are epoch milliseconds, which newestTemp filters and sorts on;
            // createAt is a Date.
            Document temp = new Document("type", type).append("email", email).append("company", company)
                    .append("country", body.optString("country")).append("companyWebsite", body.optString("companyWebsite"))
                    .append("code", code).append("expires", now + CODE_VALID_PERIOD).append("time", now).append("createAt", new Date());
            SubScriberHelpers.OperationSubscriber<InsertOneResult> subscriber = new SubScriberHelpers.OperationSubscriber<>();
            // The record is awaited before the mail is sent, so a mailed code is already stored
            // when it arrives.
            WebAuthnServer.getInstance().mongoStorage.temp.insertOne(temp).subscribe(subscriber);
            subscriber.await();
            String verificationCode = String.valueOf(code);
            switch (type) {
                case "signup":
                    sendMail.newRegisterMail(verificationCode, email, company);
                    break;
                case "rescue":
                    sendMail.rescueMail(verificationCode, email);
                    break;
                case "admin":
                    sendMail.newAdminMail(verificationCode, email);
                    break;
                // Only manager reaches the default, since the first switch rejected every other
                // type.
                default:
                    sendMail.newManagerMail(verificationCode, email, company);
                    break;
            }
            return new JSONObject().put("expires", now + CODE_VALID_PERIOD);
        });
    }

    @POST
    @Path("console/code/verify")
    public Response verifyCode(String text) {
        return answer(() -> {
            JSONObject body = body(text);
            // signupEmail holds the email as base64url text. It is decoded as UTF-8 and trimmed
            // before the lookup.
            String signupEmail = body.optString("signupEmail", null);
            check(signupEmail != null && new Base64edEmailValidator().isValid(signupEmail, null), "error_wrong_parameter_type");
            String email = new String(Base64.getUrlDecoder().decode(signupEmail), StandardCharsets.UTF_8).trim();
            // A missing code becomes -1, which can never equal a stored code, since those are at
            // least 100000.
            Document temp = newestTemp(email, body.optInt("code", -1));
            // The email becomes the user name, and the body is checked like a v2_1 registration
            // before any account is created.
            body.put("user", new JSONObject().put("name", email));
            checkRegistrationRequest(body, "v2_1");
            JSONObject console = consoleRp();
            Document u;
            // The stored type decides the account. signup makes a CUSTOMER user plus a company
            // that user owns and manages, with state 0 and the signup country as its timezone.
            // admin makes a MANAGER, manager a CUSTOMER added to the stored company, and rescue
            // only finds the existing user.
            switch (temp.getString("type")) {
                case "signup": {
                    u = user.createNewRpUser(console, email, user_authority.USER_AUTHORITY_CUSTOMER);
                    long now = Instant.now().toEpochMilli();
                    // A null answer from createNewCompany fails with error_wrong_company_name.
                    check(companies.createNewCompany(new JSONObject().put("name", temp.getString("company"))
                            .put("timezone", temp.getString("country")).put("url", temp.getString("companyWebsite"))
                            .put("owner", u.getString("id")).put("manager", new JSONArray().put(u.getString("id")))
                            .put("createTime", now).put("updateTime", now).put("state", 0)) != null, "error_wrong_company_name");
                    break;
                }
                case "admin":
                    u = user.createNewRpUser(console, email, user_authority.USER_AUTHORITY_MANAGER);
                    break;
                case "manager":
                    u = user.createNewRpUser(console, email, user_authority.USER_AUTHORITY_CUSTOMER);
                    companies.addNewManager(temp.getString("company"), u.getString("id"));
                    break;
                default:
                    u = user.getRpUserInfoByName(console.getString("_id"), email, null);
                    break;
            }
            // The code is deleted only after the account step succeeded, so a failed step leaves
            // it usable until it expires.
            SubScriberHelpers.OperationSubscriber<com.mongodb.client.result.DeleteResult> used = new SubScriberHelpers.OperationSubscriber<>();
            WebAuthnServer.getInstance().mongoStorage.temp.deleteOne(Filters.eq("_id", temp.get("_id"))).subscribe(used);
            used.await();
            // The answer is registration options for the console RP, whose result comes back
            // through console/registration/result.
            return fido.createAttestationOptions(console, u, body, userKeys(console.getString("_id"), u), "v2_1");
        });
    }

    @POST
    @Path("console/registration/result")
    public Response consoleRegistrationResult(String text) {
        // Verifies the attestation against the console RP. Unlike the loggedResult routes, it
        // writes nothing to authlogs.
        return answer(() -> fido.handleAttestationResult(consoleRp(), body(text)));
    }

    @POST
    @Path("console/login/options")
    public Response loginOptions(String text) {
        return answer(() -> {
            JSONObject console = consoleRp();
            JSONObject body = body(text);
            check(isString(body, "name"), "error_missing_user_name");
            Document u = user.getRpUserInfoByName(console.getString("_id"), body.getString("name"), null);
            // A console-RP user with END_USER authority is refused with the same code as an
            // unknown name.
            check(u.get("authority", Number.class).intValue() != user_authority.USER_AUTHORITY_END_USER.getId(), "error_not_find_user");
            checkNotSuspended(u);
            JSONArray keys = userKeys(console.getString("_id"), u);
            check(!keys.isEmpty(), "error_no_registered_authenticator");
            return fido.createAssertionOptions(console, u, body, keys);
        });
    }

    @POST
    @Path("console/login/result")
    public Response loginResult(String text) {
        return answer(() -> {
            JSONObject result = fido.handleAssertionResult(consoleRp(), body(text), text);
            String uid = result.getJSONObject("fidoResult").getString("uid");
            long expires = Instant.now().toEpochMilli() + LOGIN_VALID_PERIOD;
            // Keys.hmacShaKeyFor picks the HMAC-SHA strength from the key length and rejects keys
            // shorter than 256 bits. The token's subject is the uid, and it expires after
            // LOGIN_VALID_PERIOD.
            String loginToken = Jwts.builder().setSubject(uid).setExpiration(new Date(expires))
                    .signWith(Keys.hmacShaKeyFor(System.getenv("JWT_SECRET").getBytes(StandardCharsets.UTF_8))).compact();
            SubScriberHelpers.OperationSubscriber<InsertOneResult> subscriber = new SubScriberHelpers.OperationSubscriber<>();
            // The signed value is also stored in tokens with its uid and expiry, and the insert is
            // awaited before the token is answered.
            WebAuthnServer.getInstance().mongoStorage.tokens.insertOne(new Document("value", loginToken).append("uid", uid)
                    .append("expires", expires).append("createAt", new Date())).subscribe(subscriber);
            subscriber.await();
            return new JSONObject().put("token", loginToken);
        });
    }

    @GET
    @Path("console/company")
    public Response company(@HeaderParam("AT-X-TOKEN") String token) {
        return answer(() -> companies.getCompanyByUid(consoleUser(token).getString("id")));
    }

    @PATCH
    @Path("console/company/owner")
    public Response companyOwner(@HeaderParam("AT-X-TOKEN") String token, String text) {
        return answer(() -> {
            Document u = consoleUser(token);
            JSONObject body = body(text);
            check(isString(body, "newOwnerId"), "error_invalid_user_id");
            // Operators name the company and call deleteOwnerByManager. Anyone else acts only on
            // their own company, passing their own id as the current owner to asignNewOwner.
            if (isOperator(u)) {
                check(isString(body, "company"), "error_wrong_company_name");
                companies.deleteOwnerByManager(body.getString("company"), body.getString("newOwnerId"));
            } else {
                companies.asignNewOwner(companies.getCompanyByUid(u.getString("id")).getString("name"), u.getString("id"),
                        body.getString("newOwnerId"));
            }
            return null;
        });
    }

    @DELETE
    @Path("console/company/manager/{uid}")
    public Response deleteManager(@HeaderParam("AT-X-TOKEN") String token, @PathParam("uid") String managerId) {
        return answer(() -> {
            Document u = consoleUser(token);
            // The company is the one of the manager being removed; the caller must be an operator
            // or belong to that same company.
            String company = companies.getCompanyByUid(managerId).getString("name");
            check(isOperator(u) || company.equals(companies.getCompanyByUid(u.getString("id")).getString("name")), "error_access_mismatch");
            return companies.deleteManager(company, managerId);
        });
    }

    @DELETE
    @Path("console/company")
    public Response deleteCompany(@HeaderParam("AT-X-TOKEN") String token, @QueryParam("companyId") String companyId) {
        return answer(() -> {
            Document u = consoleUser(token);
            // Operators give a companyId, which must be a Mongo id. Anyone else deletes the
            // company their own user belongs to, and companyId is not read.
            if (isOperator(u)) {
                check(new MongoIdValidator().isValid(companyId, null), "error_wrong_parameter_type");
                companies.deleteCompanyById(companyId);
            } else {
                companies.deleteCompanyById(companies.getCompanyByUid(u.getString("id")).get("_id").toString());
            }
            return null;
        });
    }

    @POST
    @Path("console/operation/rp")
    public Response createRp(@HeaderParam("AT-X-TOKEN") String token, String text) {
        return answer(() -> {
            Document u = consoleUser(token);
            JSONObject body = body(text);
            check(isString(body, "hostname") && new HostNameValidator().isValid(body.getString("hostname"), null), "error_wrong_URL");
            check(isString(body, "name") && !body.getString("name").isEmpty(), "error_invalid_rp_name");
            // Operators may name a company in the body, defaulting to App.OPERATOR_COMPANY; others
            // always create under their own company.
            String company = isOperator(u) ? body.optString("company", App.OPERATOR_COMPANY)
                    : companies.getCompanyByUid(u.getString("id")).getString("name");
            return relyingParty.createNewRp(u.getString("id"), body.getString("hostname"), body.getString("name"),
                    body.optString("description"), company, body.optJSONObject("packageNames"));
        });
    }

    @GET
    @Path("console/operation/rp")
    public Response rps(@HeaderParam("AT-X-TOKEN") String token) {
        return answer(() -> {
            Document u = consoleUser(token);
            // The company filter is a Mongo operator document: $exists true for operators,
            // matching every RP that has a company field, otherwise $eq their own company's name.
            Document company = isOperator(u) ? new Document("$exists", true)
                    : new Document("$eq", companies.getCompanyByUid(u.getString("id")).getString("name"));
            return relyingParty.getRpInfoByCompanyName(company, true);
        });
    }

    @DELETE
    @Path("console/operation/rp")
    public Response deleteRp(@HeaderParam("AT-X-TOKEN") String token, @QueryParam("rpId") String rpId) {
        return answer(() -> {
            Document u = consoleUser(token);
            // OperationRpDelete validation runs before the access check. The RP record is deleted
            // first, then the RP's users, then their keys, each in its own call.
            String id = validated(new OperationRpDelete(rpId)).getRpId();
            consoleRpAccess(u, id);
            relyingParty.deleteRpById(u.getString("id"), id);
            user.removeRpUsers(id);
            securityKey.deleteRpUserKeys(id);
            return null;
        });
    }

    @GET
    @Path("console/configuration/rp")
    public Response rpConfiguration(@HeaderParam("AT-X-TOKEN") String token, @QueryParam("rpId") String rpId) {
        return answer(() -> consoleRpAccess(consoleUser(token), rpId));
    }

    @PATCH
    @Path("console/configuration/rp")
    public Response updateRpConfiguration(@HeaderParam("AT-X-TOKEN") String token, String text) {
        return answer(() -> {
            JSONObject body = body(text);
            // Validation of the patch comes before the access check.
            ConfigurationRpPatch patch = validated(new ConfigurationRpPatch(body));
            JSONObject rp = consoleRpAccess(consoleUser(token), patch.getRpId());
            return relyingParty.updateRpInformation(patch.getRpId(), patch.getName(),
                    body.optString("description", rp.getString("description")), patch.getPackageNames());
        });
    }

    @PATCH
    @Path("console/configuration/rp/allowedKey")
    public Response updateRpAllowedKey(@HeaderParam("AT-X-TOKEN") String token, String text) {
        return answer(() -> {
            JSONObject body = body(text);
            // An absent rpId reaches consoleRpAccess as an empty string. allowedKey defaults to
            // -1, which is passed on to updateRpAllowedKey.
            consoleRpAccess(consoleUser(token), body.optString("rpId"));
            relyingParty.updateRpAllowedKey(body.getString("rpId"), body.optInt("allowedKey", -1));
            return null;
        });
    }

    @GET
    @Path("console/operation/apikey")
    public Response apiKey(@HeaderParam("AT-X-TOKEN") String token, @QueryParam("rpId") String rpId) {
        return answer(() -> {
            consoleRpAccess(consoleUser(token), rpId);
            return relyingParty.getRpApiKey(rpId);
        });
    }

    @PATCH
    @Path("console/operation/apikey")
    public Response renewApiKey(@HeaderParam("AT-X-TOKEN") String token, String text) {
        return answer(() -> {
            Document u = consoleUser(token);
            String rpId = validated(new OperationApikeyPatch(body(text))).getRpId();
            consoleRpAccess(u, rpId);
            // The renewed key is answered under apiKey. It is the key rpAccess checks against the
            // AT-X-KEY header of RP API calls.
            return new JSONObject().put("apiKey", relyingParty.renewRpApiKey(u.getString("id"), rpId));
        });
    }

    /** The RP of a subdomain id, whose first part is the RP's id. */
    private static String subdomainRp(Document u, String subdomainId) throws Exception {
        // Everything before the first underscore of the subdomain id is taken as the RP id and
        // checked with consoleRpAccess.
        check(new SubdomainIdValidator().isValid(subdomainId, null), "error_wrong_parameter_type");
        return consoleRpAccess(u, subdomainId.split("_")[0]).getString("_id");
    }

    @GET
    @Path("console/rp/allowedSubdomains")
    public Response subdomains(@HeaderParam("AT-X-TOKEN") String token, @QueryParam("rpId") String rpId) {
        return answer(() -> {
            consoleRpAccess(consoleUser(token), rpId);
            return relyingParty.getAllowedSubdomains(rpId);
        });
    }

    @POST
    @Path("console/rp/allowedSubdomains")
    public Response addSubdomain(@HeaderParam("AT-X-TOKEN") String token, String text) {
        return answer(() -> {
            Document u = consoleUser(token);
            RpAllowedSubdomainsPost post = validated(new RpAllowedSubdomainsPost(body(text)));
            consoleRpAccess(u, post.getRpId());
            return relyingParty.addNewAllowedSubdomain(post.getRpId(), post.getNewSubdomain());
        });
    }

    @PATCH
    @Path("console/rp/allowedSubdomains")
    public Response renameSubdomain(@HeaderParam("AT-X-TOKEN") String token, String text) {
        return answer(() -> {
            JSONObject body = body(text);
            subdomainRp(consoleUser(token), body.optString("subdomainId"));
            // The new name must pass HostNameValidator after the caller's access to the
            // subdomain's RP is confirmed.
            check(new HostNameValidator().isValid(body.optString("newSubdomain"), null), "error_invalid_subdomain");
            return relyingParty.modifyAllowedSubdomain(body.getString("subdomainId"), body.getString("newSubdomain"));
        });
    }

    @DELETE
    @Path("console/rp/allowedSubdomains")
    public Response deleteSubdomain(@HeaderParam("AT-X-TOKEN") String token, @QueryParam("subdomainId") String subdomainId) {
        return answer(() -> {
            subdomainRp(consoleUser(token), subdomainId);
            return relyingParty.deleteAllowedSubdomain(subdomainId);
        });
    }

    @POST
    @Path("console/operation/apply")
    public Response applyActivation(@HeaderParam("AT-X-TOKEN") String token, String text) {
        return answer(() -> {
            Document u = consoleUser(token);
            // Moves the RP to APPLYING (2) with begins set to now, keeping the expires of its
            // current state. Trial limit and charges are passed as null. applyActiveMail then gets
            // the RP's name and origin.
            JSONObject rp = consoleRpAccess(u, body(text).optString("rpId"));
            relyingParty.updateRpSubscription(u.getString("id"), rp.getString("_id"), rp_state.RP_STATE_APPLYING.getId(),
                    Instant.now().toEpochMilli(), relyingParty.getRpState(rp.getString("_id")).getLong("expires"), null, null, null);
            sendMail.applyActiveMail(rp.getString("name"), rp.getString("origin"));
            return null;
        });
    }

    @PATCH
    @Path("console/operation/subscription")
    public Response subscription(@HeaderParam("AT-X-TOKEN") String token, String text) {
        return answer(() -> {
            Document u = consoleUser(token);
            // Operators only, checked before the RP lookup. state must be a JSON integer and
            // begins and expires numbers, while trialLimit, chargeFee and chargeUnit are optional
            // and passed as null when absent.
            requireOperator(u);
            JSONObject body = body(text);
            String rpId = consoleRpAccess(u, body.optString("rpId")).getString("_id");
            check(body.opt("state") instanceof Integer && body.opt("begins") instanceof Number && body.opt("expires") instanceof Number,
                    "error_wrong_parameter_type");
            relyingParty.updateRpSubscription(u.getString("id"), rpId, body.getInt("state"), body.getLong("begins"),
                    body.getLong("expires"), body.has("trialLimit") ? body.getInt("trialLimit") : null,
                    body.has("chargeFee") ? body.getDouble("chargeFee") : null, body.has("chargeUnit") ? body.getInt("chargeUnit") : null);
            return null;
        });
    }

    @GET
    @Path("console/statistics")
    public Response statisticsOf(@HeaderParam("AT-X-TOKEN") String token, @QueryParam("rpId") String rpId,
            @QueryParam("year") Integer year) {
        return answer(() -> {
            Document u = consoleUser(token);
            // Without rpId the caller must be an operator, and the period statistics are those
            // stored under the console RP's id. With rpId, access to that RP is checked and its
            // own periods are read.
            JSONObject rp = rpId == null ? null : consoleRpAccess(u, rpId);
            if (rp == null) {
                requireOperator(u);
            }
            String periodsOf = rp == null ? consoleRp().getString("_id") : rpId;
            JSONObject out = new JSONObject().put("statistics",
                    json(statistics.getStatisticsByFilter(Filters.eq("rpId", periodsOf), Sorts.ascending("period"))));
            // Monthly rp_statistics and login counts are added only when both an rpId and a year
            // are given; login counts also use the RP's origin.
            if (rp != null && year != null) {
                out.put("rp_statistics", json(statistics.getRpStatisticsByFilter(
                        Filters.and(Filters.eq("rpId", rpId), Filters.eq("year", year)), Sorts.ascending("month"))));
                out.put("loginCounts", json(statistics.getRpLoginCountsForYear(rpId, rp.getString("origin"), year)));
            }
            return out;
        });
    }

    @GET
    @Path("console/customers")
    public Response customers(@HeaderParam("AT-X-TOKEN") String token) {
        return answer(() -> {
            requireOperator(consoleUser(token));
            // State 0 is the state verifyCode gives a newly signed-up company.
            return custManagement.GetCompanyRpListInfo(new Document("state", 0));
        });
    }

    @POST
    @Path("console/keys")
    public Response importSerials(@HeaderParam("AT-X-TOKEN") String token, String text) {
        return answer(() -> {
            requireOperator(consoleUser(token));
            JSONArray serials = body(text).optJSONArray("serials");
            check(serials != null, "error_missing_keysn");
            return new JSONObject().put("added", makeSerialsKnown(serials));
        });
    }

    /**
     * Makes each serial not yet known, in upper case, a Pending credentials record of the console
     * RP, so that a key with it can be registered; answers the serials added.
     */
    static JSONArray makeSerialsKnown(JSONArray serials) throws Exception {
        // All known serials are loaded once, and each inserted serial joins that list. A serial
        // repeated in the input, even differing only in case since all are upper-cased, is
        // inserted once. For example, ["ab12","AB12"] inserts one record AB12 and answers
        // ["AB12"].
        List<String> known = new ArrayList<>(securityKey.getAllKeySn());
        JSONArray added = new JSONArray();
        long now = Instant.now().toEpochMilli();
        String consoleRpId = consoleRp().getString("_id");
        for (int i = 0; i < serials.length(); i++) {
            // A non-string element makes getString throw, after the serials before it were already
            // inserted.
            String serial = serials.getString(i).toUpperCase();
            if (known.contains(serial)) {
                continue;
            }
            SubScriberHelpers.OperationSubscriber<InsertOneResult> subscriber = new SubScriberHelpers.OperationSubscriber<>();
            // Each record has the serial as its name, sits under the console RP with
            // KEY_STATUS_PENDING and signCount 0, and has equal create and update times.
            WebAuthnServer.getInstance().mongoStorage.credentials.insertOne(new Document("name", serial)
                    .append("rpId", consoleRpId).append("status", securityKey.KEY_STATUS_PENDING)
                    .append("signCount", 0).append("createTime", now).append("updateTime", now)).subscribe(subscriber);
            subscriber.await();
            known.add(serial);
            added.put(serial);
        }
        return added;
    }

    /** The answer to a failure: the status and code that ErrorCodes gives for the message. */
    static Response error(String message) {
        // An exception without a message is looked up and answered with the empty string as its
        // message.
        String key = message == null ? "" : message;
        ArrayList<Integer> codes = ErrorCodes.getResponseByMessage(key);
        // Index 0 of the ErrorCodes answer is the HTTP status and index 1 the body's code. Only
        // status 500 is logged, so expected client errors stay out of the error log.
        if (codes.get(0) == 500) {
            logger.error("request failed: {}", key);
        }
        return Response.status(codes.get(0))
                .entity(new JSONObject().put("code", codes.get(1)).put("message", key).toString())
                .type(MediaType.APPLICATION_JSON).build();
    }
}
