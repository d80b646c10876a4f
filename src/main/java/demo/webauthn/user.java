/*
 * Manages relying-party user records in a MongoDB users collection through the reactive driver,
 * making each asynchronous call blocking by subscribing a helper subscriber, awaiting it, then
 * reading its collected list. Users are keyed by an HMAC-derived id plus rpId, and deletion is
 * soft: state is set to the delete value instead of removing the document, so most lookups exclude
 * that state. Each state change (create, activate or suspend, delete, bulk remove) appends a
 * record to ustatehistory. Changes to end users also adjust the users_now counter on the
 * relyingparty document for SERVER_URL, mirror it into the Config description and refresh the
 * statistics views. Lookups that must return one user throw error_not_find_user or
 * error_user_duplicate when zero or several match.
 */
package demo.webauthn;

import com.authentrend.webauthn.extension.appid.InvalidAppIdException;
import com.google.common.base.Strings;
import com.google.common.primitives.Bytes;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;
import com.mongodb.client.result.InsertOneResult;
import com.mongodb.client.result.UpdateResult;
import com.mongodb.lang.Nullable;
import com.mongodb.reactivestreams.client.MongoCollection;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static methods; the private constructor keeps it from being instantiated.
 */
public final class user {
    private user() {
    }

    private static final Logger logger = LoggerFactory.getLogger(user.class);

