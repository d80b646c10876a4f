// Stand-in for the MongoDB server: mongo-java-server (in memory) with a SCRAM-SHA-256 login for
// MONGODB_USER / MONGODB_CRED, which the storage always uses and that server has none of.
// Run: java stubs.MongoStandIn (listens where MONGODB_URL points), or start() it in-process.
package stubs;

import com.mongodb.ConnectionString;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;

import io.netty.channel.Channel;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class MongoStandIn extends MemoryBackend {
    /**
     * MongoDB's SCRAM-SHA-256 default is 15000 iterations; this stub announces 4096 to each
     * client.
     */
    private static final int ITERATIONS = 4096;
    /** Commands a connection may send before it has logged in. */
    private static final Set<String> OPEN_COMMANDS = Set.of("hello", "isMaster", "ismaster", "buildInfo", "buildinfo",
            "ping", "saslStart", "saslContinue", "endSessions");

    private final String database;
    private final String user;
    private final String password;
    private final Set<Channel> loggedIn = ConcurrentHashMap.newKeySet();
    /** Per connection: client-first-message-bare, server-first-message and salt of the login under way. */
    private final Map<Channel, String[]> conversations = new ConcurrentHashMap<>();

    public MongoStandIn(String database, String user, String password) {
        this.database = database;
        this.user = user;
        this.password = password;
    }

    /** Serves a new in-memory database on host:port. */
    public static MongoServer start(String host, int port, String database, String user, String password) {
        MongoServer server = new MongoServer(new MongoStandIn(database, user, password));
        server.bind(host, port);
        return server;
    }

    public static void main(String[] args) {
        String hostPort = new ConnectionString(System.getenv("MONGODB_URL")).getHosts().get(0);
        String[] parts = hostPort.split(":");
        start(parts[0], parts.length > 1 ? Integer.parseInt(parts[1]) : 27017,
                System.getenv("MONGODB_NAME"), System.getenv("MONGODB_USER"), System.getenv("MONGODB_CRED"));
        System.out.println("MongoDB stand-in listening on " + hostPort);
    }

    @Override
    public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
        switch (command) {
            case "saslStart":
                return saslStart(channel, databaseName, query);
            case "saslContinue":
                return saslContinue(channel, query);
            default:
                if (!loggedIn.contains(channel) && !OPEN_COMMANDS.contains(command)) {
                    throw new MongoServerError(13, "Unauthorized", "command " + command + " requires authentication");
                }
                return super.handleCommand(channel, databaseName, command, query);
        }
    }

    @Override
    public void handleClose(Channel channel) {
        loggedIn.remove(channel);
        conversations.remove(channel);
        super.handleClose(channel);
    }

    private static MongoServerError authenticationFailed() {
        return new MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
    }

    private static String attribute(String message, String name) {
        for (String part : message.split(",")) {
            if (part.startsWith(name + "=")) {
                return part.substring(name.length() + 1);
            }
        }
        throw authenticationFailed();
    }

    private Document saslStart(Channel channel, String databaseName, Document query) {
        // Only the single user given to the constructor, in the single database given there, can
        // log in; MongoDB instead looks the name up among the users stored for the authentication
        // database.
        if (!"SCRAM-SHA-256".equals(query.get("mechanism")) || !database.equals(databaseName)) {
            throw authenticationFailed();
        }
        String clientFirst = new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
        if (!clientFirst.startsWith("n,,")) {
            throw authenticationFailed();
        }
        String clientFirstBare = clientFirst.substring(3);
        if (!user.equals(attribute(clientFirstBare, "n"))) {
            throw authenticationFailed();
        }
        byte[] salt = new byte[16];
        byte[] serverNonce = new byte[18];
        SecureRandom random = new SecureRandom();
        // A new random salt is drawn on each saslStart, whereas MongoDB returns the salt stored
        // with the user's credentials, the same on every login.
        random.nextBytes(salt);
        random.nextBytes(serverNonce);
        String serverFirst = "r=" + attribute(clientFirstBare, "r") + Base64.getEncoder().encodeToString(serverNonce)
                + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
        conversations.put(channel, new String[] {clientFirstBare, serverFirst, Base64.getEncoder().encodeToString(salt)});
        return reply(false, serverFirst);
    }

    private Document saslContinue(Channel channel, Document query) {
        String[] conversation = conversations.remove(channel);
        if (conversation == null) {
            throw authenticationFailed();
        }
        String clientFinal = new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
        String withoutProof = clientFinal.substring(0, Math.max(0, clientFinal.lastIndexOf(",p=")));
        if (!attribute(conversation[1], "r").equals(attribute(clientFinal, "r"))) {
            throw authenticationFailed();
        }
        String authMessage = conversation[0] + "," + conversation[1] + "," + withoutProof;
        try {
            SecretKeyFactory pbkdf2 = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            // The password goes into PBKDF2 as given, without the SASLprep step that MongoDB's
            // SCRAM-SHA-256 applies to passwords.
            byte[] saltedPassword = pbkdf2.generateSecret(new PBEKeySpec(password.toCharArray(),
                    Base64.getDecoder().decode(conversation[2]), ITERATIONS, 256)).getEncoded();
            byte[] storedKey = MessageDigest.getInstance("SHA-256").digest(hmac(saltedPassword, "Client Key"));
            byte[] clientSignature = hmac(storedKey, authMessage);
            byte[] proof = Base64.getDecoder().decode(attribute(clientFinal, "p"));
            if (proof.length != clientSignature.length) {
                throw authenticationFailed();
            }
            for (int i = 0; i < proof.length; i++) {
                proof[i] ^= clientSignature[i];
            }
            if (!MessageDigest.isEqual(MessageDigest.getInstance("SHA-256").digest(proof), storedKey)) {
                throw authenticationFailed();
            }
            loggedIn.add(channel);
            byte[] serverSignature = hmac(hmac(saltedPassword, "Server Key"), authMessage);
            return reply(true, "v=" + Base64.getEncoder().encodeToString(serverSignature));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw authenticationFailed();
        }
    }

    private static byte[] hmac(byte[] key, String message) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
    }

    private static Document reply(boolean done, String payload) {
        Document reply = new Document("conversationId", 1);
        reply.put("done", done);
        reply.put("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8)));
        reply.put("ok", 1.0);
        return reply;
    }
}
