/*
 * Looks up, deletes and edits stored security-key credential records and the user records that own
 * them, and every method runs the same way. It fetches the WebAuthnServer singleton, builds a
 * filter on fields such as rpId, uid, id, name (the serial) or status, subscribes a
 * SubScriberHelpers subscriber to a credentials or users operation, awaits it and reads the
 * collected list. A miss usually comes back as an empty Document or list, while methods that must
 * act on one key throw a RuntimeException whose message is an error code. Deactivation swaps a
 * credential for a stripped record holding only createTime, name, rpId and status, so it still
 * matches rpId, serial and status queries but never uid or id ones.
 */
package demo.webauthn;

import com.authentrend.webauthn.extension.appid.InvalidAppIdException;
import com.google.common.base.Strings;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import java.security.cert.CertificateException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Sorts.ascending;

public final class securityKey {

    /**
     * Every member is static, and the private constructor keeps the class from being instantiated.
     */
    private securityKey() { }
    
    private static final Logger logger = LoggerFactory.getLogger(securityKey.class);
    /**
     * Values kept in a credential's status field; the status filters compare them exactly, while
     * updateRpUserKeyStatus recognises Inactive in any letter case.
     */
    public static final String KEY_STATUS_ACTIVE = "Active";
    public static final String KEY_STATUS_INACTIVE = "Inactive";
    public static final String KEY_STATUS_PENDING = "Pending";

    /**
     * Reads the users record whose id equals userId and returns the first match, or an empty
     * Document when there is none; callers take the email from its name field only if present, so
     * an unknown user just leaves email out.
     */
    public static Document getKeyUserInfo(String userId) throws InvalidAppIdException, CertificateException {
		WebAuthnServer server = WebAuthnServer.getInstance();
		Bson filter_id = eq("id", userId);
		SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.users.find(filter_id).subscribe(subscriber);
        subscriber.await();

        if (subscriber.get() != null && !subscriber.get().isEmpty()) {
            return subscriber.get().get(0);
        }
        return new Document();
        
    }

    /**
     * Finds one user's credential in an rpId by its name field, using the serial exactly as
     * passed, without the upper-casing the Sn methods apply.
     */
    public static Document getKeyInfoBySerial(String rpId, Object userId, String serial) throws InvalidAppIdException, CertificateException {
		WebAuthnServer server = WebAuthnServer.getInstance();
		
		Document filter = new Document();
		filter.append("uid", userId);
        filter.append("rpId", rpId);
		filter.append("name", serial);
		
		SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
		server.mongoStorage.credentials.find(filter).subscribe(subscriber);
		subscriber.await();
		
		if (!(subscriber.get() != null && subscriber.get().size() != 0)) {
			return new Document();
		}
		// Only the first match is returned; other records with the same uid, rpId and name are
		// ignored.
		return subscriber.get().stream().findFirst().get();
	}
	
	/**
	 * Same lookup keyed on the credential id; no match yields an empty Document rather than null,
	 * so callers should test isEmpty.
	 */
	public static Document getKeyInfo(String rpId, Object userId, String keyId) throws InvalidAppIdException, CertificateException {
        WebAuthnServer server = WebAuthnServer.getInstance();

        Document filter = new Document();

        filter.append("uid", userId);
        filter.append("rpId", rpId);
        filter.append("id", keyId);

		SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.credentials.find(filter).subscribe(subscriber);
        subscriber.await();

        if (!(subscriber.get() != null && subscriber.get().size() != 0)) {
            return new Document();
        }
        return subscriber.get().stream().findFirst().get();
	}