    /**
     * Derives a user id as HMAC-SHA256 over "userName_rp" followed by a fresh random seed, keyed
     * by the Base64 key in the HMAC_KEY environment variable. The 32-byte MAC Base64-encodes to 44
     * characters before escaping. The seed is returned with the id so both can be stored together.
     * Any failure is logged and ends in error_compute_uid_fail, so no user is stored without an id.
     */
    public static JSONObject computeUID(String userName, String rp) {
        String uid = "";
        String seed = "";
        try {
            // Seed length is 12 to 21 bytes: Math.random()*10 lies in [0,10), so the floor of that
            // value plus 12 ranges from 12 to 21.
            int randomSize = (int) Math.floor(Math.random() * 10 + 12);
            SecureRandom random = new SecureRandom();
            byte[] randomSeed = new byte[randomSize];
            random.nextBytes(randomSeed);
            // getBytes uses the platform default charset, so the bytes fed to the MAC for
            // non-ASCII names depend on that charset.
            byte[] src = (userName + "_" + rp).getBytes();
            byte[] context = Bytes.concat(src, randomSeed);
            // HMAC_KEY is unescaped before Base64 decoding; a decoding failure falls into the
            // generic catch below and ends in error_compute_uid_fail.
            byte[] key = Base64.getDecoder().decode(tools.unescape(System.getenv("HMAC_KEY")));
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secretKeySpec);
            byte[] macOutput = mac.doFinal(context);
            // Both Base64 strings pass through tools.escape, and this escaped form is what gets
            // stored as the user id and seed.
            uid = tools.escape(Base64.getEncoder().encodeToString(macOutput));
            seed = tools.escape(Base64.getEncoder().encodeToString(randomSeed));
        } catch (NoSuchAlgorithmException e) {
            logger.error("NoSuchAlgorithmException");
        } catch (InvalidKeyException e) {
            logger.error("InvalidKeyException");
        } catch (Exception e) {
            logger.error("{}", e.getMessage());
        }
        if (uid.isEmpty()) {
            throw new RuntimeException("error_compute_uid_fail");
        }
        JSONObject uIdInfo = new JSONObject();
        uIdInfo.put("uId", uid);
        uIdInfo.put("seed", seed);
        return uIdInfo;
    }

    /**
     * Returns one page of non-deleted users of rpId as {total, users}, where total counts every
     * match before paging and users holds each page document serialized with toJson. Optional
     * email narrows by name, beginTime and endTime narrow by createTime only when both are given,
     * and sortKey with sortAsc picks the order.
     */
    public static Document findRpUsers(String rpId, int pageIndex, int maxPageSize, String email, Long beginTime, Long endTime, String sortKey, Boolean sortAsc) throws InvalidAppIdException, CertificateException {
        WebAuthnServer server = WebAuthnServer.getInstance();
        Bson filter_rpId = Filters.eq("rpId", rpId);
        Bson filter_state = Filters.ne("state", AuthFiRestResource.user_state.USER_STATE_DELETE.getId());
        Bson findFilter = Filters.and(filter_rpId, filter_state);

        if (!Strings.isNullOrEmpty(email)) {
            // Quoting makes the email a literal, and with the i flag it matches case-insensitively
            // anywhere in name, so "ann" also finds "Joanna".
            String pattern = Pattern.quote(email);
            Bson filter_name = Filters.regex("name", pattern, "i");
            findFilter = Filters.and(findFilter, filter_name);
        }

        if (beginTime != null && endTime != null) {
            Bson filter_start = Filters.gte("createTime", beginTime);
            Bson filter_end = Filters.lte("createTime", endTime);
            findFilter = Filters.and(findFilter, filter_start, filter_end);
        }
        
        // The count runs first with the same filter, because both the page bound and the last
        // page's size depend on it.
        SubScriberHelpers.OperationSubscriber<Long> subscriber = new SubScriberHelpers.OperationSubscriber<>();
        server.mongoStorage.users.countDocuments(findFilter)
            .subscribe(subscriber);
        subscriber.await();
        final long userCount = subscriber.get().get(0);
        // Example: 25 matches with maxPageSize 10 give totalPage 3, so the valid pageIndex values
        // are 0 to 2.
        final double totalPage = Math.ceil( userCount * 1.0 / maxPageSize);
            
        // With zero matches totalPage is 0, so no index is rejected and the find below simply
        // returns nothing.
        if (totalPage != 0 && ( pageIndex > (totalPage - 1) )) {
            throw new RuntimeException("error_user_out_of_index");
        }

        int limitSize = maxPageSize;
        // On the last page the limit shrinks to the remainder: 25 matches, page size 10 and
        // pageIndex 2 skip 20 and limit 5. When the count is an exact multiple the remainder is 0,
        // which MongoDB treats as no limit, so the remaining full page is still returned.
        if (pageIndex == (totalPage - 1)) {
            limitSize = (int)userCount % maxPageSize;
        }
        // Ascending $natural keeps storage order when no usable sort is given; a sortKey without
        // sortAsc is ignored.
        Bson orderBySort = new Document("$natural", 1);
        if (!Strings.isNullOrEmpty(sortKey) && sortAsc != null) {
            if (sortAsc) {
                orderBySort = Sorts.orderBy(Sorts.ascending(sortKey));
            }
            else {
                orderBySort = Sorts.orderBy(Sorts.descending(sortKey));
            }
        }
        SubScriberHelpers.PrintDocumentSubscriber subscriberUsers = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.users.find(findFilter)
            .sort(orderBySort)
            .skip(pageIndex * maxPageSize)
            .limit(limitSize)
            .subscribe(subscriberUsers);
        subscriberUsers.await();
        List<Document> users = new ArrayList<Document>();
        if (subscriberUsers.get() != null && subscriberUsers.get().size() != 0) {
            users = subscriberUsers.get();
        }

        Iterator<Document> cursor = users.iterator();
        List<String> list = new ArrayList<>();
        while (cursor.hasNext()) {
            Document tmp = cursor.next();
            list.add(tmp.toJson());
        }
        Document rtn = new Document();
        rtn.append("total", userCount);
        rtn.append("users", list);
        return rtn;
    }

    /**
     * Increments users_now by one on the relyingparty document whose origin equals SERVER_URL,
     * creating that document through the upsert if absent, then re-reads it to copy the new value
     * into the Config description. The description is rewritten only when it already has a
     * users_now entry.
     */
    public static void saveUserCount() throws CertificateException, InvalidAppIdException {
        WebAuthnServer server = WebAuthnServer.getInstance();
        Bson filter_origin = Filters.eq("origin", System.getenv("SERVER_URL"));
        Document payload = new Document("users_now", 1);
        Document update = new Document("$inc", payload);
        UpdateOptions options = new UpdateOptions().upsert(true);
        SubScriberHelpers.OperationSubscriber<UpdateResult> subscriber_update = new SubScriberHelpers.OperationSubscriber<>();
        server.mongoStorage.relyingparty.updateOne(filter_origin, update, options)
            .subscribe(subscriber_update);
        subscriber_update.await();
        SubScriberHelpers.PrintDocumentSubscriber subscriber_rp = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.relyingparty.find(filter_origin)
            .subscribe(subscriber_rp);
        subscriber_rp.await();
        // After the upsert a matching document is expected; if the find returns none, get() throws
        // NoSuchElementException.
        Document rp = subscriber_rp.get().stream().findFirst().get();
        if (rp.containsKey("users_now")) {
            long users_now = rp.get("users_now", Long.class);
            JSONObject obj = Config.getDesc();
            if (obj.has("users_now")) {
                obj.remove("users_now");
                obj.put("users_now", users_now);
                Config.setDesc(obj);
            }
        }
    }

    /**
     * Lowers users_now on the SERVER_URL relyingparty document by count, mirrors the result into
     * the Config description and refreshes the statistics for rpId. Returns without any change
     * when no such document exists.
     */
    private static void decUserCount(String rpId, long count) throws CertificateException, InvalidAppIdException {
        WebAuthnServer server = WebAuthnServer.getInstance();
        logger.error("decUserCount: {}", count);
        Bson filter_origin = Filters.eq("origin", System.getenv("SERVER_URL"));

        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.relyingparty.find(filter_origin)
            .subscribe(subscriber);
        subscriber.await();
        if (subscriber.get() == null || subscriber.get().size() == 0) {
            return;
        }
        Document rp = subscriber.get().get(0);
        rp.get("_id").toString();
        long users_now = 0;
        if (rp.containsKey("users_now")) {
            users_now = rp.get("users_now", Long.class);
        }
        // never decrement below zero
        if (users_now <= count) {
            count = users_now;
        }
        // Example: users_now 3 and count 5 clamp count to 3, so the $inc below applies -3 and the
        // mirrored value becomes 0.
        users_now = users_now - count;

        Document payload = new Document();
        // A negative $inc subtracts; the value written to Config is computed locally from the
        // earlier read, not read back after the update.
        payload.append("users_now", (-1 * count));
        Document update = new Document("$inc", payload);
        SubScriberHelpers.OperationSubscriber<UpdateResult> subscriberUpdate = new SubScriberHelpers.OperationSubscriber<>();
        UpdateOptions options = new UpdateOptions().upsert(true);
        server.mongoStorage.relyingparty.updateOne(filter_origin, update, options)
            .subscribe(subscriberUpdate);
        subscriberUpdate.await();
        JSONObject obj = Config.getDesc();
        if (obj.has("users_now")) {
            obj.remove("users_now");
            obj.put("users_now", users_now);
            Config.setDesc(obj);
        }
        statistics.dashboard_system_get(rpId);
        statistics.each_rp_statistics(rpId);
        statistics.customer_management(rpId);
    }

    /**
     * Maps a credential keyId within rpId to the uid of the first matching credentials document,
     * or "" when none matches.
     */
    public static String getUserIdFromKeyId(String rpId, String keyId) throws CertificateException, InvalidAppIdException {
        WebAuthnServer server = WebAuthnServer.getInstance();
        Bson filter_rpId = Filters.eq("rpId", rpId);
        Bson filter_keyId = Filters.eq("keyId", keyId);
        Bson filter = Filters.and(filter_rpId, filter_keyId);

        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.credentials.find(filter)
            .subscribe(subscriber);
        subscriber.await();
        if (subscriber.get() == null || subscriber.get().size() == 0) {
            return "";
        }
        final Document key = subscriber.get().get(0);
        if (key == null) {
            return "";
        }
        return key.getString("uid");
    }

    /**
     * Creates an active user for the relying party described by rp: its _id becomes rpId and its
     * origin feeds the uid. The seed is stored with the user and the creation is logged in
     * ustatehistory. For end users on an on_premise deployment it also raises users_now and
     * refreshes statistics. Returns the document that was inserted.
     */
    public static Document createNewRpUser(JSONObject rp, String userName, AuthFiRestResource.user_authority userAuthority) throws InvalidAppIdException, CertificateException {
        WebAuthnServer server = WebAuthnServer.getInstance();
        JSONObject uIdInfo;
        Document tryFind;
        // regenerate the uid until it does not collide with an existing user
        do {
            uIdInfo = computeUID(userName, rp.getString("origin"));
            String id = uIdInfo.getString("uId");
            Bson filter_id = Filters.eq("id", tools.escape(id));
            Bson filter_rpId = Filters.eq("rpId", rp.get("_id").toString());
            Bson filter = Filters.and(filter_id, filter_rpId);
            SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
            server.mongoStorage.users.find(filter)
                .subscribe(subscriber);
            subscriber.await();
            // No user with this id in the rp means the uid is free; otherwise the found document
            // keeps the loop going, and the next pass draws a new random seed.
            if (subscriber.get() == null || subscriber.get().isEmpty()) {
                break;
            }
            tryFind = subscriber.get().stream().findFirst().get();
        } while (tryFind != null && !tryFind.isEmpty());

        long now = Instant.now().toEpochMilli();
        Document newUserData = new Document();
        newUserData.append("id", uIdInfo.getString("uId"));
        newUserData.append("name", userName);
        newUserData.append("authority", userAuthority.getId());
        newUserData.append("rpId", rp.get("_id").toString());
        newUserData.append("createTime", now);
        newUserData.append("updateTime", now);
        newUserData.append("state", AuthFiRestResource.user_state.USER_STATE_ACTIVE.getId());
        newUserData.append("seed", uIdInfo.getString("seed"));
        SubScriberHelpers.OperationSubscriber<InsertOneResult> subscriberInsert = new SubScriberHelpers.OperationSubscriber<>();
        server.mongoStorage.users.insertOne(newUserData)
            .subscribe(subscriberInsert);
        subscriberInsert.await();
        InsertOneResult newAPILog = subscriberInsert.get().get(0);

        // users_now and the statistics change only when the insert reports an id, NODE_ENV is
        // on_premise and the new user is an end user.
        if (newAPILog.getInsertedId() != null && System.getenv("NODE_ENV").toLowerCase().equals("on_premise") &&
                Objects.equals(userAuthority, AuthFiRestResource.user_authority.USER_AUTHORITY_END_USER)) {
            saveUserCount();
            statistics.dashboard_system_get(rp.get("_id").toString());
            statistics.each_rp_statistics(rp.get("_id").toString());
            statistics.customer_management(rp.get("_id").toString());
        }
        // The history entry reuses the createTime timestamp, so the two values match.
        Document newHistory = new Document();
        newHistory.append("uId", newUserData.getString("id"));
        newHistory.append("rpId", rp.get("_id").toString());
        newHistory.append("time", now);
        newHistory.append("newState", AuthFiRestResource.user_state.USER_STATE_ACTIVE.getId());
        SubScriberHelpers.OperationSubscriber<InsertOneResult> subscriberHistory = new SubScriberHelpers.OperationSubscriber<>();
        server.mongoStorage.ustatehistory.insertOne(newHistory)
            .subscribe(subscriberHistory);
        subscriberHistory.await();
        return newUserData;
    }

    /**
     * Resolves a user by name for a security key serial sn. First every key of rpId with this sn
     * that has both id and uid is set Inactive when its end user still exists. Then the user named
     * userName with authority userAuthority, defaulting to end user when null, is looked up and
     * must match exactly one non-deleted record.
     */
    public static Document getRpUserInfoFromDesktopTool(String rpId, String userName, String sn, @Nullable String userAuthority) throws InvalidAppIdException, CertificateException {
        WebAuthnServer server = WebAuthnServer.getInstance();
        List<String> AllSN = securityKey.getAllKeySn();
        // Only the upper-cased form of sn is checked against the known serials; a serial not in
        // that list fails with error_wrong_serial_format.
        if (!AllSN.contains(sn.toUpperCase())) {
            throw new RuntimeException("error_wrong_serial_format");
        }
        List<Document> keysList = securityKey.getRpKeyListBySn(rpId, sn);
        for (Document key : keysList) {
            if (!(key.containsKey("id") && !Strings.isNullOrEmpty(key.getString("id"))) ||
                    !(key.containsKey("uid") && !Strings.isNullOrEmpty(key.getString("uid")))) {
                continue;
            }
            String uid = key.getString("uid");
            String keyId = key.getString("id");
            // getRpUserInfoById throws when the user is missing, deleted or duplicated; such keys
            // are skipped and keep their status.
            try {
                Document foundUser = getRpUserInfoById(rpId, uid, AuthFiRestResource.user_authority.USER_AUTHORITY_END_USER.name());
                if (!foundUser.isEmpty())
                    securityKey.updateRpUserKeyStatus(rpId, keyId, "Inactive");
            } catch (Exception e) {
                //do nothing
                continue;
            }
        }

        Bson filter_name = Filters.eq("name", userName);
        Bson filter_rpid = Filters.eq("rpId", rpId);
        Bson filter_state = Filters.ne("state", AuthFiRestResource.user_state.USER_STATE_DELETE.getId());
        Bson filter = Filters.and(filter_name, filter_rpid, filter_state);
        // A null userAuthority defaults to the end-user authority; any given name must match an
        // enum constant, or valueOf throws IllegalArgumentException.
        String authority = Optional.ofNullable(userAuthority).orElse(AuthFiRestResource.user_authority.USER_AUTHORITY_END_USER.name());
        if (!Strings.isNullOrEmpty(authority)) {
            final int auth = AuthFiRestResource.user_authority.valueOf(authority).getId();
            Bson filter_authority = Filters.eq("authority", auth);
            filter = Filters.and(filter, filter_authority);
        }
        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.users.find(filter)
            .subscribe(subscriber);
        subscriber.await();
        if (subscriber.get() == null || subscriber.get().isEmpty()) {
            throw new RuntimeException("error_not_find_user");
        }
        Document foundUser = subscriber.get().stream().findFirst().get();
        long count = subscriber.get().stream().count();
        if (count == 0) {
            throw new RuntimeException("error_not_find_user");
        }
        else if (count != 1) {
            throw new RuntimeException("error_user_duplicate");
        }
        return foundUser;
    }

    /**
     * Finds the single non-deleted user of rpId with this exact name, optionally narrowed by an
     * authority enum name; null or empty means any authority.
     */
    public static Document getRpUserInfoByName(String rpId, String userName, @Nullable String userAuthority) throws InvalidAppIdException, CertificateException {
        WebAuthnServer server = WebAuthnServer.getInstance();
        Bson filter_name = Filters.eq("name", userName);
        Bson filter_rpid = Filters.eq("rpId", rpId);
        Bson filter_state = Filters.ne("state", AuthFiRestResource.user_state.USER_STATE_DELETE.getId());
        Bson filter = Filters.and(filter_name, filter_rpid, filter_state);
        String authority = Optional.ofNullable(userAuthority).orElse("");
        if (!Strings.isNullOrEmpty(authority)) {
            final int auth = AuthFiRestResource.user_authority.valueOf(authority).getId();
            Bson filter_authority = Filters.eq("authority", auth);
            filter = Filters.and(filter, filter_authority);
        }
        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.users.find(filter)
            .subscribe(subscriber);
        subscriber.await();
        if (subscriber.get() == null || subscriber.get().isEmpty()) {
            throw new RuntimeException("error_not_find_user");
        }
        Document foundUser = subscriber.get().stream().findFirst().get();
        long count = subscriber.get().stream().count();
        if (count == 0) {
            throw new RuntimeException("error_not_find_user");
        }
        if (count != 1) {
            throw new RuntimeException("error_user_duplicate");
        }
        return foundUser;
    }

    /**
     * Returns all users of rpId whose id is in userId, newest createTime first, or an empty list.
     * Unlike the other lookups, userAuthority here is a decimal number string: a value outside 0
     * to USER_AUTHORITY_MAX minus 1 adds no filter, and a non-numeric one throws
     * NumberFormatException. Deleted users are included unless excludeDelete is true.
     */
    public static List<Document> getRpUserInfoByIds(String rpId, List<String> userId, @Nullable String userAuthority,
                                                    @Nullable boolean excludeDelete) throws InvalidAppIdException, CertificateException {
        WebAuthnServer server = WebAuthnServer.getInstance();
        Bson filter_userid = Filters.in("id", userId);
        Bson filter_rpid = Filters.eq("rpId", rpId);
        Bson filter = Filters.and(filter_userid, filter_rpid);
        String authority = Optional.ofNullable(userAuthority).orElse("");
        if (!authority.isEmpty()) {
            final int auth = Integer.valueOf(authority, 10);
            if (auth > -1 && auth < AuthFiRestResource.user_authority.USER_AUTHORITY_MAX.getId()) {
                Bson filter_authority = Filters.eq("authority", auth);
                filter = Filters.and(filter, filter_authority);
            }
        }
        // excludeDelete is a primitive, so the boxed value is never null and orElse never applies.
        boolean exclude = Optional.ofNullable(excludeDelete).orElse(false);
        if (exclude) {
            Bson filter_state = Filters.ne("state", AuthFiRestResource.user_state.USER_STATE_DELETE.getId());
            filter = Filters.and(filter, filter_state);
        }
        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.users.find(filter)
            .sort(Sorts.descending("createTime"))
            .subscribe(subscriber);
        subscriber.await();
        List<Document> users = new ArrayList<Document>();
        if (subscriber.get() != null && !subscriber.get().isEmpty()) {
            users = subscriber.get();
        }
        return users;
    }

    /**
     * Finds the single non-deleted user of rpId with this id; the optional userAuthority is an
     * enum constant name. Throws error_not_find_user or error_user_duplicate rather than returning
     * null.
     */
    public static Document getRpUserInfoById(String rpId, String userId, @Nullable String userAuthority) throws InvalidAppIdException, CertificateException {
        WebAuthnServer server = WebAuthnServer.getInstance();
        Bson filter_uid = Filters.eq("id", userId);
        Bson filter_rpid = Filters.eq("rpId", rpId);
        Bson filter_state = Filters.ne("state", AuthFiRestResource.user_state.USER_STATE_DELETE.getId());
        Bson filter = Filters.and(filter_uid, filter_rpid, filter_state);
        String authority = Optional.ofNullable(userAuthority).orElse("");
        if (!Strings.isNullOrEmpty(authority)) {
            final int auth = AuthFiRestResource.user_authority.valueOf(authority).getId();
            Bson filter_authority = Filters.eq("authority", auth);
            filter = Filters.and(filter, filter_authority);
        }
        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.users.find(filter)
            .subscribe(subscriber);
        subscriber.await();
        if (subscriber.get() == null || subscriber.get().isEmpty()) {
            throw new RuntimeException("error_not_find_user");
        }
        Document foundUser = subscriber.get().stream().findFirst().get();
        if (foundUser == null || foundUser.isEmpty()) {
            throw new RuntimeException("error_not_find_user");
        }
        if (subscriber.get().stream().count() != 1) {
            throw new RuntimeException("error_user_duplicate");
        }
        return foundUser;
    }

    /**
     * Resolves the user behind a login token: the tokens document whose value equals loginToken
     * supplies a uid, which must belong to a non-deleted root, manager or customer user of
     * authfiId. Returns null on any miss instead of throwing.
     */
    public static Document getLoginedUserInfo(String authfiId, String loginToken) throws InvalidAppIdException, CertificateException {
        WebAuthnServer server = WebAuthnServer.getInstance();
        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.tokens.find(Filters.eq("value", loginToken))
            .subscribe(subscriber);
        subscriber.await();
        if (subscriber.get() == null || subscriber.get().isEmpty()) {
            return null;
        }
        Document accessToken = subscriber.get().stream().findFirst().get();
        if (accessToken == null || accessToken.isEmpty()) {
            return null;
        }
        Bson filter_id = Filters.eq("id", accessToken.getString("uid"));
        Bson filter_rpid = Filters.eq("rpId", authfiId);
        Bson filter_auth = Filters.in("authority",
                AuthFiRestResource.user_authority.USER_AUTHORITY_ROOT.getId(),
                AuthFiRestResource.user_authority.USER_AUTHORITY_MANAGER.getId(),
                AuthFiRestResource.user_authority.USER_AUTHORITY_CUSTOMER.getId());
        Bson filter_state = Filters.ne("state", AuthFiRestResource.user_state.USER_STATE_DELETE.getId());
        Bson filter = Filters.and(filter_id, filter_rpid, filter_auth, filter_state);

        SubScriberHelpers.PrintDocumentSubscriber subscriberUser = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.users.find(filter)
            .subscribe(subscriberUser);
        subscriberUser.await();
        if (subscriberUser.get() == null || subscriberUser.get().isEmpty()) {
            return null;
        }
        return subscriberUser.get().stream().findFirst().get();
    }

    /**
     * Lists users filtered by an optional rpId, an optional authority and, when asked, a
     * non-deleted state; an empty rpId with a null authority and excludeDelete false leaves the
     * filter empty, so every user matches.
     */
    public static List<Document> getUserInfoByAuthority(String rpId, Object authority, boolean excludeDelete) throws InvalidAppIdException, CertificateException {
        WebAuthnServer server = WebAuthnServer.getInstance();
        Document filter = new Document();
        if (!Strings.isNullOrEmpty(rpId)) {
            filter.append("rpId", rpId);
        }
        // An Integer from 0 to USER_AUTHORITY_MAX minus 1 is stored as an int; any other non-null
        // value is appended as given, so a nested Document acts as a query expression on
        // authority.
        if (authority instanceof Number && (((Integer) authority > -1) &&
                ((Integer) authority < AuthFiRestResource.user_authority.USER_AUTHORITY_MAX.getId()))) {
            filter.append("authority", ((Number) authority).intValue());
        } else if ((authority instanceof Object && authority != null)) {
            filter.append("authority", authority);
        }

        if (excludeDelete) {
            Document ne = new Document("$ne", AuthFiRestResource.user_state.USER_STATE_DELETE.getId());
            filter.append("state", ne);
        }
        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.users.find(filter)
            .subscribe(subscriber);
        subscriber.await();
        List<Document> userInfo = new ArrayList<Document>();
        if (subscriber.get() != null && !subscriber.get().isEmpty()) {
            userInfo = subscriber.get();
        }
        return userInfo;
    }

    /**
     * Sets one non-deleted user's state to active or inactive. newStatus may be a String
     * ("activate" or the active state's name, "suspend" or the inactive state's name) or an
     * Integer equal to one of those two state ids. Any other value of those types throws
     * error_wrong_user_state, and a value of another type leaves the target at active.
     */
    public static JSONObject updateUserStatus(String rpId, String userId, Object newStatus) throws InvalidAppIdException, CertificateException, InvalidLicenseException {
        WebAuthnServer server = WebAuthnServer.getInstance();
        Document filter = new Document();
        filter.append("id", userId);
        filter.append("rpId", rpId);
        Document state = new Document();
        state.append("$ne", AuthFiRestResource.user_state.USER_STATE_DELETE.getId());
        filter.append("state", state);
        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.users.find(filter)
            .subscribe(subscriber);
        subscriber.await();
        List<Document> result = new ArrayList<Document>();
        if (subscriber.get() != null && !subscriber.get().isEmpty()) {
            result = subscriber.get();
        }
        long count = result.size();
        if (count == 0) {
            throw new RuntimeException("error_not_find_user");
        }
        else if (count != 1) {
            throw new RuntimeException("error_user_duplicate");
        }
        Document findUser = subscriber.get().stream().findFirst().get();
        // origialState is compared with newState so that counting, the write and the history entry
        // happen only on an actual transition.
        int origialState = findUser.get("state", Number.class).intValue();
        int newState = AuthFiRestResource.user_state.USER_STATE_ACTIVE.getId();
        if (newStatus instanceof String) {
            if (newStatus.equals("activate") || newStatus.equals(AuthFiRestResource.user_state.USER_STATE_ACTIVE.name())) {
                newState = AuthFiRestResource.user_state.USER_STATE_ACTIVE.getId();
            } else if (newStatus.equals("suspend") || newStatus.equals(AuthFiRestResource.user_state.USER_STATE_INACTIVE.name())) {
                newState = AuthFiRestResource.user_state.USER_STATE_INACTIVE.getId();
            } else {
                throw new RuntimeException("error_wrong_user_state");
            }
        }
        if (newStatus instanceof Integer) {
            if (newStatus == Integer.valueOf(AuthFiRestResource.user_state.USER_STATE_ACTIVE.getId()) ||
                    newStatus == Integer.valueOf(AuthFiRestResource.user_state.USER_STATE_INACTIVE.getId())) {
                newState = (Integer) newStatus;
            } else {
                throw new RuntimeException("error_wrong_user_state");
            }
        }
        if (findUser.containsKey("authority")) {
            int authority = findUser.get("authority", Number.class).intValue();
            if (authority == AuthFiRestResource.user_authority.USER_AUTHORITY_END_USER.getId()) {
                // requireLic(1) is queried for every end user but enforced only on a transition:
                // activating fails on any negative code, while suspending tolerates
                // LICENSE_MAX_USERS_SMALLER_THAN_CURRENT.
                int licError = relyingParty.requireLic(1);
                if (newState == AuthFiRestResource.user_state.USER_STATE_ACTIVE.getId() && origialState != newState) {
                    if (licError < 0) {
                        throw new InvalidLicenseException(ErrorCodes.license_error_value.fromId(licError).name());
                    }
                    saveUserCount();
                }
                else if (newState == AuthFiRestResource.user_state.USER_STATE_INACTIVE.getId() && origialState != newState) {
                    if (licError < 0 && licError != ErrorCodes.license_error_value.LICENSE_MAX_USERS_SMALLER_THAN_CURRENT.getId()) {
                        throw new InvalidLicenseException(ErrorCodes.license_error_value.fromId(licError).name());
                    }
                    decUserCount(rpId, 1);
                }

                // The statistics are refreshed for every end user, even when the state does not
                // change.
                statistics.dashboard_system_get(rpId);
                statistics.each_rp_statistics(rpId);
                statistics.customer_management(rpId);
            }
        }
        long updateTime = Instant.now().toEpochMilli();
        if (origialState != newState) {
            Bson updates = Updates.combine(
                    Updates.set("state", newState),
                    Updates.set("updateTime", updateTime));
            SubScriberHelpers.OperationSubscriber<UpdateResult> subscriberUpdate = new SubScriberHelpers.OperationSubscriber<>();
            server.mongoStorage.users.updateOne(filter, updates)
                .subscribe(subscriberUpdate);
            subscriberUpdate.await();
            Document toCreate = new Document();
            toCreate.append("uId", userId);
            toCreate.append("rpId", rpId);
            toCreate.append("time", updateTime);
            toCreate.append("newState", newState);
            SubScriberHelpers.OperationSubscriber<InsertOneResult> subscriberHistory = new SubScriberHelpers.OperationSubscriber<>();
            server.mongoStorage.ustatehistory.insertOne(toCreate)
                .subscribe(subscriberHistory);
            subscriberHistory.await();
        }
        // The response echoes newStatus as passed rather than the numeric state, and its times
        // come from the record read before the update.
        JSONObject rtn = new JSONObject();
        rtn.put("id", findUser.getString("id"));
        rtn.put("name", findUser.getString("name"));
        rtn.put("state", newStatus);
        rtn.put("create_time", findUser.get("createTime", Number.class).longValue());
        rtn.put("update_time", findUser.get("updateTime", Number.class).longValue());
        return rtn;
    }

    /**
     * Soft-deletes one non-deleted user of rpId, optionally narrowed by an authority enum name, by
     * setting the delete state and updateTime, records it in ustatehistory, and returns its id and
     * name. An end user also lowers users_now by one.
     */
    public static JSONObject markUserAsDelete(String rpId, String userId, @Nullable String userAuthority) throws InvalidAppIdException, CertificateException {
        WebAuthnServer server = WebAuthnServer.getInstance();
        Bson filter_id = Filters.eq("id", userId);
        Bson filter_rpId = Filters.eq("rpId", rpId);
        Bson filter_state = Filters.ne("state", AuthFiRestResource.user_state.USER_STATE_DELETE.getId());
        Bson filter = Filters.and(filter_id, filter_rpId, filter_state);
        String authority = Optional.ofNullable(userAuthority).orElse("");
        if (!Strings.isNullOrEmpty(authority)) {
            final int auth = AuthFiRestResource.user_authority.valueOf(authority).getId();
            Bson filter_authority = Filters.eq("authority", auth);
            filter = Filters.and(filter, filter_authority);
        }
        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        server.mongoStorage.users.find(filter)
            .subscribe(subscriber);
        subscriber.await();
        List<Document> result = new ArrayList<Document>();
        if (subscriber.get() != null && !subscriber.get().isEmpty()) {
            result = subscriber.get();
        }
        long count = result.size();
        if (count == 0) {
            throw new RuntimeException("error_not_find_user");
        }
        else if (count != 1) {
            throw new RuntimeException("error_user_duplicate");
        }
        Document u = subscriber.get().stream().findFirst().get();
        // The counter is lowered before the state write, so it changes even if the update below
        // does not succeed.
        if (u.containsKey("authority") && u.getInteger("authority") == AuthFiRestResource.user_authority.USER_AUTHORITY_END_USER.getId()) {
            decUserCount(rpId, 1);
        }

        long updateTime = Instant.now().toEpochMilli();
        Document payload = new Document();
        payload.append("state", AuthFiRestResource.user_state.USER_STATE_DELETE.getId());
        payload.append("updateTime", updateTime);
        Document update = new Document("$set", payload);
        SubScriberHelpers.OperationSubscriber<UpdateResult> subscriberUpdate = new SubScriberHelpers.OperationSubscriber<>();
        // The same filter that excluded deleted users is reused, so the update targets the
        // document just checked.
        server.mongoStorage.users.updateOne(filter, update)
            .subscribe(subscriberUpdate);
        subscriberUpdate.await();
        Document toCreate = new Document();
        toCreate.append("uId", userId);
        toCreate.append("rpId", rpId);
        toCreate.append("time", updateTime);
        toCreate.append("newState", AuthFiRestResource.user_state.USER_STATE_DELETE.getId());
        SubScriberHelpers.OperationSubscriber<InsertOneResult> subscriberHistory = new SubScriberHelpers.OperationSubscriber<>();
        server.mongoStorage.ustatehistory.insertOne(toCreate)
            .subscribe(subscriberHistory);
        subscriberHistory.await();
        JSONObject rtn = new JSONObject();
        rtn.put("id", u.getString("id"));
        rtn.put("name", u.getString("name"));
        return rtn;
    }

    /**
     * Soft-deletes every non-deleted end user of rpId in one updateMany, lowering users_now by
     * their number beforehand and writing one history entry per user, all stamped with the same
     * time.
     */
    public static void removeRpUsers(String rpId) throws InvalidAppIdException, CertificateException {
        WebAuthnServer server = WebAuthnServer.getInstance();
        long currentTime = Instant.now().toEpochMilli();
        Bson filter_rpid = Filters.eq("rpId", rpId);
        Bson filter_authority = Filters.eq("authority", AuthFiRestResource.user_authority.USER_AUTHORITY_END_USER.getId());
        Bson filter_state = Filters.ne("state", AuthFiRestResource.user_state.USER_STATE_DELETE.getId());
        Bson filter = Filters.and(filter_rpid, filter_authority, filter_state);

        MongoCollection<Document> collection = server.mongoStorage.mongoDatabase.getCollection("users");

        SubScriberHelpers.PrintStringSubscriber subscriber = new SubScriberHelpers.PrintStringSubscriber();
        // distinct yields each id once, so the decrement equals the number of distinct ids; for
        // example 4 users give a decrement of 4, clamped at zero by decUserCount.
        collection.distinct("id", filter, String.class)
            .subscribe(subscriber);
        subscriber.await();
        
        List<String> userIds = new ArrayList<String>();
        if (subscriber.get() != null && !subscriber.get().isEmpty()) {
            userIds = subscriber.get();
        }
        decUserCount(rpId, userIds.stream().count());

        Document payload = new Document();
        payload.append("updateTime", currentTime);
        payload.append("state", AuthFiRestResource.user_state.USER_STATE_DELETE.getId());
        Document update = new Document("$set", payload);

        SubScriberHelpers.OperationSubscriber<UpdateResult> subscriberUpdate = new SubScriberHelpers.OperationSubscriber<>();
        server.mongoStorage.users.updateMany(filter, update)
            .subscribe(subscriberUpdate);
        subscriberUpdate.await();

        // The ids collected before the update drive the history loop, since the filter no longer
        // matches these users once they are deleted.
        Iterator<String> it = userIds.iterator();
        while (it.hasNext()) {
            String userId = it.next();
            Document toCreate = new Document();
            toCreate.append("uId", userId);
            toCreate.append("rpId", rpId);
            toCreate.append("time", currentTime);
            toCreate.append("newState", AuthFiRestResource.user_state.USER_STATE_DELETE.getId());

            SubScriberHelpers.OperationSubscriber<InsertOneResult> subscriberHistory = new SubScriberHelpers.OperationSubscriber<>();
            server.mongoStorage.ustatehistory.insertOne(toCreate)
                .subscribe(subscriberHistory);
            subscriberHistory.await();
        }
    }

    /**
     * Returns the line number in the calling method: frame 0 is getStackTrace, frame 1 is this
     * method and frame 2 is its caller.
     */
    public static int getLineNumber() {
        return Thread.currentThread().getStackTrace()[2].getLineNumber();
    }
}
