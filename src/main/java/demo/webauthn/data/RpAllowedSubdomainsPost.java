/*
 * Carries a request to add an allowed subdomain to a relying party. The rpId must be a non-blank
 * ObjectId string and newSubdomain a non-blank name that HostNameValidator accepts.
 */
package demo.webauthn.data;

import demo.webauthn.data.validator.IsMongoId;
import demo.webauthn.data.validator.IsValidHostname;

import javax.validation.constraints.NotBlank;

import org.json.JSONObject;

public class RpAllowedSubdomainsPost {
    @NotBlank(message = "error_invalid_rp_id")
    @IsMongoId(message = "error_invalid_rp_id")
    private String rpId;
    @NotBlank(message = "error_invalid_subdomain")
    @IsValidHostname(message = "error_invalid_subdomain")
    private String newSubdomain;

    /**
     * A missing key leaves its field null, which the NotBlank constraints then report.
     */
    public RpAllowedSubdomainsPost(JSONObject obj) {
        if (obj.has("rpId"))
            this.rpId = obj.getString("rpId");
        if (obj.has("newSubdomain"))
            this.newSubdomain = obj.getString("newSubdomain");
    }

    public String getRpId() {
        return this.rpId;
    }

    public String getNewSubdomain() {
        return this.newSubdomain;
    }
}