    /**
     * Collects the id of every credential bound to userId under rpId; the list is empty, never
     * null, when nothing matches.
     */
    public static List<String> getUserKeyIds(String rpId, String userId) throws InvalidAppIdException, CertificateException {
        WebAuthnServer server = WebAuthnServer.getInstance();

        getKeyUserInfo(userId);

        Bson filter_uid = eq("uid", userId);
        Bson filter_rpid = eq("rpId",rpId);

        Bson filter = and(filter_uid,filter_rpid);

        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.credentials.find(filter).subscribe(subscriber);
        subscriber.await();

        List<Document> result = new ArrayList<>();
        long count = 0;
        // A null or empty subscriber result leaves result empty, so count is 0 and the loop below
        // is skipped.
        if (!(subscriber.get() != null && subscriber.get().size() != 0)) {
        } else {
            result = subscriber.get();
        }
        count = result.stream().count();

        List<String> keyIds = new ArrayList<>();

        if(count > 0 ) {
            Iterator<Document> iter = result.iterator();
            while (iter.hasNext()) {
                Document key = iter.next();
                // Stripped Inactive records lack both uid and id, but the uid filter already keeps
                // them out of this list.
                keyIds.add(key.getString("id"));
            }
        }
        return keyIds;

    }

	/**
	 * Returns one user's keys in whichever status is passed, oldest createTime first. Inactive
	 * records carry no "uid", so they are never returned here.
	 */
	public static List<Document> getUserKeysByStatus(String rpId, String userId, String status) throws InvalidAppIdException, CertificateException {
		WebAuthnServer server = WebAuthnServer.getInstance();
		Bson filter_rpId = eq("rpId",rpId);
		Bson filter_status = eq("status", status);
		Bson filter_uid = eq("uid", userId);
		Bson filter = and(filter_rpId,filter_status, filter_uid);
		SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        // Ascending createTime puts the oldest key first.
        server.mongoStorage.credentials.find(filter).sort(ascending("createTime")).subscribe(subscriber);
		subscriber.await();
		List<Document> result = new ArrayList<>();
		// A null or empty subscriber result becomes a fresh empty list, so callers can iterate
		// without a null check.
		if (!(subscriber.get() != null && subscriber.get().size() != 0)) {
			return result;
		} else {
			result = subscriber.get();
		}
		return result;
	}

	/**
	 * Lists every credential in rpId with the given status across all users, oldest createTime
	 * first; with no uid filter, passing Inactive returns the stripped records left by
	 * deactivation, which hold only createTime, name, rpId and status.
	 */
	public static List<Document> getKeysByRpIdAndStatus(String rpId, String status) throws InvalidAppIdException, CertificateException {
		WebAuthnServer server = WebAuthnServer.getInstance();
		Bson filter_rpId = eq("rpId",rpId);
		Bson filter_status = eq("status", status);
		Bson filter = and(filter_rpId, filter_status);
		
		SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.credentials.find(filter).sort(ascending("createTime")).subscribe(subscriber);
		subscriber.await();
		
		List<Document> result = new ArrayList<>();
        if (!(subscriber.get() != null && subscriber.get().size() != 0)) {
        } else {
			result = subscriber.get();
			return result;
		}
		return result;
	}

    /**
     * Builds the JSON listing of one user's keys under rpId: total holds the match count and keys
     * an array of objects with credential_id, name, counter, create_time and update_time. Each
     * object also gets email from the user record, plus ATKeyType, status and defaultPin, only
     * when those fields exist. Two matching credentials give total 2 and a two-element keys array.
     */
    public static JSONObject getUserKeys(String rpId, String userId) throws InvalidAppIdException, CertificateException {
        WebAuthnServer server = WebAuthnServer.getInstance();

        Document userInfo = getKeyUserInfo(userId);

        Bson filter_uid = eq("uid", userId);
        Bson filter_rpid = eq("rpId",rpId);

        Bson filter = and(filter_uid,filter_rpid);

        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.credentials.find(filter).subscribe(subscriber);
        subscriber.await();

        List<Document> result = new ArrayList<>();
        long count = 0;
        if (!(subscriber.get() != null && subscriber.get().size() != 0)) {
        } else {
            result = subscriber.get();
        }
        count = result.stream().count();

        JSONArray _array = new JSONArray();

        if(count > 0 ) {
            Iterator<Document> iter = result.iterator();
            while (iter.hasNext()) {
                JSONObject key_info = new JSONObject();
                Document key = iter.next();

                key_info.put("credential_id", key.getString("id"));
                key_info.put("name", key.getString("name"));
                // signCount, createTime and updateTime are read as Number and widened to long, so
                // each matched record must hold all three as numbers, whether stored as int or
                // long.
                key_info.put("counter", key.get("signCount", Number.class).longValue());
                key_info.put("create_time", key.get("createTime", Number.class).longValue());
                key_info.put("update_time", key.get("updateTime", Number.class).longValue());
                if (userInfo.containsKey("name")) {
                    key_info.put("email", userInfo.getString("name"));
                }
                if(key.containsKey("ATKeyType")) {
                    key_info.put("ATKeyType", key.getString("ATKeyType"));
                }
                if(key.containsKey("status")) {
                    key_info.put("status", key.getString("status"));
                }
                if(key.containsKey("pin")) {
                    key_info.put("defaultPin", key.getString("pin"));
                }
                _array.put(key_info);
            }
        }
        JSONObject rtn = new JSONObject();

        // total is always the same number as the length of keys.
        rtn.put("total", (int) count);

        rtn.put("keys", _array);
        return rtn;

    }

