/*
 * Opens a MongoDB connection with the reactive-streams driver and prepares the collections of one
 * database. Static initialization builds a single client from environment variables for the
 * cluster URL, user, password and database name, and every instance resolves its public collection
 * handles from that shared client. The methods create lookup indexes and time-to-live indexes on a
 * createAt field. Each request is a publisher that does nothing until a PrintStringSubscriber
 * subscribes, and each method calls await before it returns. Private JSON strings record the
 * fields, with their default values and types, of the documents the collections hold.
 */
package demo.webauthn;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.reactivestreams.client.MongoClient;
import com.mongodb.reactivestreams.client.MongoClients;
import com.mongodb.reactivestreams.client.MongoCollection;
import com.mongodb.reactivestreams.client.MongoDatabase;

import demo.webauthn.SubScriberHelpers.PrintStringSubscriber;
import demo.webauthn.data.CredentialRegistration;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the shared database client, the collection names, the collection handles and the index
 * setup; callers reach the collections through the public fields and run the index methods when
 * they need them.
 */
public class MongoDBRegistrationStorage {

    /**
     * Guava in-memory cache keyed by a string, holding sets of credential registrations; it keeps
     * at most 1000 keys, and a key is evicted one day after it was last read or written.
     */
    private final Cache<String, Set<CredentialRegistration>> storage = CacheBuilder.newBuilder()
        .maximumSize(1000)
        .expireAfterAccess(1, TimeUnit.DAYS)
        .build();

    private static final Logger logger = LoggerFactory.getLogger(MongoDBRegistrationStorage.class);

    // MongoDB
    private static final String dbHost1 = "localhost:27017";
    private static final String dbHost2 = "localhost:27017";
    private static final String dbHost3 = "localhost:27017";

    /**
     * Read once at class load from MONGODB_NAME. The same value names the database opened for the
     * collection fields and the database the credential authenticates against, so the user must be
     * defined in that database.
     */
    public static final String DB_NAME_FIDO =  System.getenv("MONGODB_NAME");

    /**
     * SCRAM-SHA-256 login built from MONGODB_USER and MONGODB_CRED. Because toCharArray is called
     * directly on the result of getenv, MONGODB_CRED must be set: if it is missing, static
     * initialization throws and the class cannot be loaded.
     */
    private static final MongoCredential credential = MongoCredential.createScramSha256Credential(System.getenv("MONGODB_USER"), DB_NAME_FIDO, System.getenv("MONGODB_CRED").toCharArray());

    // Not used by the client below, which connects via MONGODB_URL.
    private static final String dbHost = String.format("mongodb://%s, %s, %s/", dbHost1, dbHost2, dbHost3);
    private static final ConnectionString connectionString = new ConnectionString(dbHost);
    /**
     * Created once per class loader and shared by every instance. Only the cluster part of
     * MONGODB_URL, meaning hosts and topology, is applied through applyToClusterSettings;
     * authentication comes from the credential field set beside it.
     */
    private static MongoClient mongoClient =  MongoClients.create(MongoClientSettings.builder()
            .applyToClusterSettings(builder ->
                    builder.applyConnectionString(new ConnectionString(System.getenv("MONGODB_URL"))))
            .credential(credential)
            .build());

    // Constants
    public static final double SSID_INTERVAL = 5.0 * 60 * 1000; // 5 minutes
    /**
     * Derived in milliseconds as a double: 3.0 * 60 * 1000 = 180000.0. CheckChallenges casts it to
     * long, so register and verify options get a 180000 ms TTL, which the driver stores as 180
     * seconds.
     */
    public static final double CHALLENGE_INTERVAL = 3.0 * 60 * 1000; // 3 minutes
    /**
     * 0.5 * 60 * 1000 gives 30000.0 ms. Like the other intervals it is a double, so any use as a
     * driver duration needs a cast to long.
     */
    public static final double EXPIRE_BUFFER =  0.5 * 60 * 1000; // 0.5 minute
    /**
     * 10.0 * 60 * 1000 gives 600000.0 ms.
     */
    public static final double MAX_VALID_DURATION = 10.0 * 60 * 1000; // 10 minutes
    /**
     * 1.0 * 60 * 1000 gives 60000.0 ms.
     */
    public static final double MAX_SESSION_VALID_DURATION = 1.0 * 60 * 1000; // 1 minute

