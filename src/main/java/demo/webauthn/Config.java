package demo.webauthn;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/** Settings read once from the environment, and the licence description held in memory. */
public final class Config {

    private Config() {
    }

    private static final List<String> ACCEPTED_AAGUID = aaguidList("ACCEPTED_AAGUID");
    private static final List<String> ATKEY_PRO_AAGUID = aaguidList("ATKEY_PRO_AAGUID");
    private static final List<String> ATKEY_NFC_AAGUID = aaguidList("ATKEY_NFC_AAGUID");

    private static volatile JSONObject desc = new JSONObject();

    /** A comma list of AAGUIDs from the setting, lower case; empty when unset. */
    private static List<String> aaguidList(String setting) {
        String value = System.getenv(setting);
        if (value == null || value.isBlank()) {
            return List.of();
        }
        return Arrays.stream(value.split(",")).map(s -> s.trim().toLowerCase()).filter(s -> !s.isEmpty()).toList();
    }

    public static List<String> getAcceptedAAGUID() {
        return ACCEPTED_AAGUID;
    }

    public static List<String> getATKeyProAAGUID() {
        return ATKEY_PRO_AAGUID;
    }

    public static List<String> getATKeyNFCAAGUID() {
        return ATKEY_NFC_AAGUID;
    }

    public static JSONObject getDesc() {
        return desc;
    }

    public static void setDesc(JSONObject newDesc) {
        desc = newDesc;
    }
}
