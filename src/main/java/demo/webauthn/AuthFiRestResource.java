package demo.webauthn;

import java.util.ArrayList;

import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The HTTP API: the RP API under /api/{apiVersion}/{apiPath}, the app API under /api/app/{token}
 * and the console API under /api/console. Each route is a thin call of the service classes.
 */
@Path("/api")
public class AuthFiRestResource {
    private static final Logger logger = LoggerFactory.getLogger(AuthFiRestResource.class);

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

    public enum user_state {
        USER_STATE_ACTIVE(0),
        USER_STATE_INACTIVE(1),
        USER_STATE_DELETE(2);

        private final int id;

        user_state(int id) { this.id = id; }
        public int getId() { return id; }
    }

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

    public static final int DEFAULT_ALLOWED_KEY_TYPE = metadataService.FIDO2_ALL_KEYS_AND_MOBILE_ALLOWED.getId();

    /** The answer to a failure: the status and code that ErrorCodes gives for the message. */
    static Response error(String message) {
        String key = message == null ? "" : message;
        ArrayList<Integer> codes = ErrorCodes.getResponseByMessage(key);
        if (codes.get(0) == 500) {
            logger.error("request failed: {}", key);
        }
        return Response.status(codes.get(0))
                .entity(new JSONObject().put("code", codes.get(1)).put("message", key).toString())
                .type(MediaType.APPLICATION_JSON).build();
    }
}
