/*
 * Carries the rpId of an API key operation, read from JSON only when the key is present.
 */
package demo.webauthn.data;

import demo.webauthn.data.validator.IsMongoId;

import javax.validation.constraints.Size;

import org.json.JSONObject;

public class OperationApikeyPatch {
    /**
     * Size accepts null, so an absent rpId is judged by the IsMongoId check alone.
     */
    @Size(min = 1, message = "error_invalid_rp_id")
    @IsMongoId(message = "error_invalid_rp_id")
    private String rpId;

    public OperationApikeyPatch(JSONObject obj) {
        if (obj.has("rpId"))
            this.rpId = obj.getString("rpId");
    }

    public String getRpId() {
        return this.rpId;
    }
}