    // Collections
    public static final String DB_NAME_AUTHFI_FIDO = "authfifido";
    public static final String COLLECTION_NAME_APIKEYS = "apikeys";
    public static final String COLLECTION_NAME_APILOGS = "apilogs";
    public static final String COLLECTION_NAME_APPQRCODEINFOS = "appqrcodeinfos";
    public static final String COLLECTION_NAME_AUDITLOGS = "auditlogs";
    public static final String COLLECTION_NAME_AUTHLOGS = "authlogs";
    public static final String COLLECTION_NAME_COMPANIES = "companies";
    /**
     * MongoDB collection names are case- and spelling-sensitive, so "company" and "companies" are
     * separate collections; the company field below opens "companies".
     */
    public static final String COLLECTION_NAME_COMPANY = "company";
    public static final String COLLECTION_NAME_CREDENTIALS = "credentials";
    public static final String COLLECTION_NAME_CUSTOMER_MANAGEMENTS = "customer_managements";
    public static final String COLLECTION_NAME_INVOICES = "invoices";
    public static final String COLLECTION_NAME_REGISTEROPTIONS = "registeroptions";
    public static final String COLLECTION_NAME_RELYINGPARTIES = "relyingparties";
    public static final String COLLECTION_NAME_REPORTS = "reports";
    public static final String COLLECTION_NAME_RP_STATISTICS = "rp_statistics";
    public static final String COLLECTION_NAME_RPALLOWORIGINS = "rpalloworigins";
    /**
     * Differs from the name above only by case, so it is a separate collection on the server; the
     * rpalloworigins field uses the lowercase name.
     */
    public static final String COLLECTION_NAME_RPALLOWORIGINS2 = "RPAllowOrigins";
    public static final String COLLECTION_NAME_RP_SUBDOMAIN_AUTH_COUNTS = "rpsubdomainauthcounts";
    /**
     * Also a separate collection from the lowercase name above; rp_subdomainauthcounts is opened
     * with the lowercase one.
     */
    public static final String COLLECTION_NAME_RP_SUBDOMAIN_AUTH_COUNTS2 = "RpSubdomainAuthCounts";
    public static final String COLLECTION_NAME_STATISTICS = "statistics";
    public static final String COLLECTION_NAME_SUBSCRIPTIONLOGS = "subscriptionlogs";
    public static final String COLLECTION_NAME_SUBS_NOTIFIES = "subsnotifies";
    /**
     * The subsNotify field does not use this name. It opens COLLECTION_NAME_SUBS_NOTIFIES,
     * "subsnotifies".
     */
    public static final String COLLECTION_NAME_SUBS_NOTIFY = "subsNotify";
    public static final String COLLECTION_NAME_TEMPS = "temps";
    /**
     * The temp field opens "temps", not this name.
     */
    public static final String COLLECTION_NAME_TEMP = "temp";
    public static final String COLLECTION_NAME_TOKENS = "tokens";
    public static final String COLLECTION_NAME_USERS = "users";
    public static final String COLLECTION_NAME_USTATEHISTORIES = "ustatehistories";
    /**
     * The ustatehistory field opens "ustatehistories", not this name.
     */
    public static final String COLLECTION_NAME_USTATEHISTORY = "ustatehistory";
    public static final String COLLECTION_NAME_VERIFYOPTIONS = "verifyoptions";
    public static final String COLLECTION_NAME_SESSIONIDS = "sessionids";
    public static final String COLLECTION_NAME_HOTKEYS = "hotkeys";
    public static final String COLLECTION_NAME_LICHISTORIES = "lichistories";
    public static final String COLLECTION_NAME_LICDESCRIPTIONS = "licdescriptions";

    // MongoDB Collections ---
    public final MongoDatabase mongoDatabase = mongoClient.getDatabase(DB_NAME_FIDO);
    /**
     * Each handle is resolved when an instance is constructed, from the database named by
     * MONGODB_NAME. Getting a handle does not create anything on the server; MongoDB creates a
     * collection on the first write or index build against it.
     */
    public final MongoCollection<Document> auditlogs = mongoDatabase.getCollection(COLLECTION_NAME_AUDITLOGS);
    public final MongoCollection<Document> authlogs = mongoDatabase.getCollection(COLLECTION_NAME_AUTHLOGS);
    public final MongoCollection<Document> credentials = mongoDatabase.getCollection(COLLECTION_NAME_CREDENTIALS);
    public final MongoCollection<Document> registeroptions = mongoDatabase.getCollection(COLLECTION_NAME_REGISTEROPTIONS);
    public final MongoCollection<Document> sessionids = mongoDatabase.getCollection(COLLECTION_NAME_SESSIONIDS);
    public final MongoCollection<Document> tokens = mongoDatabase.getCollection(COLLECTION_NAME_TOKENS);
    public final MongoCollection<Document> users = mongoDatabase.getCollection(COLLECTION_NAME_USERS);
    public final MongoCollection<Document> verifyoptions = mongoDatabase.getCollection(COLLECTION_NAME_VERIFYOPTIONS);
    public final MongoCollection<Document> hotkeys = mongoDatabase.getCollection(COLLECTION_NAME_HOTKEYS);
    /**
     * Opens "appqrcodeinfos"; CheckAppQRCode puts the TTL index on this handle.
     */
    public final MongoCollection<Document> appqrcodeinfo = mongoDatabase.getCollection(COLLECTION_NAME_APPQRCODEINFOS);

