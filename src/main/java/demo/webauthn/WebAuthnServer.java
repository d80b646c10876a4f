package demo.webauthn;

import com.authentrend.webauthn.extension.appid.InvalidAppIdException;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.result.InsertOneResult;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The one server instance: it opens the storage, sets up its indexes, and reads and writes the
 * licence description.
 */
public final class WebAuthnServer {
    private static final Logger logger = LoggerFactory.getLogger(WebAuthnServer.class);
    private static WebAuthnServer instance;

    public final MongoDBRegistrationStorage mongoStorage;

    private WebAuthnServer() {
        mongoStorage = new MongoDBRegistrationStorage();
        mongoStorage.CreateIndex();
        mongoStorage.CheckChallenges();
        mongoStorage.CheckTokens();
        mongoStorage.CheckTemp();
        mongoStorage.CheckAPIKey();
        mongoStorage.CheckAppQRCode();
        mongoStorage.CheckLicHistory();
        logger.info("MongoDB indexes created on database {}", MongoDBRegistrationStorage.DB_NAME_FIDO);
    }

    public static synchronized WebAuthnServer getInstance() throws InvalidAppIdException, CertificateException {
        if (instance == null) {
            instance = new WebAuthnServer();
        }
        return instance;
    }

    /** Loads the licence description of the console RP into Config. */
    public void readDescription() throws InvalidAppIdException, CertificateException {
        Config.setDesc(relyingParty.getLicenseData());
    }

    /** The newest licdescriptions document by createTime, or null when there is none. */
    public Document getLastLiDescriptionValue() {
        SubScriberHelpers.PrintDocumentSubscriber subscriber = new SubScriberHelpers.PrintDocumentSubscriber();
        mongoStorage.licDescriptions.find().sort(Sorts.descending("createTime")).limit(1).subscribe(subscriber);
        subscriber.await();
        return subscriber.get().isEmpty() ? null : subscriber.get().get(0);
    }

    /** Stores a description for time t, signed as setDescriptionCronJob checks it. */
    public void setLicDescriptions(long t) throws NoSuchAlgorithmException, InvalidKeyException {
        ObjectId id = new ObjectId();
        Document description = new Document("_id", id)
                .append("createTime", t)
                .append("description", setDescriptionCronJob.getHMACSHA256(String.valueOf(t) + id, System.getenv("HMAC_KEY")));
        SubScriberHelpers.OperationSubscriber<InsertOneResult> subscriber = new SubScriberHelpers.OperationSubscriber<>();
        mongoStorage.licDescriptions.insertOne(description).subscribe(subscriber);
        subscriber.await();
    }
}
