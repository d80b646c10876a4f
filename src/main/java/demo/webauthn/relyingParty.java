/*
 * Manages relying-party (RP) records stored in MongoDB. It creates an RP together with its first
 * subscription-log entry and API key, reads and updates RP details, records subscription changes,
 * soft-deletes RPs, issues and rotates API keys, and keeps per-RP lists of allowed subdomains.
 * Every method is static and reaches the collections through the mongoStorage of the
 * WebAuthnServer singleton, subscribing a helper subscriber to each reactive driver call and
 * awaiting it before reading the result. An RP's effective state, trial limit and charges come
 * from its newest begun subscriptionlog entry rather than from the relyingparty document, so
 * getRpState is the reader the info methods build on. Failures are reported as RuntimeExceptions
 * whose message is an error-code string.
 */
package demo.webauthn;

import com.authentrend.webauthn.extension.appid.InvalidAppIdException;
import com.google.common.base.Strings;
import com.google.common.primitives.Bytes;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.InsertOneResult;
import com.mongodb.client.result.UpdateResult;
import com.mongodb.lang.Nullable;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class relyingParty {

    private relyingParty() {
    }

    /**
     * private fields
     **/
    private static final Logger logger = LoggerFactory.getLogger(relyingParty.class);
    /**
     * Number of random bytes that computeAPIAccessPoint appends after the timestamp, so two access
     * points made for the same origin in the same millisecond still differ.
     */
    private static final int API_ACCESS_POINT_RANDOM_SIZE = 8;
    /**
     * Grace period that getRpApiKey adds to the current time when it sets deleteAt and createAt on
     * surplus live keys.
     */
    private static final long MULTI_API_KEY_DEFAULT_DELETE_TIME = 3600000L; //一個小時
    /**
     * Added to the current time to give the new expires of every live key when renewRpApiKey
     * reissues a key.
     */
    private static final long REISSUE_EXPIRE_PERIOD = 172800000L; // 48小時
    /**
     * Added to the current time to give deleteAt and createAt of the superseded keys in
     * renewRpApiKey, so those keys stay stored after they have stopped being valid.
     */
    private static final long REISSUE_DELETE_PERIOD = 604800000L; // 7天

    /**
     * public fields
     **/
    /**
     * The default unit is millisecond
     **/
    public static final long DEFAULT_TRIAL_TIME_BUFFER = 1296000000L;

    /**
     * 取得集線器授權資料
     *
     * @throws InvalidAppIdException
     * @throws CertificateException
     */
    static JSONObject getLicenseData() throws InvalidAppIdException, CertificateException {
        // Finds the relyingparty document whose origin equals the SERVER_URL environment variable,
        // decrypts its lic field with tools.decrypt (passing that document's _id string as the
        // second argument), parses the plaintext as JSON and returns its data object. Every
        // failure path returns an empty JSONObject instead of throwing.
        WebAuthnServer server = WebAuthnServer.getInstance();
        String decrypted = "";
        JSONObject obj = new JSONObject();
        JSONObject data = new JSONObject();

        // SERVER_URL identifies which RP record describes this server itself. An unset variable
        // makes the filter match origin null.
        Bson filter_rp = Filters.eq("origin", System.getenv("SERVER_URL"));
        SubScriberHelpers.PrintDocumentSubscriber subscriber_rp = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.relyingparty.find(filter_rp).subscribe(subscriber_rp);
        subscriber_rp.await();
        // No matching RP means there is no license to read, so an empty object is returned.
        if (subscriber_rp.get() == null || subscriber_rp.get().size() == 0) {
            return obj;
        }

        // If several documents share the origin, only the first one returned is used.
        Document rp = subscriber_rp.get().stream().findFirst().get();
        String rpId = rp.get("_id").toString();
        if (!rp.containsKey("lic")) {
            return obj;
        }
        // An absent field, a null value or an empty string all end in the same empty result.
        String tmp_lic = rp.getString("lic");
        if (Strings.isNullOrEmpty(tmp_lic)) {
            return obj;
        }

        // Any decryption error collapses into the empty result, so callers cannot tell a missing
        // license from one that fails to decrypt.
        try {
            decrypted = tools.decrypt(tmp_lic, rpId);
        } catch (Exception ex) {
            return obj;
        }

        // A payload without a data key returns the still-empty data object. Malformed JSON returns
        // a fresh empty object.
        try {
            obj = new JSONObject(decrypted);
            if (obj.has("data")) {
                data = obj.getJSONObject("data");
            }
            return data;
        } catch (JSONException ex) {
            return new JSONObject();
        }
    }

    /**
     * Runs the same lookup and decryption as getLicenseData but returns the payload's meta object
     * instead of data. It checks for lic before reading _id; both methods end up with the same
     * results on the same document.
     */
    private static JSONObject getLicenseMeta() throws InvalidAppIdException, CertificateException {
        WebAuthnServer server = WebAuthnServer.getInstance();
        String decrypted = "";
        JSONObject obj = new JSONObject();
        JSONObject data = new JSONObject();

        Bson filter_rp = Filters.eq("origin", System.getenv("SERVER_URL"));
        SubScriberHelpers.PrintDocumentSubscriber subscriber_rp = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.relyingparty.find(filter_rp).subscribe(subscriber_rp);
        subscriber_rp.await();
        if (subscriber_rp.get() == null || subscriber_rp.get().size() == 0) {
            return obj;
        }

        Document rp = subscriber_rp.get().stream().findFirst().get();
        if (!rp.containsKey("lic")) {
            return obj;
        }
        String rpId = rp.get("_id").toString();

        String tmp_lic = rp.getString("lic");
        if (Strings.isNullOrEmpty(tmp_lic)) {
            return obj;
        }

        try {
            decrypted = tools.decrypt(tmp_lic, rpId);
        } catch (Exception ex) {
            return obj;
        }

        try {
            obj = new JSONObject(decrypted);
            if (obj.has("meta")) {
                data = obj.getJSONObject("meta");
            }
            return data;
        } catch (JSONException ex) {
            return new JSONObject();
        }

    }

    /**
     * Signs a JWT whose single custom claim m joins origin and operator id with an underscore,
     * then takes an HMAC-SHA256 of the compact JWT string under the base64-decoded API_H_KEY and
     * returns the tag URL-safe base64 encoded. The JWT is not returned; it only serves as HMAC
     * input. Its only time-dependent part is the expiration, which JWT stores in whole seconds.
     * Two calls with the same arguments in the same second therefore give the same key, and the
     * collision loops in createNewRp and renewRpApiKey retry until a different second produces a
     * new one.
     */
    public static String computeAPIKey(final String rpOrigin, final String operatorId) {
        String newKey = "";
        try {
            // JWT_SECRET bytes come from the platform default charset. Keys.hmacShaKeyFor rejects
            // keys shorter than 256 bits, and that exception, like an unset variable, ends in the
            // generic catch with an empty key.
            String key_raw = System.getenv("JWT_SECRET");
            SecretKey key = Keys.hmacShaKeyFor(key_raw.getBytes());
            Map<String, Object> claims = new HashMap<>();
            claims.put("m", rpOrigin + "_" + operatorId);
            // The expiration is the current epoch milliseconds plus a fixed offset, wrapped in a
            // Date.
            String source = Jwts.builder()
                    .setClaims(claims)
                    .setExpiration(new Date(Instant.now().toEpochMilli() + 1471228928L)) // Magic number - expired timeout
                    .signWith(key)
                    .compact();

            // API_H_KEY must be standard base64, not the URL-safe alphabet. A decoding failure
            // throws IllegalArgumentException, which the generic catch turns into an empty key.
            byte[] keyBytes = Base64.getDecoder().decode(System.getenv("API_H_KEY"));
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secretKeySpec);
            // The HMAC input is the UTF-8 bytes of the compact JWT, so the stored token depends on
            // every character of the signed string.
            byte[] _out = mac.doFinal(source.getBytes(StandardCharsets.UTF_8));
            newKey = Base64.getUrlEncoder().encodeToString(_out);

        } catch (InvalidKeyException ex) {
            logger.error("{}", ex.getMessage());
        } catch (NoSuchAlgorithmException e) {
            logger.error("{}", e.getMessage());
        } catch (Exception e) {
            logger.error("{}", e.getMessage());
        }

        return newKey;
    }

    /**
     * Builds an opaque path token from the origin bytes (default charset), eight bytes of
     * timestamp and API_ACCESS_POINT_RANDOM_SIZE random bytes, all URL-safe base64 encoded.
     * createNewRp stores it as apiPath, and getRpInfoByApiPath resolves it back to the RP.
     */
    public static String computeAPIAccessPoint(final String rpOrigin) {
        // Prefixing eight zeros and keeping the last 16 characters gives exactly 16 decimal
        // digits. For example, 1234567890123 becomes 0001234567890123. parseHex reads each digit
        // pair as one hex byte, which is valid because decimal digits are also hex digits, so the
        // result is 8 bytes.
        String bufferDateTime = "00000000" + String.valueOf(Instant.now().toEpochMilli());
        String dateTime = bufferDateTime.substring(bufferDateTime.length() - 16, bufferDateTime.length());

        SecureRandom random = new SecureRandom();
        byte[] seed = new byte[API_ACCESS_POINT_RANDOM_SIZE];
        random.nextBytes(seed);
        // A null origin fails here with a NullPointerException. Origins of different lengths give
        // tokens of different lengths, because nothing separates the three parts.
        byte[] source = Bytes.concat(rpOrigin.getBytes(), HexFormat.of().parseHex(dateTime), seed);

        return Base64.getUrlEncoder().encodeToString(source);
    }

    /**
     * Returns the newest subscriptionlog entry for this RP whose begins is not after now, ordered
     * by time descending, as JSON with id, state, begins, expires, trialLimit and the charge
     * fields. An empty object means no entry has begun yet. Entries with a future begins are
     * ignored, so a scheduled change written by updateRpSubscription takes effect only once its
     * begin time passes.
     */
    public static JSONObject getRpState(String rpId) throws InvalidAppIdException, CertificateException {
        WebAuthnServer server = WebAuthnServer.getInstance();

        Bson filter_rpId = Filters.eq("rpId", rpId);
        Bson filter_begins = Filters.lte("begins", Instant.now().toEpochMilli());
        Bson filter = Filters.and(filter_rpId, filter_begins);

        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.subscriptionlog.find(filter).sort(Sorts.descending("time")).subscribe(subscriber);
        subscriber.await();
        if (subscriber.get() == null || subscriber.get().isEmpty()) {
            return new JSONObject(); // 沒有找到訂閱紀錄
        }

        // The sort is on time (when the entry was written), not on begins, so among the begun
        // entries the most recently written one wins.
        Document record = subscriber.get().stream().findFirst().get();
        if (record == null || record.isEmpty()) {
            return new JSONObject(); // 沒有找到訂閱紀錄
        }

        JSONObject rtn = new JSONObject();
        rtn.put("id", rpId);
        // Document.get returns null for an absent key, so an entry missing any of these numeric
        // fields throws a NullPointerException at the unboxing call.
        rtn.put("state", record.get("state", Number.class).intValue());
        rtn.put("begins", record.get("begins", Number.class).longValue());
        rtn.put("expires", record.get("expires", Number.class).longValue());
        rtn.put("trialLimit", record.get("trialLimit", Number.class).intValue());
        rtn.put("charge_fee", record.get("charge_fee", Number.class).doubleValue());
        rtn.put("charge_currency", record.get("charge_currency", Number.class).intValue());

        return rtn;
    }

    /**
     * Passes silently when exactly one apikey document matches both token and rpId and its expires
     * is either not positive or not yet past. Otherwise it throws error_missing_access,
     * error_apikey_mismatch, error_apikey_duplicate or error_apikey_expired. An expires of 0 means
     * the key never expires, which matches the 0 that createNewRp writes for on-premise keys. The
     * deleteAt field is not consulted, so a key scheduled for deletion still passes while its
     * expires allows.
     */
    public static void checkAPIKey(String rpId, String apiKey) throws InvalidAppIdException, CertificateException {
        WebAuthnServer server = WebAuthnServer.getInstance();
        if (Strings.isNullOrEmpty(apiKey)) {
            throw new RuntimeException("error_missing_access");
        }

        Bson filter_token = Filters.eq("token", apiKey);
        Bson filter_rpId = Filters.eq("rpId", rpId);
        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        // Both token and rpId must match, so a valid token presented for another RP yields
        // error_apikey_mismatch.
        server.mongoStorage.apikey.find(Filters.and(filter_token, filter_rpId)).subscribe(subscriber);
        subscriber.await();
        if (subscriber.get() == null || subscriber.get().isEmpty()) {
            throw new RuntimeException("error_apikey_mismatch");
        }

        // With two or more matches the first document is fetched before the count check, and the
        // error is error_apikey_duplicate.
        long count = subscriber.get().stream().count();
        Document apiKeyList = subscriber.get().stream().findFirst().get();
        if (apiKeyList == null || apiKeyList.isEmpty()) {
            throw new RuntimeException("error_apikey_mismatch");
        }
        if (count != 1L) {
            throw new RuntimeException("error_apikey_duplicate");
        }

        // Example: expires 0 passes at any time. Expires 5000 with now at 6000 throws
        // error_apikey_expired.
        if (apiKeyList.get("expires", Number.class).longValue() > 0L
                && Instant.now().toEpochMilli() > apiKeyList.get("expires", Number.class).longValue()) {
            throw new RuntimeException("error_apikey_expired");
        }
    }

    /**
     * Looks up one non-deleted RP by its hex ObjectId and merges the stored descriptive fields
     * with state, trialLimit and the charge values from getRpState. The reported state is
     * therefore the subscription log's, not the state field written on the relyingparty document.
     */
    public static JSONObject getRpInfo(String rpId) throws InvalidAppIdException, CertificateException {
        WebAuthnServer server = WebAuthnServer.getInstance();

        if (Strings.isNullOrEmpty(rpId)) {
            throw new RuntimeException("error_no_rp_id");
        }

        // new ObjectId throws IllegalArgumentException when rpId is not a valid 24-character hex
        // id, before any query runs.
        Bson filter_id = Filters.eq("_id", new ObjectId(rpId));
        // Soft-deleted RPs are excluded, so an RP removed by deleteRpById produces
        // error_not_find_rp here.
        Bson filter_state = Filters.ne("state", AuthFiRestResource.rp_state.RP_STATE_DELETE.getId());
        Bson filter = Filters.and(filter_id, filter_state);
        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.relyingparty.find(filter).subscribe(subscriber);
        subscriber.await();
        if (subscriber.get() == null || subscriber.get().isEmpty()) {
            throw new RuntimeException("error_not_find_rp");
        }

        long count = subscriber.get().stream().count();
        Document rp = subscriber.get().stream().findFirst().get();
        if (count == 0L) {
            throw new RuntimeException("error_not_find_rp");
        }
        if (count != 1L) {
            throw new RuntimeException("error_rp_duplicate");
        }

        // When the RP has no begun subscription entry, getRpState returns an empty object and the
        // getInt calls below throw JSONException.
        JSONObject record = getRpState(rpId);

        JSONObject rtn = new JSONObject();
        rtn.put("_id", rp.get("_id").toString());
        rtn.put("origin", rp.getString("origin"));
        rtn.put("name", rp.getString("name"));
        rtn.put("description", rp.getString("description"));
        rtn.put("apiPath", rp.getString("apiPath"));
        rtn.put("createTime", rp.get("createTime", Number.class).longValue());
        rtn.put("updateTime", rp.get("updateTime", Number.class).longValue());
        rtn.put("state", record.getInt("state"));
        rtn.put("trialLimit", record.getInt("trialLimit"));
        rtn.put("company", rp.getString("company"));
        rtn.put("charge_fee", record.getDouble("charge_fee"));
        rtn.put("charge_currency", record.getInt("charge_currency"));
        rtn.put("allowedKey", rp.get("allowedKey", Number.class).intValue());
        // allowedPackageNames is stored as a JSON string, written with toString by createNewRp and
        // updateRpInformation, and is parsed back into an object here. Stored text that is not a
        // JSON object throws JSONException.
        rtn.put("allowedPackageNames", new JSONObject(rp.getString("allowedPackageNames")));

        return rtn;
    }

    /**
     * Decides whether an RP may use the API, based on its newest begun subscription entries (up to
     * ten, newest first by time). It returns normally to allow and throws an error-code
     * RuntimeException to deny. Only the first two entries are ever read.
     */
    public static void apiAccessCheckStatus(String rpId) throws InvalidAppIdException, CertificateException {
        WebAuthnServer server = WebAuthnServer.getInstance();

        if (Strings.isNullOrEmpty(rpId)) {
            throw new RuntimeException("error_no_rp_id");
        }

        long currentTime = Instant.now().toEpochMilli();
        Bson filter_rp = Filters.eq("rpId", rpId);
        Bson filter_begin = Filters.lte("begins", currentTime);

        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        // The limit of ten bounds the fetch; the decision below looks at most at index 0 and index
        // 1.
        server.mongoStorage.subscriptionlog.find(Filters.and(filter_rp, filter_begin))
                .sort(Sorts.descending("time"))
                .limit(10)
                .subscribe(subscriber);
        subscriber.await();
        List<Document> subscriptions = new ArrayList<>();
        if (subscriber.get() == null || subscriber.get().isEmpty()) {
            throw new RuntimeException("error_rp_state_unknown");
        }

        subscriptions = subscriber.get();
        Document subscriptions0 = subscriptions.get(0);

        // NODE_ENV must be set; an unset variable makes toLowerCase throw NullPointerException.
        // The comparison ignores case because of the lowercasing.
        String node = System.getenv("NODE_ENV").toLowerCase();

        // The cases use literal state numbers. State 4 and state 3 deny outright, state 0 or 2 is
        // checked against its own expires, and state 1 is decided by the entry written before it,
        // and only on on_premise.
        switch (subscriptions0.get("state", Number.class).intValue()) {
            case 4:
                throw new RuntimeException("error_invalid_rp");
            case 3:
                throw new RuntimeException("error_rp_suspend");
            case 1:
                // (array.0 = latest); an RP whose only entry is this one has none before it
                if (node.equals("on_premise") && subscriptions.size() > 1) {
                    // Example: on on_premise, a newest entry in state 1 whose previous entry is
                    // state 2 with a past positive expires throws error_rp_subscription_expired.
                    // Outside on_premise, state 1 passes with no further check.
                    Document subscriptions1 = subscriptions.get(1);
                    switch (subscriptions1.get("state", Number.class).intValue()) {
                        case 2:
                            // This message ends in expired, while the case 0 and case 2 branch
                            // below throws error_rp_subscription_expires, so callers that match on
                            // message strings must handle both spellings.
                            if (subscriptions1.get("expires", Number.class).longValue() > 0L &&
                                    currentTime > subscriptions1.get("expires", Number.class).longValue())
                                throw new RuntimeException("error_rp_subscription_expired");
                            break;
                        case 0:
                            if (subscriptions1.get("expires", Number.class).longValue() > 0L &&
                                    currentTime > subscriptions1.get("expires", Number.class).longValue())
                                throw new RuntimeException("error_rp_subscription_expired");
                            break;
                        case 3:
                            throw new RuntimeException("error_rp_suspend");
                        default:
                            throw new RuntimeException("error_rp_state_unknown");
                    }
                }
                break;
            // Example: state 2 with expires 0 passes. State 0 with expires 100 and now at 200
            // throws.
            case 0:
            case 2:
                if (subscriptions0.get("expires", Number.class).longValue() > 0L &&
                        currentTime > subscriptions0.get("expires", Number.class).longValue())
                    throw new RuntimeException("error_rp_subscription_expires");
                break;
            default:
                throw new RuntimeException("error_rp_state_unknown");
        }

    }

    /**
     * Inserts a relyingparty document, then a first subscriptionlog entry and an apikey document
     * that both reference it by hex id, and returns the rpId, API key, access path and reissueable
     * flag. On on_premise the RP is active with trialLimit 0 and a key that does not expire.
     * Otherwise it is a trial with trialLimit 10, and its subscription and key expire
     * DEFAULT_TRIAL_TIME_BUFFER milliseconds after creation. The steps run one after another and
     * are not rolled back as a group.
     */
    public static JSONObject createNewRp(final String operatorId, final String rpHostname, final String rpName, final String rpDescription, final String rpBelongCompany, final JSONObject rpAllowedAndroidApps) throws InvalidAppIdException, CertificateException {
        WebAuthnServer server = WebAuthnServer.getInstance();

        JSONObject allowedPackages = new JSONObject();
        // A null package list is stored as the string {} so that the later new
        // JSONObject(getString(...)) reads always have valid JSON to parse.
        if (rpAllowedAndroidApps != null) {
            allowedPackages = rpAllowedAndroidApps;
        }
        long currentTime = Instant.now().toEpochMilli();
        // The access path is derived from the hostname, the current time and random bytes, so
        // creating the same hostname twice gives different paths.
        String apiPath = computeAPIAccessPoint(rpHostname);

        Document toCreate = new Document();
        toCreate.append("origin", rpHostname);
        toCreate.append("name", rpName);
        toCreate.append("description", rpDescription);
        toCreate.append("apiPath", apiPath);
        toCreate.append("createTime", currentTime);
        toCreate.append("updateTime", currentTime);
        toCreate.append("company", rpBelongCompany);
        toCreate.append("charge_fee", 1d);
        toCreate.append("charge_currency", 0);
        // New RPs start at fee 1 in currency 0 with the default allowed-key type. Later
        // subscription changes carry these values forward when none are supplied.
        toCreate.append("allowedKey", AuthFiRestResource.DEFAULT_ALLOWED_KEY_TYPE);
        toCreate.append("allowedPackageNames", allowedPackages.toString());

        // NODE_ENV is read three times in this method. Each read must agree, or the RP,
        // subscription and key would be created with mismatched trial settings.
        if (System.getenv("NODE_ENV").toLowerCase().equals("on_premise")) {
            toCreate.append("state", AuthFiRestResource.rp_state.RP_STATE_ACTIVE.getId());
            toCreate.append("trialLimit", 0);
        } else {
            toCreate.append("state", AuthFiRestResource.rp_state.RP_STATE_TRIAL.getId());
            toCreate.append("trialLimit", 10);
        }
        SubScriberHelpers.OperationSubscriber<InsertOneResult> subscriber = new SubScriberHelpers.OperationSubscriber<>();
        server.mongoStorage.relyingparty.insertOne(toCreate).subscribe(subscriber);
        subscriber.await();
        // The hex string of the inserted ObjectId becomes the rpId that links the subscriptionlog,
        // apikey, subsNotify and rpalloworigins documents to this RP. Those collections store it
        // as a string, while relyingparty lookups convert it back with new ObjectId.
        InsertOneResult newRpInfo = subscriber.get().get(0);
        String rpId = newRpInfo.getInsertedId().asObjectId().getValue().toHexString();

        Document subscription = new Document();
        subscription.append("rpId", rpId);
        subscription.append("uid", operatorId);
        subscription.append("begins", currentTime);
        // begins and time are both set to now, so getRpState and apiAccessCheckStatus pick up this
        // entry immediately.
        subscription.append("time", currentTime);
        subscription.append("charge_fee", 1d);
        subscription.append("charge_currency", 0);

        if (System.getenv("NODE_ENV").toLowerCase().equals("on_premise")) {
            subscription.append("expires", 0L);
            subscription.append("state", AuthFiRestResource.rp_state.RP_STATE_ACTIVE.getId());
            subscription.append("trialLimit", 0);
        } else {
            subscription.append("expires", currentTime + DEFAULT_TRIAL_TIME_BUFFER);
            subscription.append("state", AuthFiRestResource.rp_state.RP_STATE_TRIAL.getId());
            subscription.append("trialLimit", 10);
        }

        SubScriberHelpers.OperationSubscriber<InsertOneResult> subscriber2 = new SubScriberHelpers.OperationSubscriber<>();
        server.mongoStorage.subscriptionlog.insertOne(subscription).subscribe(subscriber2);
        subscriber2.await();

        String newAPIKey = "";
        // Regenerates the key until no apikey document already holds that token. See computeAPIKey
        // for when a repeat can occur.
        while (true) {
            newAPIKey = computeAPIKey(rpHostname, operatorId);
            Bson find_key = Filters.eq("token", newAPIKey);
            SubScriberHelpers.PrintDocumentSubscriber subscriber31 = new SubScriberHelpers.PrintDocumentSubscriber();
            server.mongoStorage.apikey.find(find_key).subscribe(subscriber31);
            subscriber31.await();
            if (subscriber31 == null || subscriber31.get().isEmpty()) break;
            Document tryFindKey = subscriber31.get().stream().findFirst().get();
            if (tryFindKey == null || tryFindKey.isEmpty()) break;
        }
        Document createKey = new Document();
        createKey.append("token", newAPIKey);
        createKey.append("rpId", rpId);
        // An expires of 0 is treated by checkAPIKey as never expiring.
        if (System.getenv("NODE_ENV").toLowerCase().equals("on_premise")) {
            createKey.append("expires", 0);
        } else {
            createKey.append("expires", currentTime + DEFAULT_TRIAL_TIME_BUFFER);
        }
        // deleteAt 0 marks the key as live. getRpApiKey, renewRpApiKey and updateRpSubscription
        // select keys by this value.
        createKey.append("deleteAt", 0);
        // createAt is a BSON date, unlike the millisecond numbers in the other fields. Here it is
        // set DEFAULT_TRIAL_TIME_BUFFER ahead in both deployment modes.
        createKey.append("createAt", new Date(Instant.now().toEpochMilli() + DEFAULT_TRIAL_TIME_BUFFER));
        createKey.append("reissueable", true);
        SubScriberHelpers.OperationSubscriber<InsertOneResult> subscriber4 = new SubScriberHelpers.OperationSubscriber<>();
        server.mongoStorage.apikey.insertOne(createKey).subscribe(subscriber4);
        subscriber4.await();

        JSONObject rtn = new JSONObject();
        rtn.put("rpId", rpId);
        rtn.put("apiKey", newAPIKey);
        rtn.put("apiPath", apiPath);
        rtn.put("reissueable", true);

        return rtn;
    }

    /**
     * Returns the same shape as getRpInfo but finds the RP by exact origin among non-deleted RPs.
     * Two live RPs with one origin throw error_rp_duplicate. If the RP has no begun subscription
     * entry, the JSON reads below throw.
     */
    public static JSONObject getRpInfoByOrigin(String rpOrigin) throws InvalidAppIdException, CertificateException {
        WebAuthnServer server = WebAuthnServer.getInstance();

        Bson filter_origin = Filters.eq("origin", rpOrigin);
        Bson filter_state = Filters.ne("state", AuthFiRestResource.rp_state.RP_STATE_DELETE.getId());
        Bson filter = Filters.and(filter_origin, filter_state);
        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.relyingparty.find(filter).subscribe(subscriber);
        subscriber.await();
        if (subscriber.get() == null || subscriber.get().size() == 0) {
            throw new RuntimeException("error_not_find_rp");
        }

        long count = subscriber.get().stream().count();
        Document rps = subscriber.get().stream().findFirst().get();
        if (count == 0L) {
            throw new RuntimeException("error_not_find_rp");
        }
        if (count != 1L) {
            throw new RuntimeException("error_rp_duplicate");
        }

        String id = rps.get("_id").toString();
        // The state fields come from the subscription log through the _id of the document just
        // found.
        JSONObject record = getRpState(id);

        JSONObject rtn = new JSONObject();
        rtn.put("_id", id);
        rtn.put("origin", rps.getString("origin"));
        rtn.put("name", rps.getString("name"));
        rtn.put("description", rps.getString("description"));
        rtn.put("apiPath", rps.getString("apiPath"));
        rtn.put("createTime", rps.get("createTime", Number.class).longValue());
        rtn.put("updateTime", rps.get("updateTime", Number.class).longValue());
        rtn.put("state", record.getInt("state"));
        rtn.put("trialLimit", record.getInt("trialLimit"));
        rtn.put("company", rps.getString("company"));
        rtn.put("charge_fee", record.getDouble("charge_fee"));
        rtn.put("charge_currency", record.getInt("charge_currency"));
        rtn.put("allowedKey", rps.get("allowedKey", Number.class).intValue());
        rtn.put("allowedPackageNames", new JSONObject(rps.getString("allowedPackageNames")));

        return rtn;
    }

    /**
     * Resolves an access path to a non-deleted RP and returns only its id, origin, name,
     * allowedKey and allowedPackageNames, without consulting the subscription log. An RP whose
     * subscription has not begun still resolves.
     */
    public static JSONObject getRpInfoByApiPath(String apiPath) throws InvalidAppIdException, CertificateException {
        WebAuthnServer server = WebAuthnServer.getInstance();

        Bson filter_api = Filters.eq("apiPath", apiPath);
        Bson filter_state = Filters.ne("state", AuthFiRestResource.rp_state.RP_STATE_DELETE.getId());
        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.relyingparty.find(Filters.and(filter_api, filter_state)).subscribe(subscriber);
        subscriber.await();
        if (subscriber.get() == null || subscriber.get().size() == 0) {
            throw new RuntimeException("error_not_find_rp");
        }

        long count = subscriber.get().stream().count();
        Document rps = subscriber.get().stream().findFirst().get();
        if (rps == null || count == 0L) {
            throw new RuntimeException("error_not_find_rp");
        }
        if (count != 1L) {
            throw new RuntimeException("error_rp_duplicate");
        }

        JSONObject rtn = new JSONObject();
        rtn.put("_id", rps.get("_id").toString());
        // get rather than getString stores whatever value type is in the document. An absent
        // origin or name puts null, which JSONObject.put treats as removing the key.
        rtn.put("origin", rps.get("origin"));
        rtn.put("name", rps.get("name"));
        rtn.put("allowedKey", rps.get("allowedKey", Number.class).intValue());
        rtn.put("allowedPackageNames", new JSONObject(rps.getString("allowedPackageNames")));

        return rtn;

    }

    /**
     * Lists RPs whose company matches the given filter value, optionally excluding deleted ones,
     * with each RP's state taken from the relyingparty document itself rather than from the
     * subscription log. companyName is cast to Document, so any other type throws
     * ClassCastException. MongoDB reads a value whose keys start with $ as operators on the
     * company field. Because of the parallel fill, the order of the result need not follow the
     * query order.
     */
    public static List<JSONObject> getRpInfoByCompanyName_Simple(Object companyName, boolean excludeDelete) throws InvalidAppIdException, CertificateException {
        WebAuthnServer server = WebAuthnServer.getInstance();

        // The cast is unchecked at compile time and happens before any query is sent.
        Document filter_name = new Document("company", (Document)companyName);
        Document filter = filter_name;
        // With excludeDelete the two conditions are combined under $and; otherwise the company
        // condition is used alone.
        if(excludeDelete) {
            Document rp_state1 = new Document("$ne", AuthFiRestResource.rp_state.RP_STATE_DELETE.getId());
            Document filter_state = new Document("state", rp_state1);
            List<Document> l = new ArrayList<>();
            l.add(filter_name);
            l.add(filter_state);
            filter = new Document("$and",  l);
        }
        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.relyingparty.find(filter).subscribe(subscriber);
        subscriber.await();
        List<Document> rpInfos = new ArrayList<>();
        if (subscriber.get() != null && subscriber.get().size() != 0) {
            rpInfos = subscriber.get();
        }

        // These entries are built from the same documents, so every RP finds its own entry in the
        // lookup below.
        List<JSONObject> rpStates = rpInfos.stream().map(d -> {
            JSONObject tmp = new JSONObject();
            tmp.put("id", d.get("_id").toString());
            tmp.put("state", d.get("state", Number.class).intValue());
            return tmp;
        }).toList();

        // filled from a parallel stream
        List<JSONObject> returnRps = Collections.synchronizedList(new ArrayList<>());
        List<Document> finalRpInfos = rpInfos;
        // Each index is handled on a common fork-join pool thread, and each adds to the
        // synchronized list in whatever order the threads finish.
        IntStream.range(0, rpInfos.size()).parallel().forEach(it -> {
            Document r = finalRpInfos.get(it);

            String id = r.get("_id").toString();
            // The id lookup scans the whole list for every RP, so n RPs cost about n×n string
            // comparisons; 500 RPs, for example, mean up to 250,000.
            List<JSONObject> rpState = rpStates.stream().filter(s -> s.getString("id").equals(id)).collect(Collectors.toList());
            if (rpState.size() != 0) {
                JSONObject result = new JSONObject();
                result.put("_id", id);
                result.put("origin", r.getString("origin"));
                result.put("name", r.getString("name"));
                result.put("createTime", r.get("createTime", Number.class).longValue());
                result.put("state", rpState.get(0).getInt("state"));
                result.put("company", r.getString("company"));
                returnRps.add(result);
            }
        });
        return returnRps;
    }

    /**
     * Returns the same shape as the _Simple variant but takes each RP's state from getRpState,
     * with the lookups run in parallel. An RP whose lookup throws, or which has no begun
     * subscription entry, is left out of the result. The result order is unspecified.
     */
    public static List<JSONObject> getRpInfoByCompanyName(Object companyName, boolean excludeDelete) throws InvalidAppIdException, CertificateException {
        WebAuthnServer server = WebAuthnServer.getInstance();

        Document filter_name = new Document("company", (Document)companyName);
        Document filter = filter_name;
        //需要排除已刪除的RP
        if(excludeDelete) {
            Document rp_state1 = new Document("$ne", AuthFiRestResource.rp_state.RP_STATE_DELETE.getId());
            Document filter_state = new Document("state", rp_state1);
            List<Document> l = new ArrayList<>();
            l.add(filter_name);
            l.add(filter_state);
            filter = new Document("$and",  l);
        }
        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.relyingparty.find(filter).subscribe(subscriber);
        subscriber.await();
        List<Document> rpInfos = new ArrayList<>();
        if (subscriber.get() != null && subscriber.get().size() != 0) {
            rpInfos = subscriber.get();
        }

        List<String> rpIds = new ArrayList<>();
        rpInfos.stream().map(d -> {
            return d.get("_id").toString();
        }).toList().forEach(rpIds::add);

        // filled from a parallel stream
        List<JSONObject> rpStates = Collections.synchronizedList(new ArrayList<>());
        try {
            // Each getRpState call runs its own blocking query on a fork-join pool thread.
            IntStream.range(0, rpIds.size()).parallel().forEach(i -> {
                String tmpId = rpIds.get(i);
                JSONObject rpState = null;
                // Exceptions are swallowed per RP, so one failing lookup drops that RP without
                // stopping the others.
                try {
                    rpState = getRpState(tmpId);
                } catch (Exception ex) {
                }
                if (rpState != null && !rpState.isEmpty()) {
                    rpStates.add(rpState);
                }
            });

        } catch (Exception ex) {
            logger.error("Exception {}", ex.getMessage());
        }

        List<JSONObject> returnRps = Collections.synchronizedList(new ArrayList<>());
        List<Document> finalRpInfos = rpInfos;
        // Matching by id is needed here because rpStates was filled in completion order, not in
        // the order of rpInfos.
        IntStream.range(0, rpInfos.size()).parallel().forEach(i -> {
            Document r = finalRpInfos.get(i);
            String id = r.get("_id").toString();
            // Only the state comes from the subscription log; origin, name, createTime and company
            // come from the relyingparty document.
            List<JSONObject> rpState = rpStates.stream().filter(s -> s.getString("id").equals(id)).collect(Collectors.toList());
            if (rpState.size() != 0) {
                JSONObject rps = new JSONObject();
                rps.put("_id", id);
                rps.put("origin", r.getString("origin"));
                rps.put("name", r.getString("name"));
                rps.put("createTime", r.get("createTime", Number.class).longValue());
                rps.put("state", rpState.get(0).getInt("state"));
                rps.put("company", r.getString("company"));
                returnRps.add(rps);
            }
        });

        return returnRps;

    }

    /**
     * Returns exactly what getRpState returns, including an empty object when no entry has begun.
     */
    public static JSONObject getRpEffect(String rpId) throws InvalidAppIdException, CertificateException {
        return getRpState(rpId);
    }

    /**
     * Any exception is logged, and whatever was collected so far is returned.
     */
    public static JSONObject getRPExpireInfo(String rpId) throws InvalidAppIdException, CertificateException {
        // Maps the rpId to expires by writing every subscriptionlog entry of the RP under the same
        // key. Each put overwrites the previous one, and no sort is applied, so the kept value is
        // from whichever entry the driver returned last. Unlike getRpState, entries that have not
        // begun are included. Errors are logged and the map built so far is returned.
        WebAuthnServer server = WebAuthnServer.getInstance();

        JSONObject rpExpireTime = new JSONObject();

        try {
            // The projection keeps only rpId and expires, which are the two fields the loop reads.
            Document filter = new Document("rpId", rpId);
            Bson projectionFields = Projections.fields(
                    Projections.include("rpId", "expires"),
                    Projections.excludeId());

            SubScriberHelpers.PrintDocumentSubscriber subscriber2 = new SubScriberHelpers.PrintDocumentSubscriber();
            server.mongoStorage.subscriptionlog.find(filter).projection(projectionFields).subscribe(subscriber2);
            subscriber2.await();
            List<Document> rpLatestSubscriptions = new ArrayList<>();

            if (subscriber2.get() != null && subscriber2.get().size() != 0) {
                rpLatestSubscriptions = subscriber2.get();
            }

            rpLatestSubscriptions.forEach(subscription -> {
                // An entry without expires throws a NullPointerException here, and the catch then
                // returns what was collected before it.
                rpExpireTime.put(subscription.getString("rpId"), subscription.get("expires", Number.class).longValue());
            });

        } catch (Exception ex) {
            logger.error("getRPExpireInfo({}) {}", rpId, ex.getMessage());
        }

        return rpExpireTime;
    }

    /**
     * Builds an rpId to expires map over all RPs in two queries. A $group by rpId picks one log
     * _id per RP with $last, then a find by those ids reads rpId and expires, so every RP present
     * in the log appears at most once.
     */
    public static JSONObject getRPExpireInfo() throws InvalidAppIdException, CertificateException {
        WebAuthnServer server = WebAuthnServer.getInstance();

        JSONObject rpExpireTime = new JSONObject();

        try {
            SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
            // No $sort stage precedes $group, so $last follows the order in which the documents
            // reach the pipeline, not their time values. The time value is collected by the group
            // but not used.
            server.mongoStorage.subscriptionlog.aggregate(Arrays.asList(new Document("$group",
                                    new Document("_id", "$rpId")
                                            .append("logId",
                                                    new Document("$last", "$_id"))
                                            .append("time",
                                                    new Document("$last", "$time"))))
            ).subscribe(subscriber);

            subscriber.await();
            List<Document> rpLatestGroups = new ArrayList<>();
            if(subscriber.get() != null && subscriber.get().size() != 0) {
                rpLatestGroups = subscriber.get();
            }

            // These are subscriptionlog _id values taken from logId, not RP ids.
            List<ObjectId> _rpIds = rpLatestGroups.stream().map(g -> {
                return g.getObjectId("logId");
            }).toList();
            // The immutable list from toList is copied into an ArrayList before it is placed in
            // the $in document.
            ArrayList<ObjectId> rpIds = new ArrayList<>(_rpIds);

            Document filter = new Document();
            Document _id = new Document();
            _id.append("$in", rpIds);
            filter.append("_id", _id);
            Bson projectionFields = Projections.fields(
                    Projections.include("rpId", "expires"),
                    Projections.excludeId());

            SubScriberHelpers.PrintDocumentSubscriber subscriber2 = new SubScriberHelpers.PrintDocumentSubscriber();
            server.mongoStorage.subscriptionlog.find(filter)
                    .projection(projectionFields).subscribe(subscriber2);
            subscriber2.await();
            List<Document> rpLatestSubscriptions = new ArrayList<>();
            if(subscriber2.get() != null && subscriber2.get().size() != 0) {
                rpLatestSubscriptions = subscriber2.get();
            }
            // With an empty id list, $in matches nothing and an empty map is returned.
            rpLatestSubscriptions.forEach(subscription -> {
                rpExpireTime.put(subscription.getString("rpId"), subscription.get("expires", Number.class).longValue());
            });
        } catch (Exception ex) {
            logger.error("getRPExpireInfo {}", ex.getMessage());
        }

        return rpExpireTime;
    }

    /**
     * Sets name, description, allowedPackageNames and updateTime with findOneAndUpdate set to
     * return the post-update document, then returns it in getRpInfo's shape with the state fields
     * from getRpState. An unknown id returns an empty object. The update does not filter on state,
     * so a soft-deleted RP is still changed.
     */
    public static JSONObject updateRpInformation(final String rpId, final String newRpName, final String newRpDescription, final JSONObject newAllowedPackageNames) throws InvalidAppIdException, CertificateException {
        WebAuthnServer server = WebAuthnServer.getInstance();

        JSONObject allowedPackages = new JSONObject();
        // A null package argument overwrites any stored list with {}, so callers must pass the
        // existing list to keep it.
        if (newAllowedPackageNames != null) {
            allowedPackages = newAllowedPackageNames;
        }
        long currentTime = Instant.now().toEpochMilli();
        Document payload = new Document();
        payload.append("name", newRpName);
        payload.append("description", newRpDescription);
        payload.append("updateTime", currentTime);
        payload.append("allowedPackageNames", allowedPackages.toString());
        Document update = new Document("$set", payload);
        // ReturnDocument.AFTER makes the response show the new name and description rather than
        // the old ones.
        FindOneAndUpdateOptions options = new FindOneAndUpdateOptions().returnDocument(ReturnDocument.AFTER);
        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.relyingparty.findOneAndUpdate(Filters.eq("_id", new ObjectId(rpId)), update, options)
                .subscribe(subscriber);
        subscriber.await();
        // No match produces no document, so the empty object is the not-found result.
        if (subscriber.get() == null || subscriber.get().size() == 0) {
            return new JSONObject();
        }

        Document newRpInfo = subscriber.get().stream().findFirst().get();
        // This runs after the write, so if the RP has no begun subscription entry the update is
        // kept and the method still throws at the getInt calls.
        JSONObject record = getRpState(rpId);

        JSONObject rtn = new JSONObject();
        rtn.put("_id", rpId);
        rtn.put("origin", newRpInfo.getString("origin"));
        rtn.put("name", newRpInfo.getString("name"));
        rtn.put("description", newRpInfo.getString("description"));
        rtn.put("apiPath", newRpInfo.getString("apiPath"));
        rtn.put("createTime", newRpInfo.get("createTime", Number.class).longValue());
        rtn.put("updateTime", newRpInfo.get("updateTime", Number.class).longValue());
        rtn.put("state", record.getInt("state"));
        rtn.put("trialLimit", record.getInt("trialLimit"));
        rtn.put("company", newRpInfo.getString("company"));
        rtn.put("charge_fee", record.getDouble("charge_fee"));
        rtn.put("charge_currency", record.getInt("charge_currency"));
        rtn.put("allowedKey", newRpInfo.get("allowedKey", Number.class).intValue());
        rtn.put("allowedPackageNames", new JSONObject(newRpInfo.getString("allowedPackageNames")));

        return rtn;
    }

    /**
     * Accepts only the six metadataService values listed and writes allowedKey and updateTime to
     * the RP. Any other enum value reaches default and throws error_wrong_key_meta before anything
     * is written.
     */
    public static void updateRpAllowedKey(String rpId, int newKeyType) throws InvalidAppIdException, CertificateException {
        WebAuthnServer server = WebAuthnServer.getInstance();

        // The integer goes through fromId, and the value stored is the original integer, not the
        // enum.
        switch (AuthFiRestResource.metadataService.fromId(newKeyType)) {
            // if the type is in the basic set, just accept it.
            case FIDO2_ONLY_ATKEY_ALLOWED:
            case FIDO2_ATKEY_AND_MOBILE_ALLOWED:
            case FIDO2_CERTIFICATED_KEYS_ALLOWED:
            case FIDO2_CERTIFICATED_KEYS_AND_MOBILE_ALLOWED:
            case FIDO2_ALL_KEYS_ALLOWED:
            case FIDO2_ALL_KEYS_AND_MOBILE_ALLOWED:
                // An rpId that matches no document updates nothing and raises no error, because
                // the UpdateResult is not inspected.
                Bson bson_filter = Filters.eq("_id", new ObjectId(rpId));
                Document bson_payload = new Document();
                bson_payload.append("allowedKey", newKeyType);
                bson_payload.append("updateTime", Instant.now().toEpochMilli());
                Document update = new Document("$set", bson_payload);
                SubScriberHelpers.OperationSubscriber<UpdateResult> subscriber = new SubScriberHelpers.OperationSubscriber<>();
                server.mongoStorage.relyingparty.updateOne(bson_filter, update).subscribe(subscriber);
                subscriber.await();
                break;
            // otherwise throw error.
            default:
                throw new RuntimeException("error_wrong_key_meta");
        }
    }

    /**
     * Records a subscription change in order. It validates the dates and state, fills any missing
     * trial or charge values from the newest log entry, updates the relyingparty document, sets
     * expires on one live API key, appends a new log entry, and for active or inactive states
     * maintains the RP's subsNotify record. Validation failures throw before any write happens;
     * later steps have no rollback.
     */
    public static void updateRpSubscription(
            final String operatorId, final String rpId, final int newRpState,
            final long beginTime, final long endTime,
            @Nullable final Integer newTrialLimitation, @Nullable final Double newChargeFee, @Nullable final Integer newChargeUnit
    ) throws InvalidAppIdException, CertificateException {
        WebAuthnServer server = WebAuthnServer.getInstance();

        long currentTime = Instant.now().toEpochMilli();

        long apiKeyNewExpire = endTime;

        // An endTime of 0 or below skips both checks and means no expiry. A positive endTime must
        // not be before now or before beginTime. Example: begin 1000 with end 900 throws
        // error_invalid_subscription_date.
        if (endTime > 0L) {
            if (endTime < currentTime || endTime < beginTime)
                throw new RuntimeException("error_invalid_subscription_date");
        }

        // Only these four states are accepted, so this method cannot set the delete state that
        // deleteRpById writes.
        switch (AuthFiRestResource.rp_state.fromId(newRpState)) {
            case RP_STATE_TRIAL:
            case RP_STATE_APPLYING:
            case RP_STATE_ACTIVE:
            case RP_STATE_INACTIVE:
                break;
            default:
                throw new RuntimeException("error_invalid_rp_state");
        }

        Bson filter_rpId = Filters.eq("rpId", rpId);
        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        // Unlike getRpState, this takes the newest entry by time regardless of begins, so a
        // scheduled future entry supplies the carried-forward values.
        server.mongoStorage.subscriptionlog.find(filter_rpId).sort(Sorts.descending("time")).subscribe(subscriber);
        subscriber.await();
        if (subscriber.get() == null || subscriber.get().size() == 0) {
            throw new RuntimeException("error_no_subscription_found");
        }

        Document subscriptionLogs = subscriber.get().stream().findFirst().get();
        if (subscriptionLogs == null || subscriptionLogs.isEmpty()) {
            throw new RuntimeException("error_no_subscription_found");
        }

        // A null argument keeps the value from that entry. For example, a null fee with a last fee
        // of 1.0 stays 1.0.
        int trialLimit = newTrialLimitation != null ? newTrialLimitation.intValue() : subscriptionLogs.get("trialLimit", Number.class).intValue();
        double charge_fee = newChargeFee != null ? newChargeFee.doubleValue() : subscriptionLogs.get("charge_fee", Number.class).doubleValue();
        int charge_currency = newChargeUnit != null ? newChargeUnit.intValue() : subscriptionLogs.get("charge_currency", Number.class).intValue();

        // The relyingparty document receives the new state at once, even when beginTime is in the
        // future. getRpState still reports the old entry until beginTime passes.
        Document rp_bson_filter = new Document("_id", new ObjectId(rpId));
        Document rp_bson_payload = new Document();
        rp_bson_payload.append("updateTime", currentTime);
        rp_bson_payload.append("state", newRpState);
        rp_bson_payload.append("trialLimit", trialLimit);
        rp_bson_payload.append("charge_fee", charge_fee);
        rp_bson_payload.append("charge_currency", charge_currency);
        Document rp_update = new Document("$set", rp_bson_payload);

        SubScriberHelpers.OperationSubscriber<UpdateResult> subscriber_update = new SubScriberHelpers.OperationSubscriber<>();
        server.mongoStorage.relyingparty.updateOne(rp_bson_filter, rp_update).subscribe(subscriber_update);
        subscriber_update.await();

        // updateOne changes only the first key that has this rpId and deleteAt 0. If several live
        // keys exist, the others keep their old expires until getRpApiKey schedules them for
        // deletion.
        Document bson_filter = new Document("rpId", rpId).append("deleteAt", 0);
        Document bson_payload = new Document("expires", apiKeyNewExpire);
        Document update = new Document("$set", bson_payload);

        SubScriberHelpers.OperationSubscriber<UpdateResult> subscriber1 = new SubScriberHelpers.OperationSubscriber<>();
        server.mongoStorage.apikey.updateOne(bson_filter, update).subscribe(subscriber1);
        subscriber1.await();

        // time is now, so this entry becomes the newest. getRpState and apiAccessCheckStatus use
        // it only once begins is not after the current time.
        Document create = new Document();
        create.append("rpId", rpId);
        create.append("uid", operatorId);
        create.append("begins", beginTime);
        create.append("expires", endTime);
        create.append("time", currentTime);
        create.append("state", newRpState);
        create.append("trialLimit", trialLimit);
        create.append("charge_fee", charge_fee);
        create.append("charge_currency", charge_currency);
        SubScriberHelpers.OperationSubscriber<InsertOneResult> subscriber2 = new SubScriberHelpers.OperationSubscriber<>();
        server.mongoStorage.subscriptionlog.insertOne(create).subscribe(subscriber2);
        subscriber2.await();

        if (newRpState == AuthFiRestResource.rp_state.RP_STATE_ACTIVE.getId()) {
            /* rpId, form, time */
            String form = "30days";
            // Example: endTime 12 hours ahead gives none, 5 days ahead gives 7days, and 20 days
            // ahead gives 30days. An endTime of 0 makes the difference negative, which gives none.
            // The int products fit: ten days is 864,000,000 ms, below the int limit.
            if (endTime - currentTime < (1000 * 60 * 60 * 24))
                form = "none";
            else if (endTime - currentTime < (1000 * 60 * 60 * 24 * 10))
                form = "7days";

            Bson filter = Filters.eq("rpId", rpId);
            Bson updates = Updates.combine(
                    Updates.set("form", form),
                    Updates.set("time", endTime));
            // With upsert there is a single subsNotify document per rpId, created if missing. Its
            // time is the subscription end, not the time of the change.
            UpdateOptions options = new UpdateOptions().upsert(true);
            SubScriberHelpers.OperationSubscriber<UpdateResult> subscriber3 = new SubScriberHelpers.OperationSubscriber<>();
            server.mongoStorage.subsNotify.updateOne(filter, updates, options).subscribe(subscriber3);
            subscriber3.await();
        } else if (newRpState == AuthFiRestResource.rp_state.RP_STATE_INACTIVE.getId()) {
            Bson filter = Filters.eq("rpId", rpId);
            SubScriberHelpers.OperationSubscriber<DeleteResult> subscriber4 = new SubScriberHelpers.OperationSubscriber<>();
            server.mongoStorage.subsNotify.deleteMany(filter).subscribe(subscriber4);
            subscriber4.await();
        }
    }

    /**
     * Returns at once unless NODE_ENV is on_premise; otherwise it reads the relyingparty document
     * whose origin is SERVER_URL.
     */
    public static void checkLicenseLimitation() throws InvalidAppIdException, CertificateException {
        WebAuthnServer server = WebAuthnServer.getInstance();

        if(!System.getenv("NODE_ENV").toLowerCase().equals("on_premise"))
            return;

        Bson filter_rpid = Filters.eq("origin", System.getenv("SERVER_URL"));
        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.relyingparty.find(filter_rpid).subscribe(subscriber);
        subscriber.await();

        Document rpInfo = new Document();
        if (subscriber.get() != null && subscriber.get().size() != 0) {
            rpInfo = subscriber.get().stream().findFirst().get();
        }
    }

    /**
     * Returns 0 to allow an operation or a license_error_value id to refuse it. checkType selects
     * the checks: -1 skips them all, null or 0 checks presence and expiry, 1 also checks the user
     * count, and 2 also checks the authentication count. The license description comes from
     * Config.getDesc, reloaded once through readDescription if it is empty.
     */
    public static int requireLic(@Nullable Integer checkType) throws InvalidAppIdException, CertificateException {
        int ret = 0;
        boolean bIgnoreUser = false;
        boolean bIgnoreAuthn = false;

        // A null checkType is treated as 0.
        int type = Optional.ofNullable(checkType).orElse(0);
        if(type == -1) {
            return ret;
        }

        // A failure while reloading the description is reported as missing license info rather
        // than thrown.
        JSONObject obj = Config.getDesc();
        if(obj.isEmpty()) {
            try {
                WebAuthnServer.getInstance().readDescription();
                obj = Config.getDesc();
            } catch (Exception ex) {
                return ErrorCodes.license_error_value.LICENSE_INFO_MISSED.getId();
            }
        }

        if(obj.isEmpty()) {
            return ErrorCodes.license_error_value.LICENSE_INFO_MISSED.getId();
        }

        if (!obj.has("expireDate")) {
            return ErrorCodes.license_error_value.LICENSE_INFO_MISSED.getId();
        }

        if(!obj.has("authns") || !obj.has("authns_now") || !obj.has("users") || !obj.has("users_now")) {
            return ErrorCodes.license_error_value.LICENSE_INFO_MISSED.getId();
        }

        // A users or authns limit of 0 turns off that count check.
        if(obj.getLong("users") == 0L) {
            bIgnoreUser = true;
        }

        if(obj.getLong("authns") == 0L) {
            bIgnoreAuthn = true;
        }

        // expireDate is compared in epoch seconds, unlike the millisecond times elsewhere in this
        // class.
        Long timeNow = Instant.now().getEpochSecond();
        // A null from getLastLiDescriptionValue is logged and reported as missing license info.
        Document licDesc = WebAuthnServer.getInstance().getLastLiDescriptionValue();
        if (licDesc == null) {
            logger.error("timestamp is not continuous");
            return ErrorCodes.license_error_value.LICENSE_INFO_MISSED.getId();
        }

        if (licDesc.containsKey("createTime")) {
            // A createTime of Long.MAX_VALUE marks the license as expired for good.
            long createTime = licDesc.getLong("createTime");
            if (createTime == Long.MAX_VALUE) {
                return ErrorCodes.license_error_value.LICENSE_EXPIRED_DATE_PRIOR_TO_NOW.getId();
            }
        }

        // Expiry is tested first, so an expired license reports expiry even when a count is also
        // exceeded. Example: users 100 with users_now 100 under type 1 returns
        // LICENSE_MAX_USERS_SMALLER_THAN_CURRENT, because the comparison is <=.
        if(obj.getLong("expireDate") <= timeNow) {
            return ErrorCodes.license_error_value.LICENSE_EXPIRED_DATE_PRIOR_TO_NOW.getId();
        } else if(type == 1 && !bIgnoreUser && obj.getLong("users") <= obj.getLong("users_now")) {
            return ErrorCodes.license_error_value.LICENSE_MAX_USERS_SMALLER_THAN_CURRENT.getId();
        } else if(type == 2 && !bIgnoreAuthn && obj.getLong("authns") <= obj.getLong("authns_now")) {
            return ErrorCodes.license_error_value.LICENSE_MAX_AUTHENTICATION.getId();
        }

        return ret;
    }

    /**
     * Throws when the RP may not register another user. On on_premise it first calls requireLic(1)
     * and turns a negative code into an InvalidLicenseException named after that code. It then
     * compares the RP's non-deleted users with trialLimit from the newest begun subscription
     * entry.
     */
    public static void checkUserLimitation(String rpId) throws InvalidAppIdException, CertificateException, InvalidLicenseException {
        WebAuthnServer server = WebAuthnServer.getInstance();

        // A result of 0 or above from requireLic lets the method go on to the per-RP check.
        if(System.getenv("NODE_ENV").toLowerCase().equals("on_premise")) {
            int licErr = requireLic(1);
            if(licErr < 0) {
                throw new InvalidLicenseException(ErrorCodes.license_error_value.fromId(licErr).name());
            }
        }

        // The begun-entry filter matches getRpState, so a future-dated limit does not apply early.
        long currentTime = Instant.now().toEpochMilli();
        Bson filter_rpid = Filters.eq("rpId", rpId);
        Bson filter_begin = Filters.lte("begins", currentTime);
        Bson filter = Filters.and(filter_rpid, filter_begin);

        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.subscriptionlog.find(filter).sort(Sorts.descending("time")).subscribe(subscriber);
        subscriber.await();
        if (subscriber.get() == null || subscriber.get().size() == 0) {
            throw new RuntimeException("error_no_subscription_found");
        }
        Document lastSubscribe = subscriber.get().stream().findFirst().get();

        Bson filter_state = Filters.ne("state", AuthFiRestResource.user_state.USER_STATE_DELETE.getId());

        SubScriberHelpers.OperationSubscriber<Long> subscriber2 = new SubScriberHelpers.OperationSubscriber<>();
        server.mongoStorage.users.countDocuments(Filters.and(filter_rpid, filter_state)).subscribe(subscriber2);
        subscriber2.await();
        // Example: a trialLimit of 10 with 10 registered users throws error_rp_user_limit, since
        // the check is >=; 9 users pass.
        long registeredUserNumber = subscriber2.get().get(0);
        // a trialLimit of zero or less means no limit
        if (lastSubscribe.get("trialLimit", Number.class).intValue() > 0 && registeredUserNumber >= lastSubscribe.get("trialLimit", Number.class).intValue()) {
            throw new RuntimeException("error_rp_user_limit");
        }
    }

    /**
     * Soft-deletes an RP. It sets the relyingparty state to delete, removes all its API keys,
     * appends a delete log entry that carries forward the last entry's trial and charge values,
     * and removes its subsNotify and rpalloworigins records. The existence of at least one log
     * entry is checked before anything changes.
     */
    public static void deleteRpById(final String operatorId, final String rpId) throws InvalidAppIdException, CertificateException {
        WebAuthnServer server = WebAuthnServer.getInstance();

        long currentTime = Instant.now().toEpochMilli();

        // This rpId filter is reused for the apikey, subsNotify and rpalloworigins deletions,
        // since all of them store rpId as a string.
        Bson filter = Filters.eq("rpId", rpId);
        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.subscriptionlog.find(filter).sort(Sorts.descending("time")).subscribe(subscriber);
        subscriber.await();
        if (subscriber.get() == null || subscriber.get().size() == 0) {
            throw new RuntimeException("error_no_subscription_found");
        }

        long count = subscriber.get().stream().count();
        Document subscriptionLogs = subscriber.get().stream().findFirst().get();
        if (count == 0L) {
            throw new RuntimeException("error_no_subscription_found");
        }

        Bson filter_id = Filters.eq("_id", new ObjectId(rpId));

        Document payload = new Document();
        payload.append("updateTime", currentTime);
        payload.append("state", AuthFiRestResource.rp_state.RP_STATE_DELETE.getId());
        Document update = new Document("$set", payload);

        SubScriberHelpers.OperationSubscriber<UpdateResult> subscriber1 = new SubScriberHelpers.OperationSubscriber<>();
        server.mongoStorage.relyingparty.updateOne(filter_id, update).subscribe(subscriber1);
        subscriber1.await();

        SubScriberHelpers.OperationSubscriber<DeleteResult> subscriber2 = new SubScriberHelpers.OperationSubscriber<>();
        // All keys are removed outright, whatever their deleteAt, so checkAPIKey rejects them at
        // once.
        server.mongoStorage.apikey.deleteMany(filter).subscribe(subscriber2);
        subscriber2.await();

        Document toCreate = new Document();
        toCreate.append("rpId", rpId);
        toCreate.append("uid", operatorId);
        toCreate.append("begins", currentTime);
        toCreate.append("expires", 0L);
        toCreate.append("time", currentTime);
        toCreate.append("state", AuthFiRestResource.rp_state.RP_STATE_DELETE.getId());
        // trialLimit falls back to a field named trailLimit, then to 0 when neither is present.
        int trialLimit = 0;

        Document tmp = subscriptionLogs;
        if (tmp.containsKey("trialLimit")) {
            trialLimit = tmp.get("trialLimit", Number.class).intValue();
        } else if (tmp.containsKey("trailLimit")) {
            trialLimit = tmp.get("trailLimit", Number.class).intValue();
        }
        toCreate.append("trialLimit", trialLimit);
        // The charge fields have no fallback; an entry missing them throws here, after the RP is
        // marked deleted and its keys are gone.
        toCreate.append("charge_fee", subscriptionLogs.get("charge_fee", Number.class).doubleValue());
        toCreate.append("charge_currency", subscriptionLogs.get("charge_currency", Number.class).intValue());

        // The insert and the two deletions are all subscribed before any await, so they may
        // proceed together. All three are awaited before the method returns.
        SubScriberHelpers.OperationSubscriber<InsertOneResult> subscriber3 = new SubScriberHelpers.OperationSubscriber<>();
        server.mongoStorage.subscriptionlog.insertOne(toCreate).subscribe(subscriber3);

        SubScriberHelpers.OperationSubscriber<DeleteResult> subscriber4 = new SubScriberHelpers.OperationSubscriber<>();
        server.mongoStorage.subsNotify.deleteMany(filter).subscribe(subscriber4);

        SubScriberHelpers.OperationSubscriber<DeleteResult> subscriber5 = new SubScriberHelpers.OperationSubscriber<>();
        server.mongoStorage.rpalloworigins.deleteMany(filter).subscribe(subscriber5);

        subscriber3.await();
        subscriber4.await();
        subscriber5.await();
    }

    /**
     * Returns the live key (deleteAt 0) with the latest expires and schedules every other live key
     * for deletion MULTI_API_KEY_DEFAULT_DELETE_TIME ahead. It also fills in the reissueable flag
     * when the chosen key lacks it, so this read can write to the apikey collection.
     */
    public static JSONObject getRpApiKey(final String rpId) throws InvalidAppIdException, CertificateException {
        WebAuthnServer server = WebAuthnServer.getInstance();

        Bson filter_rpid = Filters.eq("rpId", rpId);
        Bson filter_del = Filters.eq("deleteAt", 0);
        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        // With the descending sort, index 0 holds the key that is kept.
        server.mongoStorage.apikey.find(Filters.and(filter_rpid, filter_del)).sort(Sorts.descending("expires")).subscribe(subscriber);
        subscriber.await();
        if (subscriber.get() == null || subscriber.get().size() == 0) {
            throw new RuntimeException("error_not_find_apikey");
        }

        long count = subscriber.get().stream().count();
        List<Document> keys = subscriber.get();
        if (count == 0L) {
            throw new RuntimeException("error_not_find_apikey");
        }
        if (count > 1L) {
            List<String> deleteKeyIds = new ArrayList<>();
            for (Document k : keys) {
                deleteKeyIds.add(k.getString("token"));
            }
            // Example: live keys expiring at 300, 200 and 100 keep the token of 300, and the other
            // two are scheduled.
            deleteKeyIds.remove(0);

            // The same instant is written as a number in deleteAt and as a date in createAt.
            long targetDeleteTime = Instant.now().toEpochMilli() + MULTI_API_KEY_DEFAULT_DELETE_TIME;
            Bson filter_deletekeyid = Filters.in("token", deleteKeyIds);
            Bson update = Updates.combine(
                    Updates.set("createAt", new Date(targetDeleteTime)),
                    Updates.set("deleteAt", targetDeleteTime)
            );
            SubScriberHelpers.OperationSubscriber<UpdateResult> subscriber1 = new SubScriberHelpers.OperationSubscriber<>();
            // A non-zero deleteAt drops these keys from later live-key queries, so the next call
            // sees one key.
            server.mongoStorage.apikey.updateMany(Filters.and(filter_rpid, filter_deletekeyid), update).subscribe(subscriber1);
            subscriber1.await();
        }

        JSONObject rtn = new JSONObject();
        rtn.put("token", keys.stream().findFirst().get().getString("token"));
        rtn.put("rpId", rpId);
        rtn.put("expires", keys.stream().findFirst().get().get("expires", Number.class).longValue());
        // deleteAt is reported as the constant 0, matching the filter that chose the key.
        rtn.put("deleteAt", 0);

        // The flag is read from the chosen key only. A stored non-boolean value makes get with
        // Boolean.class throw ClassCastException.
        if (keys.stream().findFirst().get().containsKey("reissueable")) {
            rtn.put("reissueable", keys.stream().findFirst().get().get("reissueable", Boolean.class).booleanValue());
        } else if (keys.stream().findFirst().get().containsKey("createAt")) { //舊版本清單
            rtn.put("reissueable", true);
            Bson updates = Updates.set("reissueable", true);
            SubScriberHelpers.OperationSubscriber<UpdateResult> subscriber2 = new SubScriberHelpers.OperationSubscriber<>();
            server.mongoStorage.apikey.updateMany(filter_rpid, updates).subscribe(subscriber2);
            subscriber2.await();
        } else { // 更舊的版本紀錄
            rtn.put("reissueable", false);
            Bson updates = Updates.set("reissueable", false);
            Bson filter_no_createat = Filters.eq("createAt", null);
            SubScriberHelpers.OperationSubscriber<UpdateResult> subscriber3 = new SubScriberHelpers.OperationSubscriber<>();
            server.mongoStorage.apikey.updateMany(Filters.and(filter_rpid, filter_no_createat), updates).subscribe(subscriber3);
            subscriber3.await();
        }

        return rtn;
    }

    /**
     * Reissues an RP's key. Every live key gets expires REISSUE_EXPIRE_PERIOD ahead and deleteAt
     * and createAt REISSUE_DELETE_PERIOD ahead, and a new live key is inserted whose expires
     * copies the newest log entry in the trial, applying or active state. Old keys keep working
     * until their new expires.
     */
    public static String renewRpApiKey(final String operatorId, final String rpId) throws InvalidAppIdException, CertificateException {
        WebAuthnServer server = WebAuthnServer.getInstance();

        long currentTime = Instant.now().toEpochMilli();

        Bson filter_rpid = Filters.eq("rpId", rpId);
        Bson filter_deleteAt = Filters.eq("deleteAt", 0);

        // deleteAt becomes non-zero here, which removes these keys from live-key queries.
        Bson update = Updates.combine(
                Updates.set("expires", currentTime + REISSUE_EXPIRE_PERIOD),
                Updates.set("deleteAt", currentTime + REISSUE_DELETE_PERIOD),
                Updates.set("createAt", new Date(currentTime + REISSUE_DELETE_PERIOD))
        );
        SubScriberHelpers.OperationSubscriber<UpdateResult> subscriber = new SubScriberHelpers.OperationSubscriber<>();
        // This update runs before the RP and subscription checks. A later error_not_find_rp or
        // error_no_subscription_found leaves the old keys rescheduled with no new key inserted.
        server.mongoStorage.apikey.updateMany(Filters.and(filter_rpid, filter_deleteAt), update).subscribe(subscriber);
        subscriber.await();

        SubScriberHelpers.PrintDocumentSubscriber subscriber1 = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.relyingparty.find(Filters.eq("_id", new ObjectId(rpId))).subscribe(subscriber1);
        subscriber1.await();
        if (subscriber1.get() == null || subscriber1.get().size() == 0) {
            throw new RuntimeException("error_not_find_rp");
        }

        long count = subscriber1.get().stream().count();
        Document rpInfo = subscriber1.get().stream().findFirst().get();
        if (rpInfo == null) {
            throw new RuntimeException("error_not_find_rp");
        }
        if (count > 1L) {
            throw new RuntimeException("error_rp_duplicate");
        }

        // It runs with the same filter and values as the first update.
        SubScriberHelpers.OperationSubscriber<UpdateResult> subscriber2 = new SubScriberHelpers.OperationSubscriber<>();
        server.mongoStorage.apikey.updateMany(Filters.and(filter_rpid, filter_deleteAt), update).subscribe(subscriber2);
        subscriber2.await();

        Bson filter_id = Filters.eq("rpId", rpId);
        // Entries in the inactive or delete state are skipped, so the copied expiry comes from the
        // newest entry in a usable state.
        Bson filter_state = Filters.in("state", AuthFiRestResource.rp_state.RP_STATE_TRIAL.getId(), AuthFiRestResource.rp_state.RP_STATE_APPLYING.getId(), AuthFiRestResource.rp_state.RP_STATE_ACTIVE.getId());
        SubScriberHelpers.PrintDocumentSubscriber subscriber3 = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.subscriptionlog.find(Filters.and(filter_id, filter_state)).sort(Sorts.descending("time")).subscribe(subscriber3);
        subscriber3.await();
        if (subscriber3.get() == null || subscriber3.get().size() == 0) {
            throw new RuntimeException("error_no_subscription_found");
        }

        Document latestSubscriptionsLog = subscriber3.get().stream().findFirst().get();
        String newAPIKey = "";
        // The key is derived from the origin stored on the RP document, not from anything the
        // caller passes.
        while (true) {
            newAPIKey = computeAPIKey(rpInfo.getString("origin"), operatorId);
            SubScriberHelpers.PrintDocumentSubscriber subscriber41 = new SubScriberHelpers.PrintDocumentSubscriber();
            server.mongoStorage.apikey.find(Filters.eq("token", newAPIKey)).subscribe(subscriber41);
            subscriber41.await();
            if (subscriber41.get() == null || subscriber41.get().size() == 0) break;
            Document tryFindKey = subscriber41.get().stream().findFirst().get();
            if (tryFindKey == null || tryFindKey.isEmpty()) break;
        }


        Document toCreate = new Document();
        toCreate.append("token", newAPIKey);
        toCreate.append("rpId", rpId);
        // A copied expires of 0 gives a key that does not expire under checkAPIKey.
        toCreate.append("expires", latestSubscriptionsLog.get("expires", Number.class).longValue());
        toCreate.append("deleteAt", 0);
        // createAt is now, unlike createNewRp, which sets it in the future.
        toCreate.append("createAt", new Date(Instant.now().toEpochMilli()));
        toCreate.append("reissueable", true);
        SubScriberHelpers.OperationSubscriber subscriber5 = new SubScriberHelpers.OperationSubscriber<>();
        server.mongoStorage.apikey.insertOne(toCreate).subscribe(subscriber5);
        subscriber5.await();
        return newAPIKey;
    }

    /**
     * Lists the RP's allowed subdomain records as id and name pairs sorted by subdomainId; no
     * records gives an empty list.
     */
    public static List<JSONObject> getAllowedSubdomains(final String rpId) throws InvalidAppIdException, CertificateException {
        WebAuthnServer server = WebAuthnServer.getInstance();

        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        // Ids have the form rpId_millis, so while the millisecond counts have the same number of
        // digits, sorting by the string follows creation order.
        server.mongoStorage.rpalloworigins.find(Filters.eq("rpId", rpId)).sort(Sorts.ascending("subdomainId")).subscribe(subscriber);
        subscriber.await();
        if (subscriber.get() == null || subscriber.get().size() == 0) {
            return new ArrayList<>();
        }
        List<Document> datas = subscriber.get();
        List<JSONObject> allowedOrigins = datas.stream().map(originRecord -> {
            // 建構回傳資料
            JSONObject tmp = new JSONObject();
            tmp.put("subdomainId", originRecord.getString("subdomainId"));
            tmp.put("subdomainName", originRecord.getString("subdomainName"));
            return tmp;
        }).toList();

        return allowedOrigins;
    }

    /**
     * Rejects a name this RP already uses, builds a new id from rpId and the current millis,
     * inserts the record, and returns the previously read records with the new one appended last.
     */
    public static List<JSONObject> addNewAllowedSubdomain(final String rpId, final String newSubdomainName) throws InvalidAppIdException, CertificateException {
        WebAuthnServer server = WebAuthnServer.getInstance();

        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.rpalloworigins.find(Filters.eq("rpId", rpId)).sort(Sorts.ascending("subdomainId")).subscribe(subscriber);
        subscriber.await();
        List<Document> datas = new ArrayList<>();
        if (subscriber.get() != null && subscriber.get().size() != 0) {
            datas = subscriber.get();
        }

        // 不能有相同的名稱
        List<Document> tryFindSubdomain = new ArrayList<>();
        // The comparison is exact and case-sensitive, so Example and example count as different
        // names. A stored record without subdomainName throws a NullPointerException here.
        for (Document o : datas) {
            if (o.getString("subdomainName").equals(newSubdomainName)) {
                tryFindSubdomain.add(o);
            }
        }
        if (tryFindSubdomain.size() > 0) {
            throw new RuntimeException("error_subdomain_already_exist");
        }

        // 新建一個沒有被用過的ID
        String newSubdomainId;
        List<Document> tryFindID;
        // datas is not re-read inside the loop, so a clash with an existing id resolves only when
        // the clock moves to the next millisecond.
        while (true) {
            // Example: rpId abc at 1234 ms gives abc_1234.
            newSubdomainId = rpId + "_" + Long.toString(Instant.now().toEpochMilli());
            tryFindID = new ArrayList<>();
            for (Document o : datas) {
                if (o.getString("subdomainId").equals(newSubdomainId)) {
                    tryFindID.add(o);
                }
            }
            if (tryFindID.size() == 0) break;
        }

        // 把新的domain更新到db上
        Document createRp = new Document();
        createRp.append("rpId", rpId);
        createRp.append("subdomainId", newSubdomainId);
        createRp.append("subdomainName", newSubdomainName);
        SubScriberHelpers.OperationSubscriber<InsertOneResult> subscriber1 = new SubScriberHelpers.OperationSubscriber<>();
        server.mongoStorage.rpalloworigins.insertOne(createRp).subscribe(subscriber1);
        subscriber1.await();

        // 把舊的資料和新的一起回傳
        Document originRecord;
        // 將舊的domain加添加到JSONArray裡
        List<JSONObject> allowedOrigins = new ArrayList<>();
        // The list is built from the read made before the insert, so a record added meanwhile by
        // another request is not included.
        for (Iterator it = datas.iterator(); it.hasNext(); ) {
            originRecord = (Document) it.next();
            JSONObject subdomain = new JSONObject();
            subdomain.put("subdomainId", originRecord.getString("subdomainId"));
            subdomain.put("subdomainName", originRecord.getString("subdomainName"));
            allowedOrigins.add(subdomain);
        }
        // 將新的domain加添加到JSONArray裡
        JSONObject newSubdomain = new JSONObject();
        newSubdomain.put("subdomainId", newSubdomainId);
        newSubdomain.put("subdomainName", newSubdomainName);
        allowedOrigins.add(newSubdomain);

        return allowedOrigins;
    }

    /**
     * Returns updateTime of the relyingparty document whose origin is SERVER_URL, or 0 when that
     * document or the field is absent. Callers therefore cannot tell missing data apart from a
     * time of 0.
     */
    public static long getAuthFiRpUpdateTime() throws InvalidAppIdException, CertificateException {
        WebAuthnServer server = WebAuthnServer.getInstance();

        Bson filter_origin = Filters.eq("origin", System.getenv("SERVER_URL"));
        SubScriberHelpers.PrintDocumentSubscriber subscriber_rp = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.relyingparty.find(filter_origin).subscribe(subscriber_rp);
        subscriber_rp.await();
        // No matching RP gives 0 rather than an exception.
        if (subscriber_rp.get() == null || subscriber_rp.get().size() == 0) {
            return 0L;
        }

        Document rp = subscriber_rp.get().stream().findFirst().get();
        if (rp == null || rp.isEmpty()) {
            return 0L;
        }
        if (rp.containsKey("updateTime")) {
            return rp.get("updateTime", Number.class).longValue();
        } else {
            return 0L;
        }
    }

    /**
     * Renames one subdomain record found by subdomainId, refusing names already used within the
     * same RP, and returns all of that RP's records with the new name applied. An unknown id
     * throws error_invalid_subdomain_id.
     */
    public static List<JSONObject> modifyAllowedSubdomain(final String subdomainId, final String newSubdomainName) throws InvalidAppIdException, CertificateException {
        WebAuthnServer server = WebAuthnServer.getInstance();

        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        // Only the first record is used if several share the id.
        server.mongoStorage.rpalloworigins.find(Filters.eq("subdomainId", subdomainId)).subscribe(subscriber);
        subscriber.await();
        if (subscriber.get() == null || subscriber.get().size() == 0) {
            throw new RuntimeException("error_invalid_subdomain_id");
        }
        Document originRecord = subscriber.get().stream().findFirst().get();
        if (originRecord == null || originRecord.isEmpty()) {
            throw new RuntimeException("error_invalid_subdomain_id");
        }

        // The owning rpId taken from the record scopes the duplicate check, so the same name can
        // exist under a different RP.
        String rpId = originRecord.getString("rpId");
        SubScriberHelpers.PrintDocumentSubscriber subscriber1 = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.rpalloworigins.find(Filters.eq("rpId", rpId)).sort(Sorts.ascending("subdomainId")).subscribe(subscriber1);
        subscriber1.await();
        List<Document> datas = new ArrayList<>();
        if (subscriber1.get() != null && subscriber1.get().size() != 0) {
            datas = subscriber1.get();
        }

        // 如果名稱不同的話，要檢查是否重複，再更新到DB
        if (!newSubdomainName.equals(originRecord.getString("subdomainName"))) {
            // 不能有相同的名稱
            List<Document> tryFindSubdomain = new ArrayList<>();
            // This is reached only when the name changes, so keeping a record's own name is not
            // reported as a clash with itself.
            for (Document o : datas) {
                if (o.getString("subdomainName").equals(newSubdomainName)) {
                    tryFindSubdomain.add(o);
                }
            }
            if (tryFindSubdomain.size() > 0) {
                throw new RuntimeException("error_subdomain_already_exist");
            }
            // 把新的domain更新到db上
            Bson filter_subdomainUd = Filters.eq("subdomainId", subdomainId);
            // Only the name changes; subdomainId and rpId stay the same.
            Bson updates = Updates.set("subdomainName", newSubdomainName);
            SubScriberHelpers.OperationSubscriber<UpdateResult> subscriber2 = new SubScriberHelpers.OperationSubscriber<>();
            server.mongoStorage.rpalloworigins.updateOne(filter_subdomainUd, updates).subscribe(subscriber2);
            subscriber2.await();
        }

        // 把新的名字更新到資料上
        List<JSONObject> allowedOrigins = new ArrayList<>();
        // The list comes from the read made before the update, so the new name is substituted here
        // for the matching id.
        datas.forEach((o) -> {
            JSONObject record = new JSONObject();
            record.put("subdomainId", o.getString("subdomainId"));
            if (o.getString("subdomainId").equals(subdomainId)) {
                record.put("subdomainName", newSubdomainName);
            } else {
                record.put("subdomainName", o.getString("subdomainName"));
            }
            allowedOrigins.add(record);
        });

        return allowedOrigins;
    }

    /**
     * Removes one record by subdomainId with findOneAndDelete, then returns the same RP's
     * remaining records, read after the delete. An unknown id throws error_invalid_subdomain_id
     * and deletes nothing.
     */
    public static List<JSONObject> deleteAllowedSubdomain(final String subdomainId) throws InvalidAppIdException, CertificateException {
        WebAuthnServer server = WebAuthnServer.getInstance();

        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        // findOneAndDelete returns the removed document, which is the only source of its rpId.
        server.mongoStorage.rpalloworigins.findOneAndDelete(Filters.eq("subdomainId", subdomainId)).subscribe(subscriber);
        subscriber.await();
        if (subscriber.get() == null || subscriber.get().size() == 0) {
            throw new RuntimeException("error_invalid_subdomain_id");
        }
        Document deleteRecord = subscriber.get().stream().findFirst().get();
        if (deleteRecord == null || deleteRecord.isEmpty()) {
            throw new RuntimeException("error_invalid_subdomain_id");
        }

        // Reading after the delete means the removed record never appears in the returned list.
        String rpId = deleteRecord.getString("rpId");
        SubScriberHelpers.PrintDocumentSubscriber subscriber1 = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.rpalloworigins.find(Filters.eq("rpId", rpId)).sort(Sorts.ascending("subdomainId")).subscribe(subscriber1);
        subscriber1.await();
        List<Document> datas = new ArrayList<>();
        if (subscriber1.get() != null && subscriber1.get().size() != 0) {
            datas = subscriber1.get();
        }

        // 將剩下的domain加添加到回傳清單裡
        List<JSONObject> allowedOrigins = new ArrayList<>();
        datas.forEach((originRecord) -> {
            JSONObject record = new JSONObject();
            record.put("subdomainId", originRecord.getString("subdomainId"));
            record.put("subdomainName", originRecord.getString("subdomainName"));
            allowedOrigins.add(record);
        });

        return allowedOrigins;
    }

    /**
     * Returns every relyingparty _id as a hex string using distinct, including soft-deleted RPs.
     * An empty collection gives an empty list.
     */
    public static List<String> getAllRpIds() throws InvalidAppIdException, CertificateException {
        WebAuthnServer server = WebAuthnServer.getInstance();

        SubScriberHelpers.PrintObjectIdSubscriber subscriber = new SubScriberHelpers.PrintObjectIdSubscriber();
        // distinct returns each _id once. ObjectId.toString yields the same 24-character hex form
        // that the rest of this class uses as rpId.
        server.mongoStorage.relyingparty.distinct("_id", ObjectId.class).subscribe(subscriber);
        subscriber.await();

        if (subscriber.get() == null || subscriber.get().size() == 0) {
            return new ArrayList<>();
        }
        return subscriber.get().stream().map(Object::toString).toList();
    }
}