    public final MongoCollection<Document> relyingparty = mongoDatabase.getCollection(COLLECTION_NAME_RELYINGPARTIES);
    public final MongoCollection<Document> subscriptionlog = mongoDatabase.getCollection(COLLECTION_NAME_SUBSCRIPTIONLOGS);
    /**
     * Bound to the lowercase "rpalloworigins" collection, so documents in "RPAllowOrigins" are not
     * reached through this field.
     */
    public final MongoCollection<Document> rpalloworigins = mongoDatabase.getCollection(COLLECTION_NAME_RPALLOWORIGINS);

    /**
     * Field names here are singular while the collections are plural: company opens "companies",
     * temp opens "temps" and ustatehistory opens "ustatehistories".
     */
    public final MongoCollection<Document> company = mongoDatabase.getCollection(COLLECTION_NAME_COMPANIES);
    public final MongoCollection<Document> temp = mongoDatabase.getCollection(COLLECTION_NAME_TEMPS);
    public final MongoCollection<Document> ustatehistory = mongoDatabase.getCollection(COLLECTION_NAME_USTATEHISTORIES);
    public final MongoCollection<Document> apikey = mongoDatabase.getCollection(COLLECTION_NAME_APIKEYS);
    public final MongoCollection<Document> apilog = mongoDatabase.getCollection(COLLECTION_NAME_APILOGS);
    public final MongoCollection<Document> reports = mongoDatabase.getCollection(COLLECTION_NAME_REPORTS);
    public final MongoCollection<Document> statistics = mongoDatabase.getCollection(COLLECTION_NAME_STATISTICS);
    public final MongoCollection<Document> customermanagements = mongoDatabase.getCollection(COLLECTION_NAME_CUSTOMER_MANAGEMENTS);

    /**
     * Monthly per-RP figures; CreateIndex gives this collection separate single-field indexes on
     * year, month and done.
     */
    public final MongoCollection<Document> rp_statistics = mongoDatabase.getCollection(COLLECTION_NAME_RP_STATISTICS);
    public final MongoCollection<Document> rp_subdomainauthcounts = mongoDatabase.getCollection(COLLECTION_NAME_RP_SUBDOMAIN_AUTH_COUNTS);

    public final MongoCollection<Document> invoices = mongoDatabase.getCollection(COLLECTION_NAME_INVOICES);
    /**
     * Opens "subsnotifies", as the field name matches neither string constant exactly.
     */
    public final MongoCollection<Document> subsNotify = mongoDatabase.getCollection(COLLECTION_NAME_SUBS_NOTIFIES);

    public final MongoCollection<Document> lichistories = mongoDatabase.getCollection(COLLECTION_NAME_LICHISTORIES);
    /**
     * Opens "licdescriptions"; CreateIndex indexes it on createTime, newest first.
     */
    public final MongoCollection<Document> licDescriptions = mongoDatabase.getCollection(COLLECTION_NAME_LICDESCRIPTIONS);
    // MongoDB Collections ---


    // Document templates for the collections above
    private static String Credentials = "{" +
            "\"id\":\"\", " +
            "\"uid\":\"\", " +
            "\"rpId\":\"\", " +
            "\"type\":\"\", " +
            "\"name\":\"\", " +
            "\"residentKey\":false, " +
            "\"publicKey\":\"\", " +
            "\"aaguid\":\"\", " +
            "\"attestationStatementSummary\":\"\", " +
            "\"signCount\":0, " +
            "\"createTime\":0, " +
            "\"updateTime\":0" +
            "}";

