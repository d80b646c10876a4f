/*
 * Checks the program's storage against the running MongoDB: the console RP and root user after
 * start-up, a refused login with a wrong password, and OperationSubscriber.await rethrowing a
 * driver error. StandIns.start runs first and is shared with RpApiTest.
 */
package demo.webauthn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.MongoSecurityException;
import com.mongodb.MongoWriteException;
import com.mongodb.client.result.InsertOneResult;
import com.mongodb.reactivestreams.client.MongoClient;
import com.mongodb.reactivestreams.client.MongoClients;

import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StorageTest {

    @BeforeAll
    static void start() throws Exception {
        StandIns.start();
    }

    @Test
    void startCreatesTheConsoleRpAndItsRootUser() throws Exception {
        // The console RP is found by the SERVER_URL origin and its root user by ROOT_EMAIL plus
        // the root authority's name; the stored authority is that enum's numeric id.
        JSONObject consoleRp = relyingParty.getRpInfoByOrigin(System.getenv("SERVER_URL"));
        assertEquals(App.OPERATOR_COMPANY, consoleRp.getString("company"));
        Document root = user.getRpUserInfoByName(consoleRp.getString("_id"), System.getenv("ROOT_EMAIL"),
                AuthFiRestResource.user_authority.USER_AUTHORITY_ROOT.name());
        assertEquals(AuthFiRestResource.user_authority.USER_AUTHORITY_ROOT.getId(), root.getInteger("authority"));
    }

    @Test
    void loginWithAWrongPasswordIsRefused() {
        // A SCRAM-SHA-256 credential with the right user and database but another password. The
        // 5-second server selection timeout keeps the failing attempt from waiting long.
        MongoCredential wrong = MongoCredential.createScramSha256Credential(System.getenv("MONGODB_USER"),
                System.getenv("MONGODB_NAME"), "not-the-password".toCharArray());
        try (MongoClient client = MongoClients.create(MongoClientSettings.builder()
                .applyToClusterSettings(builder -> builder.applyConnectionString(new ConnectionString(System.getenv("MONGODB_URL")))
                        .serverSelectionTimeout(5, TimeUnit.SECONDS))
                .credential(wrong).build())) {
            SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
            client.getDatabase(System.getenv("MONGODB_NAME")).getCollection("users").find().subscribe(subscriber);
            // await surfaces the driver error as it is: the thrown class is exactly
            // MongoSecurityException, not a wrapper.
            RuntimeException refused = assertThrows(RuntimeException.class, subscriber::await);
            assertEquals(MongoSecurityException.class, refused.getClass());
        }
    }

    @Test
    void awaitRethrowsADriverError() throws Exception {
        // Inserting the same _id twice makes the second insert fail with a duplicate-key error,
        // which await rethrows as MongoWriteException.
        Document twice = new Document("_id", "same-id");
        SubScriberHelpers.OperationSubscriber<InsertOneResult> first = new SubScriberHelpers.OperationSubscriber<>();
        WebAuthnServer.getInstance().mongoStorage.temp.insertOne(twice).subscribe(first);
        first.await();
        SubScriberHelpers.OperationSubscriber<InsertOneResult> second = new SubScriberHelpers.OperationSubscriber<>();
        WebAuthnServer.getInstance().mongoStorage.temp.insertOne(twice).subscribe(second);
        assertThrows(MongoWriteException.class, second::await);
    }
}