    /**
     * Removes at most one credential that matches rpId, id and uid together, so a key id owned by
     * another user is left alone; deleteKeys in the reply is 1 or 0.
     */
    public static JSONObject deleteUserKey(String rpId, String userId, String keyId) throws InvalidAppIdException, CertificateException {

        WebAuthnServer server = WebAuthnServer.getInstance();
        Bson filter_rpId = eq("rpId", rpId);
        Bson filter_userId = eq("uid",userId);
        Bson filter_keyId = eq("id",keyId);
        SubScriberHelpers.OperationSubscriber<DeleteResult> subscriber = new SubScriberHelpers.OperationSubscriber<>();
        server.mongoStorage.credentials.deleteOne(and(filter_rpId, filter_keyId, filter_userId)).subscribe(subscriber);
        subscriber.await();

        // Reads the single DeleteResult the subscriber collects for the operation.
        DeleteResult result = subscriber.get().get(0);

        JSONObject rtn = new JSONObject();
        rtn.put("deleteKeys", result.getDeletedCount());
        return rtn;

    }

    /**
     * Deletes every credential under rpId, whatever its owner or status, including stripped
     * Inactive records since they keep rpId, and returns how many were removed.
     */
    public static long deleteRpUserKeys(String rpId) throws InvalidAppIdException, CertificateException {

        WebAuthnServer server = WebAuthnServer.getInstance();

        SubScriberHelpers.OperationSubscriber<DeleteResult> subscriber = new SubScriberHelpers.OperationSubscriber<>();
        server.mongoStorage.credentials.deleteMany(eq("rpId", rpId)).subscribe(subscriber);
        subscriber.await();
        DeleteResult result = subscriber.get().get(0);
        return result.getDeletedCount();

    }

    /**
     * Deactivates rather than deletes a user's keys under rpId. It throws error_not_find_key when
     * the user has none; otherwise it replaces each record whose status is non-empty with a
     * stripped Inactive copy and returns how many were replaced. Three keys where one has no
     * status field give 2, and that one key keeps its uid and stays as it was.
     */
    public static long deleteUserKeys(String rpId, String userId) throws InvalidAppIdException, CertificateException {

        WebAuthnServer server = WebAuthnServer.getInstance();
        Bson filter_rpId = eq("rpId", rpId);
        Bson filter_name = eq("uid", userId); //userId
        Bson filter = and(filter_rpId, filter_name);

        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.credentials.find(filter).subscribe(subscriber);
        subscriber.await();

        if (!(subscriber.get() != null && !subscriber.get().isEmpty())) {
            throw new RuntimeException("error_not_find_key");
        }
        long count = 0;

        List<Document> findKeys = subscriber.get();
        for (Document k : findKeys) {
            String status = k.getString("status");
            // Records with a null or empty status are skipped and not counted.
            if (!Strings.isNullOrEmpty(status)) {
                // Keys are deactivated by replacing them with a stripped record
                Document found = k;
                // Only createTime, name, rpId and status survive, so the key can no longer be
                // reached by user or key id; createTime must exist as a number or longValue
                // throws.
                k = new Document();
                k.append("createTime", found.get("createTime", Number.class).longValue());
                k.append("name", found.get("name", String.class));
                k.append("rpId", rpId);
                k.append("status", KEY_STATUS_INACTIVE);
                SubScriberHelpers.OperationSubscriber<UpdateResult> subscriber_replace = new SubScriberHelpers.OperationSubscriber<>();
                // Each stripped copy replaces its own record.
                server.mongoStorage.credentials.replaceOne(eq("_id", found.get("_id")), k).subscribe(subscriber_replace);
                // Each replace is awaited before the loop moves on, and count rises once per
                // replace issued, not per modified document the server reports.
                subscriber_replace.await();
                count++;
            }
        }
        return count;
    }