    /**
     * As in the other templates, each default value shows a field's type: strings start as "",
     * numbers and times as 0, flags as false and lists as [].
     */
    private static String Users = "{" +
            "\"id\":\"\", " +
            "\"name\":\"\", " +
            "\"authority\":0, " +
            "\"rpId\":\"\", " +
            "\"createTime\":0, " +
            "\"updateTime\":0, " +
            "\"state\":0, " +
            "\"seed\":\"\"" +
            "}";

    /**
     * A token document links a value to a user id. CheckTokens times its removal from createAt,
     * which is not among these fields, so a stored token needs a date-typed createAt to expire.
     */
    private static String Tokens = "{" +
            "\"value\":\"\", " +
            "\"uid\":\"\", " +
            "\"expires\":0" +
            "}";

    /**
     * Nests user, rp and authenticatorSelection objects in the shape of WebAuthn creation options.
     * Documents are found by token, which CreateIndex indexes, and expire through the createAt TTL
     * set up in CheckChallenges.
     */
    private static String RegisterOptions = "{" +
            "\"token\":\"\", " +
            "\"user\": {\"id\": \"\", \"name\": \"\"} , " +
            "\"rp\": {\"id\": \"\", \"name\": \"\"}, " +
            "\"authenticatorSelection\": {\"authenticatorAttachment\": \"\", \"residentKey\": \"\", " +
            "\"requireResidentKey\": false, \"userVerification\": \"\"},  " +
            "\"attestation\":\"\", " +
            "\"info\":\"\", " +
            "\"expires\":0" +
            "}";

    /**
     * Holds assertion options looked up by token. Unlike the register template, user and
     * registeredKeys are flat strings rather than objects.
     */
    private static String VerifyOptions = "{" +
            "\"token\":\"\", " +
            "\"rp\": {\"id\": \"\", \"name\": \"\"}, " +
            "\"user\":\"\", " +
            "\"registeredKeys\":\"\", " +
            "\"userVerification\":\"\", " +
            "\"info\":\"\", " +
            "\"expires\":0" +
            "}";

    /**
     * challenge defaults to an empty array, and expiredIn to a number.
     */
    private static String SessionIds = "{" +
            "\"id\":\"\", " +
            "\"challenge\":[], " +
            "\"expiredIn\":0, " +
            "\"uid\":\"\", " +
            "\"uname\":\"\", " +
            "\"udisplay\":\"\", " +
            "\"cid\":\"\", " +
            "\"state\":0" +
            "}";

    /**
     * authlogs table in MongoDB
     */
    private static String AuthLogs = "{" +
            "\"ip\":\"\", " +
            "\"time\":0, " +
            "\"rpId\":\"\", " +
            "\"cid\":\"\", " +
            "\"action\":0, " +
            "\"result\":false, " +
            "\"uid\":\"\", " +
            "\"note\":\"\", " +
            "\"serviceURL\":\"\"" +
            "}";

    /**
     * auditlogs table in MongoDB
     */
    private static String Auditlogs = "{" +
            "\"ip\":\"\", " +
            "\"time\":0,  " +
            "\"rpId\":\"\", " +
            "\"company\":\"\", " +
            "\"uid\":\"\", " +
            "\"action\":\"\", " +
            "\"result\":false,  " +
            "\"note\":\"\"" +
            "}";

    private static String Hotkeys = "{" +
            "\"hotkey\": {\"hotkey1\": 0, \"hotkey2\": \"\", \"hotkey3\": \"\"}, " +  // hotkey list
            "\"hotkeyCreateTime\":0, " +  // hotkey Create Time
            "\"recoverCode\":\"\", " +  // recoverCode list
            "\"recoverCodeCreateTime\":0" +  // recoverCode Create Time
            "}";

    /**
     * Carries its own expires number, but the server removes these documents through the 20-minute
     * createAt TTL from CheckAppQRCode, regardless of expires.
     */
    private static String AppQRCodeInfos = "{" +
            "\"rpId\":\"\", " +
            "\"uid\":\"\", " +
            "\"action\":\"\", " +
            "\"token\":\"\", " +
            "\"image\":\"\", " +
            "\"expires\": 0, " +
            "\"result\":\"\", " +
            "\"message\":\"\", " +
            "\"access\":\"\", " +
            "\"credential_id\":\"\"" +
            "}";

