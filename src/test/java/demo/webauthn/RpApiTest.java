/*
 * Drives the relying-party REST API end to end over HTTP. Each test creates its own RP through
 * relyingParty.createNewRp, then calls the API under that RP's base path with its API key header.
 * Rp wraps one such RP and builds the registration and authentication calls, while
 * SoftAuthenticator answers the challenges. Results are checked through response status and
 * message codes, and in places through direct reads and writes on the program's MongoDB
 * collections. The shared counter keeps hosts and serials distinct across tests, and
 * StandIns.start runs before any test so the program and its stores are up.
 */
package demo.webauthn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;
import com.mongodb.client.result.InsertOneResult;
import com.mongodb.client.result.UpdateResult;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicInteger;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RpApiTest {
    /**
     * Shared by all tests and Rp instances; each incrementAndGet yields a fresh number, so hosts
     * such as shop1.example.com and serials such as SN2 never repeat within a run.
     */
    private static final AtomicInteger counter = new AtomicInteger();

    @BeforeAll
    static void start() throws Exception {
        // Runs once before this class's tests; StandIns.start returns at once if StorageTest
        // already started everything.
        StandIns.start();
    }

    /** A new RP, as the console creates it, with its API base path and key header. */
    static final class Rp {
        final String id;
        final String host;
        /**
         * The API base, "/api/v2/" followed by the apiPath stored for this RP; every call path is
         * appended to it.
         */
        final String base;
        /**
         * The whole header line handed to Api.call, not just the key value.
         */
        final String key;

        Rp() throws Exception {
            // Takes a new host from the shared counter and creates the RP for it; the constructors
            // chain createNewRp's JSON into the last one.
            this("shop" + counter.incrementAndGet() + ".example.com");
        }

        private Rp(String host) throws Exception {
            this(relyingParty.createNewRp("operator", host, "Shop", "", "Acme", null), host);
        }

        private Rp(JSONObject created, String host) throws Exception {
            // getString throws if rpId or apiKey is absent, so a failed creation stops the test
            // here.
            this(created.getString("rpId"), host, created.getString("apiKey"));
        }

        /**
         * Can be used directly for an RP that already exists; it still reads apiPath through
         * getRpInfo(id).
         */
        Rp(String id, String host, String apiKey) throws Exception {
            this.id = id;
            this.host = host;
            base = "/api/v2/" + relyingParty.getRpInfo(id).getString("apiPath");
            key = "AT-X-KEY: " + apiKey;
        }

        String id() {
            return id;
        }

        Api call(String method, String path, Object body) throws Exception {
            // body may be null, as the GET and DELETE calls pass.
            return Api.call(method, base + path, key, body);
        }

        JSONObject registrationRequest(String name, String serial) {
            // Body for /registration/options: cross-platform attachment, no resident key,
            // preferred user verification and no attestation, plus the serial that the key list
            // later reports as the key's name. Callers change fields on the returned object before
            // sending it.
            return new JSONObject().put("user", new JSONObject().put("name", name))
                    .put("authenticatorSelection", new JSONObject().put("authenticatorAttachment", "cross-platform")
                            .put("requireResidentKey", false).put("userVerification", "preferred"))
                    .put("attestation", "none").put("serial", serial);
        }

        /** Registers authenticator for name; answers the result call. */
        Api register(String name, SoftAuthenticator authenticator, String fmt) throws Exception {
            // A fresh serial for each registration, passed to Api.knownSerial before the options
            // call, as the other tests also do with a serial they register under.
            String serial = "SN" + counter.incrementAndGet();
            Api.knownSerial(serial);
            JSONObject options = call("POST", "/registration/options", registrationRequest(name, serial)).json();
            // The origin is built from this RP's host, and flags 0x05 set UP and UV (register adds
            // AT). Otherwise the result would hit the origin and user-verification errors that
            // registrationRules shows.
            return call("POST", "/registration/result", authenticator.register(options, fmt, "https://" + host, 0x05));
        }

        JSONObject assertionOptions(String name) throws Exception {
            return call("POST", "/authentication/options", new JSONObject().put("user", new JSONObject().put("name", name))).json();
        }

        String userId(String name) throws Exception {
            // Looks the user up by name directly through the user class rather than through the
            // API, with the third argument left null.
            return user.getRpUserInfoByName(id(), name, null).getString("id");
        }
    }

    private static long authLogs(String rpId, int action) throws Exception {
        SubScriberHelpers.OperationSubscriber<Long> count = new SubScriberHelpers.OperationSubscriber<>();
        // Counts authlogs documents for rpId with this action and result true. OperationSubscriber
        // collects the reactive count and await blocks until it completes, so get(0) is the single
        // count emitted.
        WebAuthnServer.getInstance().mongoStorage.authlogs.countDocuments(Filters.and(Filters.eq("rpId", rpId),
                Filters.eq("action", action), Filters.eq("result", true))).subscribe(count);
        return count.await().get().get(0);
    }

    private static void setUserState(String userId, int state) throws Exception {
        SubScriberHelpers.OperationSubscriber<UpdateResult> update = new SubScriberHelpers.OperationSubscriber<>();
        // Writes state straight into the users collection, bypassing the PATCH endpoint that
        // listSuspendAndDeleteUsers shows refusing without a licence. Awaiting makes the write
        // finish before the test continues.
        WebAuthnServer.getInstance().mongoStorage.users.updateOne(Filters.eq("id", userId), Updates.set("state", state)).subscribe(update);
        update.await();
    }

    @Test
    void registerThenAuthenticateAKey() throws Exception {
        Rp rp = new Rp();
        SoftAuthenticator authenticator = new SoftAuthenticator();
        Api registered = rp.register("alice@example.com", authenticator, "packed");
        assertEquals(200, registered.status, registered.text);
        // key_info echoes the credential id in the same unpadded base64url form that
        // credentialIdText produces, and a new key starts Active.
        JSONObject keyInfo = registered.json().getJSONObject("fidoResult").getJSONObject("key_info");
        assertEquals(authenticator.credentialIdText(), keyInfo.getString("credential_id"));
        assertEquals("Active", keyInfo.getString("status"));

        // A second options request for the same user lists the registered credential in
        // excludeCredentials; only the options step runs here, so SNX is never passed to
        // Api.knownSerial.
        JSONObject next = rp.call("POST", "/registration/options", rp.registrationRequest("alice@example.com", "SNX")).json();
        assertEquals(authenticator.credentialIdText(), next.getJSONArray("excludeCredentials").getJSONObject(0).getString("id"));

        // This is the first assertion after registration, so SoftAuthenticator's counter goes from
        // 0 to 1, the value key_info reports next.
        JSONObject assertion = authenticator.assertion(rp.assertionOptions("alice@example.com"), "https://" + rp.host, 0x05);
        Api verified = rp.call("POST", "/authentication/result", assertion);
        assertEquals(200, verified.status, verified.text);
        assertEquals(1, verified.json().getJSONObject("fidoResult").getJSONObject("key_info").getLong("counter"));
        // The run leaves exactly one successful log for action 3 and one for action 5.
        assertEquals(1, authLogs(rp.id(), 3));
        assertEquals(1, authLogs(rp.id(), 5));

        // Sending the same signed assertion again must fail; the test accepts either the
        // stale-counter or the expired-challenge message code.
        Api replayed = rp.call("POST", "/authentication/result", assertion);
        assertTrue(replayed.message().equals("error_assertion_invalid_counter")
                || replayed.message().equals("error_assertion_challenge_expired"), replayed.text);

        // Api.call is used directly so a header other than the RP's own can be sent; even an empty
        // body gets 401 with error_apikey_mismatch.
        Api wrongKey = Api.call("POST", rp.base + "/authentication/options", "AT-X-KEY: wrong", new JSONObject());
        assertEquals(401, wrongKey.status);
        assertEquals("error_apikey_mismatch", wrongKey.message());
    }

    @Test
    void listSuspendAndDeleteUsers() throws Exception {
        Rp rp = new Rp();
        rp.register("a@example.com", new SoftAuthenticator(), "none");
        rp.register("b@example.com", new SoftAuthenticator(), "none");
        rp.register("c@example.com", new SoftAuthenticator(), "none");

        // Pages count from zero: with 3 users and size 2, page 0 holds two and page 1 the third,
        // while total counts all 3.
        JSONObject page = rp.call("GET", "/users?page=1&size=2", null).json();
        assertEquals(3, page.getInt("total"));
        assertEquals(1, page.getJSONArray("users").length());

        // Activating or suspending an end user needs a licence (updateUserStatus checks it in
        // every deployment), and none is made anywhere.
        Api suspend = rp.call("PATCH", "/users/" + rp.userId("a@example.com"), new JSONObject().put("status", "suspend"));
        assertEquals(400, suspend.status);
        assertEquals("LICENSE_INFO_MISSED", suspend.message());

        // The inactive state is written in storage, and the user's options request is then refused
        // with error_user_suspend.
        setUserState(rp.userId("b@example.com"), AuthFiRestResource.user_state.USER_STATE_INACTIVE.getId());
        assertEquals("error_user_suspend", rp.call("POST", "/authentication/options",
                new JSONObject().put("user", new JSONObject().put("name", "b@example.com"))).message());

        // After c is deleted, page 0 with size 10 covers everyone and total drops from 3 to 2;
        // size 0 is rejected rather than answered with an empty page.
        assertEquals(200, rp.call("DELETE", "/users/" + rp.userId("c@example.com"), null).status);
        assertEquals(2, rp.call("GET", "/users?page=0&size=10", null).json().getInt("total"));
        assertEquals("error_wrong_parameter_size", rp.call("GET", "/users?page=0&size=0", null).message());
    }

    @Test
    void manageAUsersKeys() throws Exception {
        Rp rp = new Rp();
        SoftAuthenticator first = new SoftAuthenticator();
        SoftAuthenticator second = new SoftAuthenticator();
        rp.register("k@example.com", first, "none");
        rp.register("k@example.com", second, "none");
        // Key paths sit under the user's id, not the name.
        String keys = "/users/" + rp.userId("k@example.com") + "/keys";

        assertEquals(2, rp.call("GET", keys, null).json().getInt("total"));
        // Renames the first key and sets the second to pending, each addressed by its credential
        // id in the path.
        assertEquals(200, rp.call("PATCH", keys + "/" + first.credentialIdText(), new JSONObject().put("name", "office")).status);
        assertEquals(200, rp.call("PATCH", keys + "/" + second.credentialIdText(), new JSONObject().put("status", securityKey.KEY_STATUS_PENDING)).status);
        JSONArray listed = rp.call("GET", keys, null).json().getJSONArray("keys");
        assertEquals(2, listed.length());
        // The else branch treats every key that is not first as second, which holds because
        // exactly two are listed.
        for (int i = 0; i < listed.length(); i++) {
            JSONObject key = listed.getJSONObject(i);
            if (key.getString("credential_id").equals(first.credentialIdText())) {
                assertEquals("office", key.getString("name"));
            } else {
                assertEquals(securityKey.KEY_STATUS_PENDING, key.getString("status"));
            }
        }
        // The assertion from the pending key is refused on its key status.
        assertEquals("error_assertion_invalid_keyStatus", rp.call("POST", "/authentication/result",
                second.assertion(rp.assertionOptions("k@example.com"), "https://" + rp.host, 0x05)).message());

        // Deleting one key by id leaves one. DELETE on the whole keys path then reports in
        // deleteKeys how many it removed, and none are left.
        assertEquals(200, rp.call("DELETE", keys + "/" + second.credentialIdText(), null).status);
        assertEquals(1, rp.call("GET", keys, null).json().getInt("total"));
        assertEquals(1, rp.call("DELETE", keys, null).json().getLong("deleteKeys"));
        assertEquals(0, rp.call("GET", keys, null).json().getInt("total"));
        // An id containing a character outside base64url is rejected as an invalid key id.
        assertEquals("error_invalid_key_id", rp.call("DELETE", keys + "/not*base64", null).message());

        // A key without a status stays, and the active key after it is the one deactivated.
        SoftAuthenticator statusless = new SoftAuthenticator();
        rp.register("k@example.com", statusless, "none");
        rp.register("k@example.com", new SoftAuthenticator(), "none");
        SubScriberHelpers.OperationSubscriber<UpdateResult> unset = new SubScriberHelpers.OperationSubscriber<>();
        // Removes the status field from the first of the two new keys directly in the credentials
        // collection, matching the id in the same text form the API uses.
        WebAuthnServer.getInstance().mongoStorage.credentials.updateOne(Filters.eq("id", statusless.credentialIdText()),
                Updates.unset("status")).subscribe(unset);
        unset.await();
        // With one statusless key and one active key, the bulk delete counts 1 and the statusless
        // key is the one left.
        assertEquals(1, rp.call("DELETE", keys, null).json().getLong("deleteKeys"));
        JSONArray left = rp.call("GET", keys, null).json().getJSONArray("keys");
        assertEquals(1, left.length());
        assertEquals(statusless.credentialIdText(), left.getJSONObject(0).getString("credential_id"));
    }

    @Test
    void listAndDeleteAnRpsKeysBySerial() throws Exception {
        Rp rp = new Rp();
        rp.register("s@example.com", new SoftAuthenticator(), "none");
        // The serial given at registration comes back as the key's name, so it is read from there.
        String serial = securityKey.getUserKeys(rp.id(), rp.userId("s@example.com")).getJSONArray("keys").getJSONObject(0).getString("name");
        // The desktop tool (pin) hands the key of a deleted user to another: the serial's record takes the new credential.
        assertEquals(200, rp.call("DELETE", "/users/" + rp.userId("s@example.com"), null).status);
        // No Api.knownSerial call is made here; the serial comes from the earlier registration,
        // and the request also carries a pin.
        JSONObject options = rp.call("POST", "/registration/options", rp.registrationRequest("t@example.com", serial).put("pin", "1234")).json();
        SoftAuthenticator handedOn = new SoftAuthenticator();
        assertEquals(200, rp.call("POST", "/registration/result", handedOn.register(options, "none", "https://" + rp.host, 0x05)).status);

        // GET /keys answers with a bare JSON array rather than an object, so the raw text is
        // parsed with JSONArray. After the hand-over it holds only the new credential.
        String bySerial = rp.call("GET", "/keys?sn=" + serial, null).text;
        assertEquals(1, new JSONArray(bySerial).length());
        assertTrue(bySerial.contains(handedOn.credentialIdText()));
        // Deleting by serial reports 1 and the same query then lists nothing; leaving out sn
        // altogether is an error.
        assertEquals(1, rp.call("DELETE", "/keys?sn=" + serial, null).json().getLong("deleteKeys"));
        assertEquals(0, new JSONArray(rp.call("GET", "/keys?sn=" + serial, null).text).length());
        assertEquals("error_missing_keysn", rp.call("GET", "/keys", null).message());
    }

    @Test
    void qrCodeRegistrationByTheApp() throws Exception {
        Rp rp = new Rp();
        rp.register("q@example.com", new SoftAuthenticator(), "none");
        String userId = rp.userId("q@example.com");
        // Asks the RP for a registration QR code for an existing user; the reply carries the token
        // t and the base64 image, whose start is checked against the PNG signature.
        JSONObject qr = rp.call("POST", "/qrcode", new JSONObject().put("userId", userId).put("action", "registration")
                .put("path", "/register")).json();
        String token = qr.getString("t");
        assertTrue(qr.getString("image").startsWith("iVBOR"), "a PNG image");

        String serial = "SN" + counter.incrementAndGet();
        Api.knownSerial(serial);
        JSONObject request = rp.registrationRequest("q@example.com", serial);
        request.getJSONObject("authenticatorSelection").put("residentKey", "preferred");
        // The app endpoints take the token in the path and no key header (null); residentKey
        // preferred is added to the request first.
        JSONObject options = Api.call("POST", "/api/app/" + token + "/options?m=registration", null, request).json();
        SoftAuthenticator phone = new SoftAuthenticator();
        Api result = Api.call("POST", "/api/app/" + token + "/result?m=registration", null,
                phone.register(options, "none", "https://" + rp.host, 0x05));
        assertEquals(200, result.status, result.text);

        // The RP polls the token with action=make and sees success plus the phone's credential id.
        JSONObject state = rp.call("GET", "/qrcode/" + token + "?action=make", null).json();
        assertEquals("success", state.getString("result"));
        assertEquals(phone.credentialIdText(), state.getString("credential_id"));
        // A used token is refused. A token without a numeric time before the underscore is
        // reported as wrong, while one that starts with the current epoch milliseconds but is
        // unknown is reported as not found.
        assertEquals("error_qrcode_used", Api.call("POST", "/api/app/" + token + "/options?m=registration", null, request).message());
        assertEquals("error_wrong_qrcode_token", Api.call("POST", "/api/app/notATime_unknownToken12345/options?m=registration", null, request).message());
        assertEquals("error_not_find_qrcode", rp.call("GET", "/qrcode/" + Instant.now().toEpochMilli() + "_unknownToken1?action=make", null).message());
    }

    @Test
    void registrationRules() throws Exception {
        Rp rp = new Rp();
        String serial = "SN" + counter.incrementAndGet();
        Api.knownSerial(serial);
        SoftAuthenticator authenticator = new SoftAuthenticator();

        // One options response is reused for three broken results, each changing one thing: the
        // origin, the clientData type, then the rp id hashed into authData.
        JSONObject options = rp.call("POST", "/registration/options", rp.registrationRequest("r@example.com", serial)).json();
        assertEquals("error_clientData_invalid_origin", rp.call("POST", "/registration/result",
                authenticator.register(options, "none", "https://elsewhere.example.com", 0x05)).message());
        JSONObject wrongType = authenticator.register(options, "none", "https://" + rp.host, 0x05);
        // clientDataJSON is replaced with a webauthn.get one. With the none format nothing signs
        // the client data, so only the type differs.
        wrongType.getJSONObject("response").put("clientDataJSON", SoftAuthenticator.b64url(
                SoftAuthenticator.clientData("webauthn.get", options.getString("challenge"), "https://" + rp.host)));
        assertEquals("error_clientData_invalid_type", rp.call("POST", "/registration/result", wrongType).message());
        // Changing rp.id in the options makes register hash elsewhere.example.com into authData,
        // so the RP id hash no longer matches.
        options.getJSONObject("rp").put("id", "elsewhere.example.com");
        assertEquals("error_attestation_authenticatorData_RPID_hash_not_match", rp.call("POST", "/registration/result",
                authenticator.register(options, "none", "https://" + rp.host, 0x05)).message());

        JSONObject required = rp.registrationRequest("r@example.com", serial);
        required.getJSONObject("authenticatorSelection").put("userVerification", "required");
        options = rp.call("POST", "/registration/options", required).json();
        // With user verification required, flags 0x01 set only UP (register adds AT), so the UV
        // bit is missing.
        assertEquals("error_attestation_UV_not_set", rp.call("POST", "/registration/result",
                authenticator.register(options, "none", "https://" + rp.host, 0x01)).message());
        // An empty name and an empty serial are each refused at the options step.
        assertEquals("error_missing_user_name", rp.call("POST", "/registration/options", rp.registrationRequest("", serial)).message());
        assertEquals("error_wrong_authenticator_selection_serial", rp.call("POST", "/registration/options",
                rp.registrationRequest("r@example.com", serial).put("serial", "")).message());
    }

    @Test
    void subscriptionAndTrialRules() throws Exception {
        Rp limited = new Rp();
        // Puts the RP on trial from now until one day later (86400000 ms = 24 × 60 × 60 × 1000).
        // Afterwards the first user registers and a second user's options request is refused for
        // the user limit.
        relyingParty.updateRpSubscription("operator", limited.id(), AuthFiRestResource.rp_state.RP_STATE_TRIAL.getId(),
                Instant.now().toEpochMilli(), Instant.now().toEpochMilli() + 86400000L, 1, null, null);
        assertEquals(200, limited.register("one@example.com", new SoftAuthenticator(), "none").status);
        assertEquals("error_rp_user_limit", limited.call("POST", "/registration/options",
                limited.registrationRequest("two@example.com", "SNY")).message());

        Rp expired = new Rp();
        long past = Instant.now().toEpochMilli() - 1000;
        SubScriberHelpers.OperationSubscriber<InsertOneResult> insert = new SubScriberHelpers.OperationSubscriber<>();
        // Writes directly into storage a subscription log whose window ended one second ago:
        // expires is now minus 1000 and begins a second before that.
        WebAuthnServer.getInstance().mongoStorage.subscriptionlog.insertOne(new Document("rpId", expired.id())
                .append("begins", past - 1000).append("expires", past).append("time", Instant.now().toEpochMilli())
                .append("state", 0).append("trialLimit", 10).append("charge_fee", 1d).append("charge_currency", 0))
                .subscribe(insert);
        insert.await();
        // Even an empty options body is refused with the subscription-expiry code.
        Api refused = expired.call("POST", "/authentication/options", new JSONObject());
        assertEquals("error_rp_subscription_expires", refused.message());
    }
}
