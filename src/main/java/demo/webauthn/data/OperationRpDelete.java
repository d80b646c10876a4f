/*
 * Carries the rpId of a relying-party delete, built from a JSON body or directly from a string.
 */
package demo.webauthn.data;

import demo.webauthn.data.validator.IsMongoId;

import javax.validation.constraints.Size;

import org.json.JSONObject;

public class OperationRpDelete {
    @Size(min = 1, message = "error_invalid_rp_id")
    @IsMongoId(message = "error_invalid_rp_id")
    private String rpId;

    public OperationRpDelete(JSONObject obj) {
        if (obj.has("rpId"))
            this.rpId = obj.getString("rpId");
    }

    /**
     * Skips JSON parsing; the same field annotations apply when this object is validated.
     */
    public OperationRpDelete(String rpId) {
        this.rpId = rpId;
    }

    public String getRpId() {
        return this.rpId;
    }
}