    /**
     * relyingparty
     */
    private static String RelyingParties = "{" +
            "\"origin\":\"\", " +
            "\"name\":\"\", " +
            "\"description\":\"\", " +
            "\"createTime\":0, " +
            "\"apiPath\":\"\", " +
            "\"updateTime\": 0, " +
            "\"state\":0, " +
            "\"trialLimit\":0, " +
            "\"company\":\"\",  " +
            "\"charge_fee\":0,  " +
            "\"charge_currency\":0,  " +
            "\"allowedKey\":0, " +
            "\"allowedPackageNames\":\"\"" +
            "}";

    /**
     * subscriptionlog
     */
    private static String SubscriptionLogs = "{" +
            "\"rpId\":\"\", " +
            "\"uid\":\"\", " +
            "\"begins\":0, " +
            "\"expires\":0, " +
            "\"time\":0, " +
            "\"state\": 0, " +
            "\"trialLimit\":0, " +
            "\"charge_fee\":0, " +
            "\"charge_currency\":0" +
            "}";

    /**
     * RPAllowOrigins for SubDomain URL settings
     */
    private static String RPAllowOrigins = "{" +
            "\"rpId\":\"\", " +
            "\"subdomainId\":\"\", " +
            "\"subdomainName\":\"\"" +
            "}";


    private static String Companies = "{" +
            "\"name\":\"\", " +   // 会社名
            "\"timezone\":\"\", " + // タイムゾーン
            "\"url\":\"\", " +  // 会社URL
            "\"owner\":\"\", " + // オーナー
            "\"manager\":[], " + // 会社スタッフ
            "\"createTime\": 0, " + // 登録時間
            "\"updateTime\":0, " + // 変更時間
            "\"state\":0" +
            "}";

    /**
     * temp
     *
     * Temporary Registration
     */
    private static String Temps = "{" +
            "\"type\":\"\", " +
            "\"email\":\"\", " +
            "\"company\":\"\", " +
            "\"country\":\"\", " +
            "\"companyWebsite\":\"\", " +
            "\"code\": 0, " +
            "\"expires\":0, " +
            "\"time\":0" +
            "}";

    /**
     * ustatehistories table in MongoDB
     */
    private static String UStateHistories = "{" +
            "\"rpId\":\"\", " +
            "\"uid\":\"\", " +
            "\"time\":0, " +
            "\"newState\":0" +
            "}";


    /**
     * deleteAt starts at 0. This matters to CheckAPIKey, whose TTL index only covers keys with
     * deleteAt above 0, so a fresh key is never removed automatically.
     */
    private static String ApiKeys = "{" +
            "\"token\":\"\", " +
            "\"rpId\":\"\", " +
            "\"expires\":0, " +
            "\"deleteAt\":0" +
            "}";

    private static String ApiLogs = "{" +
            "\"id\":\"\", " +    // ApiのトークンID
            "\"time\":\"\", " + // アクセスタイム
            "\"rpId\":\"\", " + // RP ID
            "\"action\":\"\" " +  // RESTful API
            "\"result\":false, " + // 結果
            "\"note\":\"\"" + // ノート
            "}";

    /**
     * reports
     */
    private static String Reports = "{" +
            "\"taskId\":\"\", " +
            "\"rpId\":\"\", " +
            "\"company\":\"\", " +
            "\"reportType\":0, " +
            "\"reportFormat\":0, " +
            "\"data\":\"\", " +
            "\"result\":0, " +
            "\"beginTime\":0, " +
            "\"EndTime\":0, " +
            "\"Time\":0" +
            "}";

    /**
     * statistics
     */
    private static String Statistics = "{" +
            "\"rpId\":\"\", " +
            "\"origin\":\"\", " +
            "\"state\":0, " +
            "\"company\":\"\", " +
            "\"users\":0, " +
            "\"keys\":0, " +
            "\"authentications\":0, " +
            "\"period\":\"\", " +
            "\"createdAt\":0, " +
            "\"time\":0, " +
            "\"expires\":0 " +
            "}";

    /**
     * Customer Management
     */
    private static String CustomerManagements = "{" +
            "\"name\":\"\", " +
            "\"owner\":\"\", " +
            "\"createTime\":0, " +
            "\"rps\":[], " +
            "\"userTotal\":0, " +
            "\"keyTotal\":0, " +
            "\"authTotal\":0" +
            "}";

    /**
     * rp_statistics
     */
    private static String RpStatistics = "{" +
            "\"rpId\":\"\", " +
            "\"year\":0, " +                     // 年月
            "\"month\":0, " +                    // 年月
            "\"newUserSum\":0, " +               // 月別新規ユーザ
            "\"userSum\":0, " +                  // 月別ユーザ
            "\"credentialSum\":0, " +            // 月別キー
            "\"authLogSum\":0, " +               // 月別認証回数
            "\"done\":false " +
            "}";

