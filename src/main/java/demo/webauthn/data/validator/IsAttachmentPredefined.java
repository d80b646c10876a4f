/*
 * Marks a field or method parameter for Bean Validation, which hands the value to
 * AttachmentPredefinedValidator to decide whether it passes.
 */
package demo.webauthn.data.validator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

@Constraint(validatedBy = AttachmentPredefinedValidator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface IsAttachmentPredefined {
    // A failed check reports this key, the same default every annotation in this package uses.
    String message() default "error_wrong_parameter_type";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
