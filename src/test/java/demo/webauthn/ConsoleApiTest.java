/*
 * Integration tests of the console HTTP API, run against the started program with outgoing mail
 * captured as JSON files in MAIL_DIR. A one-time setup logs in the root operator. The static
 * helpers chain the console sign-in flow: request a code by mail, read the newest mail for an
 * address, extract the six-digit code and signupEmail, verify them for registration options,
 * register a SoftAuthenticator, and log in for a token. Customer wraps that flow for a new company
 * owner. A shared counter keeps emails, companies, hostnames and serials unique, and some checks
 * read or change the database directly.
 */
package demo.webauthn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;
import com.mongodb.client.result.InsertOneResult;
import com.mongodb.client.result.UpdateResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConsoleApiTest {
    /**
     * Shared by every helper and test so that each generated email, company, hostname and serial
     * differs. incrementAndGet keeps this true even if tests run on several threads.
     */
    private static final AtomicInteger counter = new AtomicInteger();
    /**
     * This origin goes into the client data of every console registration and assertion made by
     * the software authenticator.
     */
    private static final String ORIGIN = "https://" + System.getenv("SERVER_URL");
    /**
     * Set once in start and reused for calls only the root operator may make, such as admin
     * invites, serial import, subscriptions and the customer list.
     */
    private static String rootToken;

    @BeforeAll
    static void start() throws Exception {
        StandIns.start();
        // The null check stops a second run of start in the same JVM from logging the root in
        // again with a fresh key.
        if (rootToken == null) {
            String root = System.getenv("ROOT_EMAIL");
            // A rescue code for the root email starts the same verify-and-register flow as signup,
            // giving the root operator a new key.
            assertEquals(200, console("POST", "code", null, new JSONObject().put("type", "rescue").put("email", root)).status);
            // The start made ROOT_KEY_SERIAL known: no serial is written for the first operator's key.
            rootToken = login(root, verifyAndRegister(signupEmail(mailTo(root)), code(mailTo(root)), System.getenv("ROOT_KEY_SERIAL")));
        }
    }

    /**
     * Prefixes path with /api/console/ and sends the token in the AT-X-TOKEN header. A null token
     * sends no header, which the API answers with error_missing_access.
     */
    static Api console(String method, String path, String token, Object body) throws Exception {
        return Api.call(method, "/api/console/" + path, token == null ? null : "AT-X-TOKEN: " + token, body);
    }

    /** The newest mail the SendGrid stand-in received for address. */
    static JSONObject mailTo(String address) throws Exception {
        try (Stream<Path> files = Files.list(Path.of(System.getenv("MAIL_DIR")))) {
            // Files are named <millis>-<count>.json in the order they arrive.
            return files.sorted(Comparator.comparing((Path p) -> Long.parseLong(p.getFileName().toString().split("[-.]")[0]))
                            .thenComparing(p -> Long.parseLong(p.getFileName().toString().split("[-.]")[1])).reversed())
                    .map(p -> {
                        // Files.readString throws a checked IOException, which a stream lambda
                        // cannot throw, so it is rethrown unchecked.
                        try {
                            return new JSONObject(Files.readString(p));
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    })
                    .filter(mail -> mail.getJSONArray("personalizations").toString().contains("\"" + address + "\""))
                    .findFirst().orElseThrow();
        }
    }

    static String text(JSONObject mail) {
        // The body is the value of the first content entry only.
        return mail.getJSONArray("content").getJSONObject(0).getString("value");
    }

    static String code(JSONObject mail) {
        // Takes the first six digits that follow either '[' or 'code is ', so "Your code is
        // 123456" gives 123456. A mail without a code fails the test, with the mail text as the
        // message.
        Matcher matcher = Pattern.compile("(?:\\[|code is )(\\d{6})").matcher(text(mail));
        assertTrue(matcher.find(), text(mail));
        return matcher.group(1);
    }

    static String signupEmail(JSONObject mail) {
        // The value is taken from the link parameter and limited to Base64url characters plus '='.
        Matcher matcher = Pattern.compile("signupEmail=([A-Za-z0-9_=-]+)").matcher(text(mail));
        assertTrue(matcher.find(), text(mail));
        return matcher.group(1);
    }

    static JSONObject verifyRequest(String signupEmail, String code, String serial) {
        // The fixed selection asks for a cross-platform key with no required resident key and
        // attestation none. The serial travels with the code, so it must already be known when
        // this request is sent.
        return new JSONObject().put("signupEmail", signupEmail).put("code", code)
                .put("authenticatorSelection", new JSONObject().put("authenticatorAttachment", "cross-platform")
                        .put("requireResidentKey", false).put("userVerification", "preferred").put("residentKey", "preferred"))
                .put("attestation", "none").put("serial", serial);
    }

    /** Verifies a mailed code and registers a new console key with a known serial. */
    static SoftAuthenticator verifyAndRegister(String signupEmail, String code) throws Exception {
        // Each call mints a fresh serial, such as CSN7, and imports it before use, so the
        // verification that names it sees a known serial.
        String serial = "CSN" + counter.incrementAndGet();
        Api.knownSerial(serial);
        return verifyAndRegister(signupEmail, code, serial);
    }

    static SoftAuthenticator verifyAndRegister(String signupEmail, String code, String serial) throws Exception {
        // Verifying the code and serial only returns WebAuthn creation options. Nothing is
        // registered until registration/result answers 200.
        Api options = console("POST", "code/verify", null, verifyRequest(signupEmail, code, serial));
        // The response text is the assertion message, so a failure shows the server's error.
        assertEquals(200, options.status, options.text);
        SoftAuthenticator authenticator = new SoftAuthenticator();
        Api registered = console("POST", "registration/result", null, authenticator.register(options.json(), "none", ORIGIN, 0x05));
        assertEquals(200, registered.status, registered.text);
        return authenticator;
    }

    static String login(String email, SoftAuthenticator authenticator) throws Exception {
        // Options are fetched by name with no token. The assertion is signed by the same
        // SoftAuthenticator object that registered, so it uses the key the server holds.
        JSONObject options = console("POST", "login/options", null, new JSONObject().put("name", email)).json();
        Api result = console("POST", "login/result", null, authenticator.assertion(options, ORIGIN, 0x05));
        assertEquals(200, result.status, result.text);
        // This token is what console sends in AT-X-TOKEN for the signed-in user.
        return result.json().getString("token");
    }

    /** A customer who signed up a new company, logged in. */
    static final class Customer {
        final String email = "owner" + counter.incrementAndGet() + "@example.com";
        final String company = "Company" + counter.incrementAndGet();
        final String token;

        Customer() throws Exception {
            // Signup sends a company, a country as a zone id (returned as the company timezone, as
            // signUpThenLogIn checks) and a website.
            assertEquals(200, console("POST", "code", null, new JSONObject().put("type", "signup").put("email", email)
                    .put("company", company).put("country", "Asia/Tokyo").put("companyWebsite", "https://example.com")).status);
            JSONObject mail = mailTo(email);
            // The constructor performs the whole signup and login, so each new Customer costs
            // several HTTP calls and one mail.
            token = login(email, verifyAndRegister(signupEmail(mail), code(mail)));
        }

        Api call(String method, String path, Object body) throws Exception {
            return console(method, path, token, body);
        }

        String uid() throws Exception {
            // The company's owner field holds the owner's user id.
            return call("GET", "company", null).json().getString("owner");
        }

        JSONObject createRp(String hostname) throws Exception {
            // Returns the created RP as JSON, from which callers read rpId.
            Api created = call("POST", "operation/rp", new JSONObject().put("hostname", hostname).put("name", "Shop")
                    .put("description", "a shop"));
            assertEquals(200, created.status, created.text);
            return created.json();
        }
    }

    @Test
    void signUpThenLogIn() throws Exception {
        String email = "new" + counter.incrementAndGet() + "@example.com";
        console("POST", "code", null, new JSONObject().put("type", "signup").put("email", email).put("company", "Signup Inc")
                .put("country", "Europe/Paris").put("companyWebsite", "https://signup.example.com"));
        JSONObject mail = mailTo(email);
        // Signup also mails SYSTEM_EMAIL_RECEIVER a notice whose subject names the new address.
        assertTrue(mailTo(System.getenv("SYSTEM_EMAIL_RECEIVER")).getString("subject").contains(email));
        // A wrong code still leaves the signup open: the same signupEmail with the mailed code
        // succeeds below. Serial CSN0 is never imported.
        Api wrong = console("POST", "code/verify", null, verifyRequest(signupEmail(mail), "000000", "CSN0"));
        assertEquals("error_wrong_parameter_type", wrong.message());

        String token = login(email, verifyAndRegister(signupEmail(mail), code(mail)));
        JSONObject company = console("GET", "company", token, null).json();
        assertEquals("Signup Inc", company.getString("name"));
        // The country sent at signup comes back as the company timezone.
        assertEquals("Europe/Paris", company.getString("timezone"));

        // A missing token gives error_missing_access, while an unknown token gives status 401.
        assertEquals("error_missing_access", console("GET", "company", null, null).message());
        assertEquals(401, console("GET", "company", "not-a-token", null).status);
    }

    @Test
    void rescueInviteAndHandOverACompany() throws Exception {
        Customer owner = new Customer();
        // A rescue for an existing owner registers an additional key. The login below shows the
        // new key works, and its token is discarded.
        console("POST", "code", null, new JSONObject().put("type", "rescue").put("email", owner.email));
        JSONObject rescue = mailTo(owner.email);
        login(owner.email, verifyAndRegister(signupEmail(rescue), code(rescue)));

        String admin = "admin" + counter.incrementAndGet() + "@example.com";
        // Only the root operator may invite admins, so the owner's attempt fails with
        // error_access_mismatch.
        assertEquals("error_access_mismatch", owner.call("POST", "code", new JSONObject().put("type", "admin").put("email", admin)).message());
        console("POST", "code", rootToken, new JSONObject().put("type", "admin").put("email", admin));
        // For an admin invite, the signupEmail is built from the address itself, Base64-encoded
        // and made Base64url by tools.escape, not read from the mail.
        verifyAndRegister(tools.escape(java.util.Base64.getEncoder().encodeToString(admin.getBytes())), code(mailTo(admin)));
        // The admin user is created on the console RP, found by SERVER_URL, with the manager
        // authority.
        assertEquals(AuthFiRestResource.user_authority.USER_AUTHORITY_MANAGER.getId(), user.getRpUserInfoByName(
                relyingParty.getRpInfoByOrigin(System.getenv("SERVER_URL")).getString("_id"), admin, null).getInteger("authority"));

        String manager = "manager" + counter.incrementAndGet() + "@example.com";
        owner.call("POST", "code", new JSONObject().put("type", "manager").put("email", manager));
        JSONObject invite = mailTo(manager);
        String managerToken = login(manager, verifyAndRegister(signupEmail(invite), code(invite)));
        // Read before the handover, so this snapshot's owner field still holds the original
        // owner's id, which is used later to remove that user.
        JSONObject company = owner.call("GET", "company", null).json();
        // Index 1 is taken as the invited manager's id, so the test relies on the owner being
        // listed first.
        String managerId = console("GET", "company", managerToken, null).json().getJSONArray("manager").getString(1);
        assertEquals(2, company.getJSONArray("manager").length());

        // Ownership passes to the manager, as the owner field read back next confirms.
        assertEquals(200, owner.call("PATCH", "company/owner", new JSONObject().put("newOwnerId", managerId)).status);
        assertEquals(managerId, owner.call("GET", "company", null).json().getString("owner"));
        String ownerId = company.getString("owner");
        // The new owner can remove the former owner from the managers, leaving one manager.
        assertEquals(200, console("DELETE", "company/manager/" + ownerId, managerToken, null).status);
        assertEquals(1, console("GET", "company", managerToken, null).json().getJSONArray("manager").length());

        // After the company is deleted, the manager's token still works but finds no company, so
        // GET company reports error_not_find_company.
        assertEquals(200, console("DELETE", "company", managerToken, null).status);
        assertEquals("error_not_find_company", console("GET", "company", managerToken, null).message());
    }

    @Test
    void createConfigureAndDeleteAnRp() throws Exception {
        Customer customer = new Customer();
        String rpId = customer.createRp("console" + counter.incrementAndGet() + ".example.com").getString("rpId");
        // The RP list is a bare JSON array, so the text is parsed directly instead of through
        // json().
        JSONArray rps = new JSONArray(customer.call("GET", "operation/rp", null).text);
        assertEquals(1, rps.length());
        assertEquals(customer.company, rps.getJSONObject(0).getString("company"));

        assertEquals("Shop", customer.call("GET", "configuration/rp?rpId=" + rpId, null).json().getString("name"));
        // The PATCH sends only a new name and empty packageNames. The description it leaves out is
        // kept, as the next assertions show.
        JSONObject patched = customer.call("PATCH", "configuration/rp", new JSONObject().put("rpId", rpId).put("name", "Store")
                .put("packageNames", new JSONObject())).json();
        assertEquals("Store", patched.getString("name"));
        assertEquals("a shop", patched.getString("description"));
        // Leaving out name fails with error_invalid_rp_name even though packageNames is present.
        assertEquals("error_invalid_rp_name", customer.call("PATCH", "configuration/rp", new JSONObject().put("rpId", rpId)
                .put("packageNames", new JSONObject())).message());
        // A package entry whose value is "AB:CD" is rejected with the content-type error.
        assertEquals("error_wrong_android_package_names_content_type", customer.call("PATCH", "configuration/rp", new JSONObject()
                .put("rpId", rpId).put("name", "Store").put("packageNames", new JSONObject().put("com.example.app", "AB:CD"))).message());
        // allowedKey 4 is accepted and read back. The value 9 below is rejected with
        // error_wrong_key_meta.
        assertEquals(200, customer.call("PATCH", "configuration/rp/allowedKey", new JSONObject().put("rpId", rpId).put("allowedKey", 4)).status);
        assertEquals(4, customer.call("GET", "configuration/rp?rpId=" + rpId, null).json().getInt("allowedKey"));
        assertEquals("error_wrong_key_meta", customer.call("PATCH", "configuration/rp/allowedKey",
                new JSONObject().put("rpId", rpId).put("allowedKey", 9)).message());

        Customer other = new Customer();
        // Another company's owner gets 403 and error_access_mismatch for this RP.
        Api foreign = other.call("GET", "configuration/rp?rpId=" + rpId, null);
        assertEquals(403, foreign.status);
        assertEquals("error_access_mismatch", foreign.message());

        JSONObject apiKey = customer.call("GET", "operation/apikey?rpId=" + rpId, null).json();
        // The public API path segment is read straight from the RP record in the database.
        String base = "/api/v2/" + relyingParty.getRpInfo(rpId).getString("apiPath");
        // counter.get() in the request below repeats the number just taken here, so the request
        // names the imported serial.
        Api.knownSerial("CSN-RP" + counter.incrementAndGet());
        JSONObject request = new JSONObject().put("user", new JSONObject().put("name", "end@example.com"))
                .put("authenticatorSelection", new JSONObject().put("authenticatorAttachment", "platform")
                        .put("requireResidentKey", false).put("userVerification", "preferred"))
                .put("attestation", "none").put("serial", "CSN-RP" + counter.get());
        // The v2 options call is authenticated with the RP's API key in AT-X-KEY instead of a
        // console token.
        assertEquals(200, Api.call("POST", base + "/registration/options", "AT-X-KEY: " + apiKey.getString("token"), request).status);
        // FIDO2_ONLY_ATKEY_ALLOWED: v2_1 options too take the fixed cross-platform selection.
        assertEquals(200, customer.call("PATCH", "configuration/rp/allowedKey", new JSONObject().put("rpId", rpId).put("allowedKey", 0)).status);
        // residentKey is added to the v2_1 request. The request still asks for a platform key, yet
        // the answer holds cross-platform.
        request.getJSONObject("authenticatorSelection").put("residentKey", "preferred");
        Api v2_1 = Api.call("POST", base.replace("/v2/", "/v2_1/") + "/registration/options", "AT-X-KEY: " + apiKey.getString("token"), request);
        assertEquals(200, v2_1.status, v2_1.text);
        assertEquals("cross-platform", v2_1.json().getJSONObject("authenticatorSelection").getString("authenticatorAttachment"));

        // Deleting the RP also leaves no end users for it, which the last assertion checks
        // directly in the database.
        assertEquals(200, customer.call("DELETE", "operation/rp?rpId=" + rpId, null).status);
        assertEquals("error_not_find_rp", customer.call("GET", "configuration/rp?rpId=" + rpId, null).message());
        assertTrue(user.getUserInfoByAuthority(rpId, AuthFiRestResource.user_authority.USER_AUTHORITY_END_USER.getId(), true).isEmpty());
    }

    @Test
    void renewTheApiKey() throws Exception {
        Customer customer = new Customer();
        String rpId = customer.createRp("keys" + counter.incrementAndGet() + ".example.com").getString("rpId");
        String oldKey = customer.call("GET", "operation/apikey?rpId=" + rpId, null).json().getString("token");
        // The PATCH answers with the new key under apiKey, while GET returns it under token.
        String newKey = customer.call("PATCH", "operation/apikey", new JSONObject().put("rpId", rpId)).json().getString("apiKey");
        assertFalse(oldKey.equals(newKey));
        String users = "/api/v2/" + relyingParty.getRpInfo(rpId).getString("apiPath") + "/users?page=0&size=10";
        // Both the old and the new key are still accepted after the renewal.
        assertEquals(200, Api.call("GET", users, "AT-X-KEY: " + oldKey, null).status);
        assertEquals(200, Api.call("GET", users, "AT-X-KEY: " + newKey, null).status);
        // An unknown rpId such as "x" is rejected with error_invalid_rp_id.
        assertEquals("error_invalid_rp_id", customer.call("PATCH", "operation/apikey", new JSONObject().put("rpId", "x")).message());
    }

    @Test
    void allowedSubdomains() throws Exception {
        Customer customer = new Customer();
        String host = "sub" + counter.incrementAndGet() + ".example.com";
        String rpId = customer.createRp(host).getString("rpId");
        // The POST answers with the subdomain list, and the first entry's id is kept for the later
        // update and delete.
        JSONArray added = new JSONArray(customer.call("POST", "rp/allowedSubdomains",
                new JSONObject().put("rpId", rpId).put("newSubdomain", "login." + host)).text);
        String subdomainId = added.getJSONObject(0).getString("subdomainId");
        // Adding the same subdomain a second time fails with error_subdomain_already_exist.
        assertEquals("error_subdomain_already_exist", customer.call("POST", "rp/allowedSubdomains",
                new JSONObject().put("rpId", rpId).put("newSubdomain", "login." + host)).message());

        // The RP helper shared with RpApiTest takes the rpId, host and API key.
        RpApiTest.Rp rp = new RpApiTest.Rp(rpId, host, customer.call("GET", "operation/apikey?rpId=" + rpId, null).json().getString("token"));
        SoftAuthenticator authenticator = new SoftAuthenticator();
        rp.register("sub@example.com", authenticator, "none");
        // The assertion is made for the allowed subdomain's origin, not the RP host, and is
        // accepted. serviceUrl returns that host without a scheme.
        Api accepted = rp.call("POST", "/authentication/result",
                authenticator.assertion(rp.assertionOptions("sub@example.com"), "https://login." + host, 0x05));
        assertEquals(200, accepted.status, accepted.text);
        assertEquals("https://login." + host, "https://" + accepted.json().getString("serviceUrl"));

        // The subdomain is renamed by its id, and the list read next shows only the new name.
        customer.call("PATCH", "rp/allowedSubdomains", new JSONObject().put("subdomainId", subdomainId).put("newSubdomain", "id." + host));
        assertEquals("id." + host, new JSONArray(customer.call("GET", "rp/allowedSubdomains?rpId=" + rpId, null).text)
                .getJSONObject(0).getString("subdomainName"));
        // After the delete, the RP's subdomain list is empty.
        customer.call("DELETE", "rp/allowedSubdomains?subdomainId=" + subdomainId, null);
        assertEquals(0, new JSONArray(customer.call("GET", "rp/allowedSubdomains?rpId=" + rpId, null).text).length());
    }

    @Test
    void applyForActivationThenSetTheSubscription() throws Exception {
        Customer customer = new Customer();
        String host = "apply" + counter.incrementAndGet() + ".example.com";
        String rpId = customer.createRp(host).getString("rpId");
        // Applying puts the RP in the applying state and mails SYSTEM_EMAIL_RECEIVER a subject
        // that names the host.
        assertEquals(200, customer.call("POST", "operation/apply", new JSONObject().put("rpId", rpId)).status);
        assertEquals(AuthFiRestResource.rp_state.RP_STATE_APPLYING.getId(), relyingParty.getRpState(rpId).getInt("state"));
        assertTrue(mailTo(System.getenv("SYSTEM_EMAIL_RECEIVER")).getString("subject").contains(host));

        long now = Instant.now().toEpochMilli();
        // expires is one year after begins: 86400000 ms is one day, times 365.
        JSONObject subscription = new JSONObject().put("rpId", rpId).put("state", 1).put("begins", now).put("expires", now + 86400000L * 365)
                .put("trialLimit", 0);
        // A customer may not set its own subscription. Only the root token succeeds.
        assertEquals("error_access_mismatch", customer.call("PATCH", "operation/subscription", subscription).message());
        assertEquals(200, console("PATCH", "operation/subscription", rootToken, subscription).status);
        // The state 1 sent by root is stored as the RP's state.
        assertEquals(1, relyingParty.getRpState(rpId).getInt("state"));
        // put changes the shared object, so begins moves 400 days ahead, after expires at 365
        // days, and is rejected.
        assertEquals("error_invalid_subscription_date", console("PATCH", "operation/subscription", rootToken,
                subscription.put("begins", now + 86400000L * 400)).message());
    }

    @Test
    void statisticsCustomersAndSerialImport() throws Exception {
        Customer customer = new Customer();
        String host = "stats" + counter.incrementAndGet() + ".example.com";
        String rpId = customer.createRp(host).getString("rpId");
        String serial = "IMPORTED" + counter.incrementAndGet();
        // Serial import is for the root operator only. The root call returns each new serial in
        // added.
        assertEquals("error_access_mismatch", customer.call("POST", "keys", new JSONObject().put("serials", new JSONArray().put(serial))).message());
        assertEquals(serial, console("POST", "keys", rootToken, new JSONObject().put("serials", new JSONArray().put(serial)))
                .json().getJSONArray("added").getString(0));

        RpApiTest.Rp rp = new RpApiTest.Rp(rpId, host, customer.call("GET", "operation/apikey?rpId=" + rpId, null).json().getString("token"));
        // An end user registers with the imported serial through the RP's public API.
        JSONObject options = rp.call("POST", "/registration/options", rp.registrationRequest("stat@example.com", serial)).json();
        assertEquals(200, rp.call("POST", "/registration/result", new SoftAuthenticator().register(options, "none", "https://" + host, 0x05)).status);

        // The job runs synchronously, with no scheduler context.
        new StatisticsCronJob().execute(null);
        // Logins at another host this month are counted beside the RP's own, as "others".
        LocalDate today = LocalDate.now();
        SubScriberHelpers.OperationSubscriber<InsertOneResult> others = new SubScriberHelpers.OperationSubscriber<>();
        // A row for another host this month is written straight into rp_subdomainauthcounts.
        WebAuthnServer.getInstance().mongoStorage.rp_subdomainauthcounts.insertOne(new Document("rpId", rpId)
                .append("year", today.getYear()).append("month", today.getMonthValue()).append("url", "elsewhere.example.net")
                .append("count", 3)).subscribe(others);
        // await blocks until the insert is done, so the statistics read below include it.
        others.await();
        JSONObject statistics = customer.call("GET", "statistics?rpId=" + rpId + "&year=" + today.getYear(), null).json();
        assertEquals(1, statistics.getJSONArray("statistics").getJSONObject(0).getInt("users"));
        assertEquals(1, statistics.getJSONArray("rp_statistics").getJSONObject(0).getInt("userSum"));
        // loginCounts holds one entry per month, indexed from zero, so March is at index 2.
        JSONObject thisMonth = statistics.getJSONArray("loginCounts").getJSONObject(today.getMonthValue() - 1);
        // The host's count of 1 comes from the job run above, and the others count of 3 comes from
        // the row inserted after it.
        assertEquals(1, thisMonth.getInt(host), statistics.toString());
        assertEquals(3, thisMonth.getInt("others"), statistics.toString());
        // An RP whose subscription has not begun yet leaves its company in the list.
        String laterRpId = customer.createRp("later" + counter.incrementAndGet() + ".example.com").getString("rpId");
        SubScriberHelpers.OperationSubscriber<UpdateResult> later = new SubScriberHelpers.OperationSubscriber<>();
        // Every subscription log row of the later RP is moved to begin one day from now.
        WebAuthnServer.getInstance().mongoStorage.subscriptionlog.updateMany(Filters.eq("rpId", laterRpId),
                Updates.set("begins", Instant.now().toEpochMilli() + 86400000L)).subscribe(later);
        later.await();
        // The customer list is a bare array and is checked only by a substring match on the
        // company name.
        JSONArray customers = new JSONArray(console("GET", "customers", rootToken, null).text);
        assertTrue(customers.toString().contains(customer.company));
        assertEquals("error_access_mismatch", customer.call("GET", "customers", null).message());
    }
}