    /**
     * rp_subdomainauthcounts
     */
    private static String RpSubdomainAuthCounts = "{" +
            "\"rpId\":\"\", " +
            "\"year\":0, " +                     // 年月
            "\"month\":0, " +                    // 年月
            "\"url\":\"\", " +
            "\"count\":0 " +
            "}";

    /**
     * invoices
     */
    private static String Invoices = "{" +
            "\"company\":\"\", " +
            "\"timezone\":\"\", " +
            "\"rpId\":\"\", " +
            "\"year\":0, " +
            "\"month\":0, " +
            "\"state\":0, " +
            "\"beginTime\":0, " +
            "\"endTime\":0, " +
            "\"pStart\":0, " +
            "\"pEnd\":0, " +
            "\"fee\":0, " +
            "\"unit\":0, " +
            "\"usersInPeriod\":0, " +
            "\"usersBeforePeriod\":0, " +
            "\"done\":false  " +
            "}";

    /**
     * One notification form per RP and year; CreateIndex indexes rpId on the subsNotify handle.
     */
    private static String SubsNotifies = "{" +
            "\"rpId\":\"\", " +
            "\"year\":0, " +
            "\"form\":\"\"" +
            "}";

    /**
     * Builds plain single-field indexes so lookups by these fields avoid collection scans. Asking
     * for an index whose keys and options match an existing one succeeds without change, so the
     * method can run at every startup.
     */
    public void CreateIndex() {
        // Subscribing is what sends the request to the server. await is called before the next
        // index is asked for, so the requests go out one at a time in the order written.
        PrintStringSubscriber s1 = new PrintStringSubscriber();
        // Indexes.ascending("token") builds the key {token: 1}; with no IndexOptions the server
        // names it "token_1".
        registeroptions.createIndex(Indexes.ascending("token")).subscribe(s1);
        s1.await();
        PrintStringSubscriber s2 = new PrintStringSubscriber();
        verifyoptions.createIndex(Indexes.ascending("token")).subscribe(s2);
        s2.await();
        PrintStringSubscriber s31 = new PrintStringSubscriber();
        // users gets two separate indexes, on id and on rpId, rather than one compound index, so a
        // query on both fields uses one of them and filters the rest.
        users.createIndex(Indexes.ascending("id")).subscribe(s31);
        s31.await();
        PrintStringSubscriber s41 = new PrintStringSubscriber();
        users.createIndex(Indexes.ascending("rpId")).subscribe(s41);
        s41.await();
        // user state history
        PrintStringSubscriber s51 = new PrintStringSubscriber();
        // The key is "uId" with a capital I. MongoDB field names are case-sensitive, so this index
        // covers only documents that store that exact field.
        ustatehistory.createIndex(Indexes.ascending("uId")).subscribe(s51);
        s51.await();
        PrintStringSubscriber s61 = new PrintStringSubscriber();
        ustatehistory.createIndex(Indexes.ascending("rpId")).subscribe(s61);
        s61.await();
        PrintStringSubscriber s71 = new PrintStringSubscriber();
        ustatehistory.createIndex(Indexes.ascending("time")).subscribe(s71);
        s71.await();
        PrintStringSubscriber s9 = new PrintStringSubscriber();
        // credentials is indexed by uid and by rpId, the fields the Credentials template gives for
        // the owning user and relying party.
        credentials.createIndex(Indexes.ascending("uid")).subscribe(s9);
        s9.await();
        PrintStringSubscriber s101 = new PrintStringSubscriber();
        credentials.createIndex(Indexes.ascending("rpId")).subscribe(s101);
        s101.await();
        PrintStringSubscriber s111 = new PrintStringSubscriber();
        company.createIndex(Indexes.ascending("name")).subscribe(s111);
        s111.await();
        PrintStringSubscriber s121 = new PrintStringSubscriber();
        // relyingparty gets four single-field indexes: origin, apiPath, state and company.
        relyingparty.createIndex(Indexes.ascending("origin")).subscribe(s121);
        s121.await();
        PrintStringSubscriber s131 = new PrintStringSubscriber();
        relyingparty.createIndex(Indexes.ascending("apiPath")).subscribe(s131);
        s131.await();
        PrintStringSubscriber s141 = new PrintStringSubscriber();
        relyingparty.createIndex(Indexes.ascending("state")).subscribe(s141);
        s141.await();
        PrintStringSubscriber s151 = new PrintStringSubscriber();
        relyingparty.createIndex(Indexes.ascending("company")).subscribe(s151);
        s151.await();
        PrintStringSubscriber s161 = new PrintStringSubscriber();
        rpalloworigins.createIndex(Indexes.ascending("rpId")).subscribe(s161);
        s161.await();
        PrintStringSubscriber s171 = new PrintStringSubscriber();
        rpalloworigins.createIndex(Indexes.ascending("subdomainId")).subscribe(s171);
        s171.await();
        PrintStringSubscriber s181 = new PrintStringSubscriber();
        reports.createIndex(Indexes.ascending("taskId")).subscribe(s181);
        s181.await();
        PrintStringSubscriber s191 = new PrintStringSubscriber();
        apikey.createIndex(Indexes.ascending("token")).subscribe(s191);
        s191.await();
        PrintStringSubscriber s201 = new PrintStringSubscriber();
        apikey.createIndex(Indexes.ascending("rpId")).subscribe(s201);
        s201.await();
        PrintStringSubscriber s211 = new PrintStringSubscriber();
        // authlogs gets single-field indexes on time, rpId, uid, action and result, one request
        // each, awaited in turn.
        authlogs.createIndex(Indexes.ascending("time")).subscribe(s211);
        s211.await();
        PrintStringSubscriber s221 = new PrintStringSubscriber();
        authlogs.createIndex(Indexes.ascending("rpId")).subscribe(s221);
        s221.await();
        PrintStringSubscriber s231 = new PrintStringSubscriber();
        authlogs.createIndex(Indexes.ascending("uid")).subscribe(s231);
        s231.await();
        PrintStringSubscriber s241 = new PrintStringSubscriber();
        authlogs.createIndex(Indexes.ascending("action")).subscribe(s241);
        s241.await();
        PrintStringSubscriber s251 = new PrintStringSubscriber();
        authlogs.createIndex(Indexes.ascending("result")).subscribe(s251);
        s251.await();
        PrintStringSubscriber s261 = new PrintStringSubscriber();
        apilog.createIndex(Indexes.ascending("rpId")).subscribe(s261);
        s261.await();
        PrintStringSubscriber s271 = new PrintStringSubscriber();
        auditlogs.createIndex(Indexes.ascending("rpId")).subscribe(s271);
        s271.await();
        PrintStringSubscriber s281 = new PrintStringSubscriber();
        // Same key as the uid index requested above. The server treats a request identical to an
        // existing index as already satisfied.
        authlogs.createIndex(Indexes.ascending("uid")).subscribe(s281);
        s281.await();
        // rp_statistics Collection Index
        PrintStringSubscriber s291 = new PrintStringSubscriber();
        rp_statistics.createIndex(Indexes.ascending("year")).subscribe(s291);
        s291.await();
        PrintStringSubscriber s301 = new PrintStringSubscriber();
        rp_statistics.createIndex(Indexes.ascending("month")).subscribe(s301);
        s301.await();
        PrintStringSubscriber s311 = new PrintStringSubscriber();
        rp_statistics.createIndex(Indexes.ascending("done")).subscribe(s311);
        s311.await();
        // rp_subdomainauthcounts Index
        PrintStringSubscriber s321 = new PrintStringSubscriber();
        rp_subdomainauthcounts.createIndex(Indexes.ascending("rpId")).subscribe(s321);
        s321.await();
        PrintStringSubscriber s331 = new PrintStringSubscriber();
        rp_subdomainauthcounts.createIndex(Indexes.ascending("year")).subscribe(s331);
        s331.await();
        PrintStringSubscriber s341 = new PrintStringSubscriber();
        rp_subdomainauthcounts.createIndex(Indexes.ascending("month")).subscribe(s341);
        s341.await();
        // invoices Collection
        PrintStringSubscriber s351 = new PrintStringSubscriber();
        invoices.createIndex(Indexes.ascending("rpId")).subscribe(s351);
        s351.await();
        // subsNotify Collection
        PrintStringSubscriber s361 = new PrintStringSubscriber();
        subsNotify.createIndex(Indexes.ascending("rpId")).subscribe(s361);
        s361.await();
        // subscription logs sorted by time, newest first
        PrintStringSubscriber s371 = new PrintStringSubscriber();
        // Indexes.descending builds {time: -1}. For a single-field index MongoDB can walk the
        // index in either direction, so it also serves ascending sorts.
        subscriptionlog.createIndex(Indexes.descending("time")).subscribe(s371);
        s371.await();
        // licence descriptions sorted by createTime, newest first
        PrintStringSubscriber s381 = new PrintStringSubscriber();
        licDescriptions.createIndex(Indexes.descending("createTime")).subscribe(s381);
        s381.await();

    }