    /**
     * Deletes at most one credential matching rpId and key id, whatever its owner. The
     * error_not_find_key check looks at whether the subscriber collected a result, not at the
     * deleted count, so a key id that matches nothing returns 0.
     */
    public static long deleteRpUserKey(String rpId, String keyId) throws InvalidAppIdException, CertificateException {

        WebAuthnServer server = WebAuthnServer.getInstance();
        Bson filter_rpId = eq("rpId", rpId);
        Bson filter_id = eq("id", keyId);
        Bson filter = and(filter_rpId, filter_id);

        SubScriberHelpers.OperationSubscriber<DeleteResult> subscriber = new SubScriberHelpers.OperationSubscriber<>();
        server.mongoStorage.credentials.deleteOne(filter).subscribe(subscriber);
        subscriber.await();

        if (!(subscriber.get() != null && !subscriber.get().isEmpty())) {
            throw new RuntimeException("error_not_find_key");
        }
        DeleteResult result = subscriber.get().get(0);
        return result.getDeletedCount();

    }

    /**
     * Deletes every credential, in any rpId, whose name equals the upper-cased serial; sn "ab12"
     * matches name "AB12", and a null sn throws from toUpperCase.
     */
    public static long deleteKeyswithSn(String sn) throws InvalidAppIdException, CertificateException {

        WebAuthnServer server = WebAuthnServer.getInstance();
        Bson filter_name = eq("name", sn.toUpperCase());
        SubScriberHelpers.OperationSubscriber<DeleteResult> subscriber = new SubScriberHelpers.OperationSubscriber<>();
        server.mongoStorage.credentials.deleteMany(filter_name).subscribe(subscriber);
        subscriber.await();

        // An empty subscriber result is reported as 0 deleted instead of an error, unlike the
        // rpId-scoped variants.
        if (!(subscriber.get() != null && !subscriber.get().isEmpty())) {
            return 0;
        }
        DeleteResult result = subscriber.get().get(0);
        return result.getDeletedCount();

    }

    /**
     * Deletes at most one credential in rpId carrying the upper-cased serial; when several share
     * it, only the first one the server matches is removed.
     */
    public static long deleteRpUserKeywithSn(String rpId, String sn) throws InvalidAppIdException, CertificateException {

        WebAuthnServer server = WebAuthnServer.getInstance();
        Bson filter_rpId = eq("rpId", rpId);
        Bson filter_name = eq("name", sn.toUpperCase());
        Bson filter = and(filter_rpId, filter_name);

        SubScriberHelpers.OperationSubscriber<DeleteResult> subscriber = new SubScriberHelpers.OperationSubscriber<>();
        server.mongoStorage.credentials.deleteOne(filter).subscribe(subscriber);
        subscriber.await();

        if (!(subscriber.get() != null && !subscriber.get().isEmpty())) {
            throw new RuntimeException("error_not_find_key");

        }
        DeleteResult result = subscriber.get().get(0);
        return result.getDeletedCount();

    }

