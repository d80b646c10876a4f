/*
 * Accepts an attachment value only if it equals one of the two strings in the attachment array.
 */
package demo.webauthn.data.validator;

import java.util.Arrays;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class AttachmentPredefinedValidator
        implements ConstraintValidator<IsAttachmentPredefined, String> {
    /**
     * The comparison uses equals, so "Platform" or " platform" fail.
     */
    String[] attachment = new String[] {"cross-platform", "platform"};

    @Override
    public void initialize(IsAttachmentPredefined parameters) {}

    @Override
    public boolean isValid(String value, ConstraintValidatorContext cxt) {
        // Null counts as valid, so a missing value passes unless another constraint rejects it.
        if (value == null)
            return true;
        if (!(value instanceof String)) {
            return false;
        }
        return Arrays.stream(this.attachment).anyMatch(value::equals);

    }

}