    public void CheckSessions() {
    }

    /**
     * Adds time-to-live indexes to registeroptions and verifyoptions. Both requests are subscribed
     * before either await, so the two index builds can run on the server at the same time, and the
     * method returns only after both awaits.
     */
    public void CheckChallenges() {
        PrintStringSubscriber subscriber1 = new PrintStringSubscriber();
        PrintStringSubscriber subscriber2 = new PrintStringSubscriber();

        // expireAfter takes 180000 ms and stores it as expireAfterSeconds 180. The server's TTL
        // monitor deletes a document once its createAt date is more than 180 seconds old.
        // Documents without a date-typed createAt are never removed, and the monitor runs about
        // once a minute, so deletion can lag.
        registeroptions.createIndex(Indexes.ascending("createAt"),
                new IndexOptions().expireAfter((long)CHALLENGE_INTERVAL, TimeUnit.MILLISECONDS))
                .subscribe(subscriber1);
        verifyoptions.createIndex(Indexes.ascending("createAt"),
                new IndexOptions().expireAfter((long)CHALLENGE_INTERVAL, TimeUnit.MILLISECONDS))
                .subscribe(subscriber2);

        subscriber1.await();
        subscriber2.await();
    }

    /**
     * Token documents are deleted once createAt is 5 minutes old, which is expireAfterSeconds 300,
     * removed at the next TTL pass after that.
     */
    public void CheckTokens() {
        PrintStringSubscriber subscriber = new PrintStringSubscriber();
        tokens.createIndex(Indexes.ascending("createAt"),
                new IndexOptions().expireAfter(5L, TimeUnit.MINUTES))
                .subscribe(subscriber);
        subscriber.await();
    }