    /**
     * Returns every credential across all rpIds whose name equals the upper-cased serial, oldest
     * first, or an empty list; stripped Inactive records are included because they keep their
     * name.
     */
    public static List<Document> getKeyBySn(String sn) throws InvalidAppIdException, CertificateException {

        WebAuthnServer server = WebAuthnServer.getInstance();
        Bson filter_name = eq("name", sn.toUpperCase());
        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.credentials.find(filter_name).sort(ascending("createTime")).subscribe(subscriber);
        subscriber.await();

        if(!(subscriber.get() != null && subscriber.get().size() != 0)) {
            return new ArrayList<>();
        }
        return subscriber.get();

    }

    /**
     * Same as getKeyBySn but limited to one rpId.
     */
    public static List<Document> getRpKeyListBySn(String rpId, String sn) throws InvalidAppIdException, CertificateException {

        WebAuthnServer server = WebAuthnServer.getInstance();
        Bson filter_rpId = eq("rpId", rpId);
        Bson filter_id = eq("name", sn.toUpperCase());
        Bson filter = and(filter_rpId, filter_id);
        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.credentials.find(filter).sort(ascending("createTime")).subscribe(subscriber);
        subscriber.await();

        if (!(subscriber.get() != null && subscriber.get().size() != 0)) {
            return new ArrayList<>();
        }
        return subscriber.get();

    }

    /**
     * Expects a serial to be unique within rpId: no match gives an empty Document, two or more
     * throw error_key_sn_duplicate, and one match is returned.
     */
    public static Document getRpUserKeyBySn(String rpId, String sn) throws InvalidAppIdException, CertificateException {

        WebAuthnServer server = WebAuthnServer.getInstance();
        Bson filter_rpId = eq("rpId", rpId);
        Bson filter_id = eq("name", sn.toUpperCase());
        Bson filter = and(filter_rpId, filter_id);
        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.credentials.find(filter).sort(ascending("createTime")).subscribe(subscriber);
        subscriber.await();
        if (!(subscriber.get() != null && subscriber.get().size() != 0)) {
            return new Document();
        }
        // A stripped Inactive record and a live key with the same serial count as two and trip
        // this check.
        if(subscriber.get() != null && subscriber.get().size() > 1) {
            throw new RuntimeException("error_key_sn_duplicate");
        }
        return subscriber.get().get(0);

    }

    /**
     * Counts credentials in rpId carrying the upper-cased serial by fetching them all and taking
     * the list size; the sort has no effect on the count.
     */
    public static int getRpUserKeysCountBySn(String rpId, String sn) throws InvalidAppIdException, CertificateException {

        WebAuthnServer server = WebAuthnServer.getInstance();
        Bson filter_rpId = eq("rpId", rpId);
        Bson filter_id = eq("name", sn.toUpperCase());
        Bson filter = and(filter_rpId, filter_id);
        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.credentials.find(filter).sort(ascending("createTime")).subscribe(subscriber);
        subscriber.await();

        if (!(subscriber.get() != null && subscriber.get().size() != 0)) {
            return 0;
        }
        return subscriber.get().size();

    }

    /**
     * Fetches a key by rpId and id; unlike the Sn lookups, a miss throws error_no_key, and with
     * several matches the first collected is returned.
     */
    public static Document getRpUserKeyByKeyId(String rpId, String keyId) throws InvalidAppIdException, CertificateException {

        WebAuthnServer server = WebAuthnServer.getInstance();
        Bson filter_rpId = eq("rpId", rpId);
        Bson filter_id = eq("id", keyId);
        Bson filter = and(filter_rpId, filter_id);
        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.credentials.find(filter).subscribe(subscriber);
        subscriber.await();

        if (!(subscriber.get() != null && subscriber.get().size() != 0)) {
            throw new RuntimeException("error_no_key");
        }
        return subscriber.get().get(0);

    }


