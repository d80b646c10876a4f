/*
 * Holds an RP configuration patch read from a JSON body. Bean Validation annotations check rpId as
 * an ObjectId string, name as non-blank, and packageNames through PackageNameValidator.
 */
package demo.webauthn.data;

import demo.webauthn.data.validator.IsMongoId;
import demo.webauthn.data.validator.IsValidPackageName;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

import org.json.JSONObject;

public class ConfigurationRpPatch {
    @NotBlank(message = "error_invalid_rp_id")
    @IsMongoId(message = "error_invalid_rp_id")
    private String rpId;

    @NotBlank(message = "error_invalid_rp_name")
    @Size(min = 1, message = "error_invalid_rp_name")
    private String name;

    @IsValidPackageName(message = "error_wrong_android_package_name_content_type")
    private JSONObject packageNames;

    /**
     * Copies only the keys that are present. An absent key leaves its field null: NotBlank rejects
     * a null rpId or name, and PackageNameValidator reports a null packageNames as a wrong content
     * type, so all three keys are in effect required.
     */
    public ConfigurationRpPatch(JSONObject obj) {
        if (obj.has("rpId"))
            this.rpId = obj.getString("rpId");
        if (obj.has("name"))
            this.name = obj.getString("name");
        if (obj.has("packageNames"))
            this.packageNames = obj.getJSONObject("packageNames");
    }

    public String getRpId() {
        return this.rpId;
    }

    public String getName() {
        return this.name;
    }

    public JSONObject getPackageNames() {
        return this.packageNames;
    }
}