    public void CheckTemp() {
        PrintStringSubscriber subscriber = new PrintStringSubscriber();
        // temporary entries expire 10 minutes after createAt
        temp.createIndex(Indexes.ascending("createAt"),
                new IndexOptions().expireAfter(10L, TimeUnit.MINUTES))
                .subscribe(subscriber);
        subscriber.await();
    }

    /**
     * Builds a partial TTL index: only documents that match the filter are in the index, and only
     * indexed documents can expire.
     */
    public void CheckAPIKey() {
        PrintStringSubscriber subscriber = new PrintStringSubscriber();
        // API keys marked deleted (deleteAt > 0) expire 1 hour after createAt
        Bson filterExp = Filters.gt("deleteAt", 0);
        IndexOptions ttl = new IndexOptions()
                .partialFilterExpression(filterExp);
        // IndexOptions setters change the same object they return, so setting expireAfter on ttl
        // after the filter still applies both to the index created below.
        ttl.expireAfter(1L, TimeUnit.HOURS);
        apikey.createIndex(Indexes.ascending("createAt"), ttl)
                .subscribe(subscriber);
        subscriber.await();
    }

    /**
     * No filter here, so every appqrcodeinfo document with a date-typed createAt is deleted 20
     * minutes, 1200 seconds, after that time.
     */
    public void CheckAppQRCode() {
        PrintStringSubscriber s = new PrintStringSubscriber();
        IndexOptions ttl = new IndexOptions();
        ttl.expireAfter(20L, TimeUnit.MINUTES);
        appqrcodeinfo.createIndex(Indexes.ascending("createAt"), ttl)
                .subscribe(s);
        s.await();
    }

    /**
     * Like CheckAPIKey, this uses a partial filter so only some documents expire: those whose
     * state equals 1.
     */
    public void CheckLicHistory() {
        PrintStringSubscriber subscriber = new PrintStringSubscriber();

        // Only an exact match counts. A history with state 0 or 2 is kept, and if it is later
        // updated to state 1 it joins the index. Its age is still measured from createAt, so a
        // record already older than 10 minutes is deleted on the next TTL pass.
        Bson filterExp = Filters.eq("state", 1);
        IndexOptions ttl = new IndexOptions()
                .partialFilterExpression(filterExp);
        ttl.expireAfter(10L, TimeUnit.MINUTES);
        // Histories with state 1 expire 10 minutes after createAt.
        lichistories.createIndex(Indexes.ascending("createAt"), ttl)
                .subscribe(subscriber);
        subscriber.await();
    }
}