    /**
     * Returns each distinct name value across the whole credentials collection, once each, so
     * serials of stripped Inactive records are listed too.
     */
    public static List<String> getAllKeySn() throws InvalidAppIdException, CertificateException {

        WebAuthnServer server = WebAuthnServer.getInstance();
        SubScriberHelpers.PrintStringSubscriber subscriber = new SubScriberHelpers.PrintStringSubscriber();
        server.mongoStorage.credentials.distinct("name", String.class).subscribe(subscriber);
        subscriber.await();
        return subscriber.get();

    }

    /**
     * Sets the status of the single key with this rpId and id and returns a JSON summary of it. A
     * null or empty status writes nothing. Inactive, in any case, swaps the record for a stripped
     * copy. Any other value is written into status along with a fresh updateTime in epoch
     * milliseconds.
     */
    public static JSONObject updateRpUserKeyStatus(String rpId, String keyId, String status) throws InvalidAppIdException, CertificateException {

        WebAuthnServer server = WebAuthnServer.getInstance();

        Bson filter_rpId = eq("rpId", rpId);
        Bson filter_name = eq("id", keyId);// keyId
        Bson filter = and(filter_rpId, filter_name);

        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.credentials.find(filter).subscribe(subscriber);
        subscriber.await();

        if (!(subscriber.get() != null && !subscriber.get().isEmpty())) {
            throw new RuntimeException("error_not_find_key");
        }
        Document findKeys = subscriber.get().stream().findFirst().get();

        long count = subscriber.get().stream().count();
        
        if(count == 0) {
            throw new RuntimeException("error_not_find_key");
        }
        
        // More than one record with the same rpId and id aborts before anything is written.
        if(count != 1) {
            throw new RuntimeException("error_key_id_duplicate");
        }
        
        Document k = findKeys;

        if (!Strings.isNullOrEmpty(status)) {
            if (status.equalsIgnoreCase(KEY_STATUS_INACTIVE)) {
                // Inactive keys are replaced by a stripped record
                k = new Document();
                // Only createTime, name, rpId and status are kept, so the summary built below from
                // k reports email, keyId, type and defaultPin as empty strings and update_time as
                // 0.
                k.append("createTime", findKeys.get("createTime", Number.class).longValue());
                k.append("name", findKeys.get("name", String.class));
                k.append("rpId", rpId);
                k.append("status", KEY_STATUS_INACTIVE);
                SubScriberHelpers.OperationSubscriber<UpdateResult> subscriber_replace = new SubScriberHelpers.OperationSubscriber<>();
                server.mongoStorage.credentials.replaceOne(filter, k).subscribe(subscriber_replace);
                subscriber_replace.await();
            } else {
                // Document is a Map and follows Map.replace, so status and updateTime change only
                // if the stored record already has those fields; a record lacking updateTime keeps
                // lacking it.
                k.replace("status", status);
                k.replace("updateTime", Instant.now().toEpochMilli());
    
                SubScriberHelpers.OperationSubscriber<UpdateResult> subscriber_update = new SubScriberHelpers.OperationSubscriber<>();
                server.mongoStorage.credentials.replaceOne(filter, k).subscribe(subscriber_update);
                subscriber_update.await();
            }
        }

		
        JSONObject key_info = new JSONObject();

        // uid is gone after deactivation, which makes email an empty string; for a live key, email
        // is set only when the user record has a name.
        String uid = k.containsKey("uid") ? k.getString("uid") : "";

        if(!Strings.isNullOrEmpty(uid)) {
            Document userInfo = getKeyUserInfo(uid);
            if (userInfo.containsKey("name")) {
                key_info.put("email", userInfo.getString("name"));
            }
        } else {
            key_info.put("email", "");
        }

        key_info.put("name", k.get("name", String.class));
        key_info.put("create_time", k.get("createTime", Number.class).longValue());

        if(k.containsKey("updateTime")) {
            key_info.put("update_time", k.get("updateTime", Number.class).longValue());
        } else {
            key_info.put("update_time", 0);
        }

        if(k.containsKey("ATKeyType")) {
            key_info.put("type", k.getString("ATKeyType"));
        } else {
            key_info.put("type", "");
        }
        // The response echoes the status argument, not the stored value: passing inactive returns
        // inactive while Inactive is stored, and an empty status is echoed even though nothing was
        // written.
        key_info.put("status", status);
        if(k.containsKey("pin")) {
            key_info.put("defaultPin", k.getString("pin"));
        } else {
            key_info.put("defaultPin", "");
        }

        if(k.containsKey("id")) {
            key_info.put("keyId", k.getString("id"));
        } else {
            key_info.put("keyId", "");
        }

        return key_info;
    }

    /**
     * Renames one user's key, which must match id, rpId and uid together or error_not_find_key is
     * thrown; duplicates throw error_key_id_duplicate. A null or empty newName leaves the record
     * unwritten and returns its current values.
     */
    public static JSONObject updateFriendlyName(String rpId, String userId, String keyId, String newName) throws InvalidAppIdException, CertificateException {

        WebAuthnServer server = WebAuthnServer.getInstance();

        Document userInfo = getKeyUserInfo(userId);

        Bson filter_id = eq("id", keyId);
        Bson filter_rpId = eq("rpId", rpId);
        Bson filter_uid = eq("uid", userId);
        Bson filter = and(filter_id, filter_rpId, filter_uid);

        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.credentials.find(filter).subscribe(subscriber);
        subscriber.await();

        if (!(subscriber.get() != null && subscriber.get().size() != 0)) {
            throw new RuntimeException("error_not_find_key");
        }
        Document findKeys = subscriber.get().stream().findFirst().get();
        long count = subscriber.get().stream().count();

        if(count == 0) {
            throw new RuntimeException("error_not_find_key");
        }
        if(count != 1) {
            throw new RuntimeException("error_key_id_duplicate");
        }
        Document k = findKeys;
        // instanceof String is false here only for null, so together with isNullOrEmpty the test
        // is a plain non-empty check.
        if (newName instanceof String && !Strings.isNullOrEmpty(newName)) {
            // As with Map.replace, name and updateTime change only when the record already holds
            // those fields.
            k.replace("name", newName);
            k.replace("updateTime", Instant.now().toEpochMilli());
            SubScriberHelpers.OperationSubscriber<UpdateResult> subscriber11 = new SubScriberHelpers.OperationSubscriber<>();
            server.mongoStorage.credentials.replaceOne(filter, k).subscribe(subscriber11);
            subscriber11.await();

        }

        JSONObject key_info = new JSONObject();
        if (userInfo.containsKey("name")) {
            key_info.put("email", userInfo.getString("name"));
        }
        key_info.put("credential_id", k.getString("id"));
        
        // counter, create_time and update_time require signCount, createTime and updateTime to be
        // numeric fields of the record.
        key_info.put("counter", k.get("signCount", Number.class).longValue());
        key_info.put("name", k.getString("name"));
        
        key_info.put("create_time", k.get("createTime", Number.class).longValue());
        key_info.put("update_time", k.get("updateTime", Number.class).longValue());
        
        if(k.containsKey("ATKeyType")) {
            key_info.put("ATKeyType", k.getString("ATKeyType"));
        }
        if(k.containsKey("status")) {
            key_info.put("status", k.getString("status"));
        }
        if(k.containsKey("pin")) {
            key_info.put("defaultPin", k.getString("pin"));
        }
    
        JSONObject rtn = new JSONObject();
        // Unlike getUserKeys, the single key object is wrapped under key_info rather than returned
        // at the top level.
        rtn.put("key_info", key_info);
		return rtn;
    }


	/**
	 * Reports whether any credential, in any rpId and any status, has a name equal to sn; the
	 * serial is matched exactly as given, without the upper-casing the other Sn methods apply.
	 */
	public static boolean checkSNonKeyList(String sn) throws InvalidAppIdException, CertificateException {
		WebAuthnServer server = WebAuthnServer.getInstance();
		
		Bson filter_name = eq("name", sn);
		
		SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.credentials.find(filter_name).subscribe(subscriber);
		subscriber.await();
		
		if(!(subscriber.get() != null && subscriber.get().size() != 0)) {
			return false;
		}
		return true;
	}

}
